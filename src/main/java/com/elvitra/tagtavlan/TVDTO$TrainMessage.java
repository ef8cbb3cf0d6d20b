package com.elvitra.tagtavlan;

/**
 * One traffic message with its header, reason text and time strings.
 */
class TVDTO$TrainMessage {
    String ExternalDescription;
    String Header;
    int EventId;
    String LastUpdateDateTime;
    String StartDateTime;
    String PrognosticatedEndDateTimeTrafficImpact;
    String ReasonCodeText;
}
