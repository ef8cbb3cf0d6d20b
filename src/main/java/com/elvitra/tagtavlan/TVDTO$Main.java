package com.elvitra.tagtavlan;

/**
 * Top-level object parsed by Moshi. Field names must match the JSON keys.
 */
class TVDTO$Main {
    TVDTO$Response RESPONSE;
}
