package com.elvitra.tagtavlan;

/**
 * loadStations rejects a fresh response whose RESULT is null or empty.
 */
class TVDTO$Response {
    TVDTO$Result[] RESULT;
}
