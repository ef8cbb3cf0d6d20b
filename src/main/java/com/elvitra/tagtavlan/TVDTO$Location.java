package com.elvitra.tagtavlan;

/**
 * One entry of a from, to or via location list.
 */
class TVDTO$Location {
    String LocationName;
}
