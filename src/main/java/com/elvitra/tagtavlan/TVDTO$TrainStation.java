package com.elvitra.tagtavlan;

/**
 * Prognosticated stations sort first and are the only ones given display names.
 */
class TVDTO$TrainStation {
    String AdvertisedLocationName;
    String AdvertisedShortLocationName;
    TVDTO$Geometry Geometry;
    String LocationSignature;
    boolean Prognosticated;
}
