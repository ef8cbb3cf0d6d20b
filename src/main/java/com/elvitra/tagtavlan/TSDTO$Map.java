package com.elvitra.tagtavlan;

/**
 * Snapshot of trains with a timestamp and an info text.
 */
class TSDTO$Map {
    long timestamp;
    TSDTO$Train[] trains;
    String info;
}
