package com.elvitra.tagtavlan;

/**
 * In a DISTINCT result, LocationSignature holds every distinct value as an array.
 */
class TVDistinctDTO$TrainAnnouncement {
    String[] LocationSignature;

}
