package com.elvitra.tagtavlan;

/**
 * Holds a result's LASTCHANGEID string exactly as received from the server.
 */
class TVDTO$TVDTOInfo {
    String LASTCHANGEID;
}
