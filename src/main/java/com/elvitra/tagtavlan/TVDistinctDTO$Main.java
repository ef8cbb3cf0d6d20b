package com.elvitra.tagtavlan;

/**
 * Top-level object for a DISTINCT query result, parsed like TVDTO$Main.
 */
class TVDistinctDTO$Main {
    TVDistinctDTO$Response RESPONSE;
}
