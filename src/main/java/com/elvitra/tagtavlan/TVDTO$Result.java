package com.elvitra.tagtavlan;

/**
 * StationManager reads only RESULT[0] and its TrainAnnouncement or TrainStation array.
 */
class TVDTO$Result {
    TVDTO$TrainAnnouncement[] TrainAnnouncement;
    TVDTO$TrainMessage[] TrainMessage;
    TVDTO$TrainStation[] TrainStation;
    TVDTO$TVDTOInfo INFO;
    TVDTO$TVDTOError ERROR;
}
