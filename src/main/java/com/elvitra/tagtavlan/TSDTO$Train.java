package com.elvitra.tagtavlan;

/**
 * One train's position, rotation and color, with schedDate, timestamp and next.
 */
class TSDTO$Train {
    String id;
    String name;
    String color;
    float lat;
    float lng;
    float rot;
    String schedDate;
    long timestamp;
    String next;
}
