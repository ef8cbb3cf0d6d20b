package com.elvitra.tagtavlan;

/**
 * WGS84 holds a point that getLatLng reads between its parentheses.
 */
class TVDTO$Geometry {
    String WGS84;
}
