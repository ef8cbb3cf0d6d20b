package com.elvitra.tagtavlan;

class TVDTO {
    /**
     * WGS84 holds a point that getLatLng reads between its parentheses.
     */
    static class Geometry {
        String WGS84;
    }

    /**
     * One entry of a from, to or via location list.
     */
    static class Location {
        String LocationName;
    }

    /**
     * Top-level object parsed by Moshi. Field names must match the JSON keys.
     */
    static class Main {
        TVDTO.Response RESPONSE;
    }

    /**
     * loadStations rejects a fresh response whose RESULT is null or empty.
     */
    static class Response {
        TVDTO.Result[] RESULT;
    }

    /**
     * StationManager reads only RESULT[0] and its TrainAnnouncement or TrainStation array.
     */
    static class Result {
        TVDTO.TrainAnnouncement[] TrainAnnouncement;
        TVDTO.TrainMessage[] TrainMessage;
        TVDTO.TrainStation[] TrainStation;
        TVDTO.TVDTOInfo INFO;
        TVDTO.TVDTOError ERROR;
    }

    /**
     * Error part of a result, holding its source and message text.
     */
    static class TVDTOError {
        String SOURCE;
        String MESSAGE;
    }

    /**
     * Holds a result's LASTCHANGEID string exactly as received from the server.
     */
    static class TVDTOInfo {
        String LASTCHANGEID;
    }

    static class TrainAnnouncement {
        String ActivityType;
        String ActivityId;
        String AdvertisedTrainIdent;
        String TechnicalTrainIdent;

        String LocationSignature;
        boolean Advertised;
        String AdvertisedTimeAtLocation;
        String EstimatedTimeAtLocation;
        String TimeAtLocation;
        boolean Canceled;
        String ScheduledDepartureDateTime;
        String PlannedEstimatedTimeAtLocation;
        boolean PlannedEstimatedTimeAtLocationIsValid;
        boolean Deleted;
        String ModifiedTime;

        String[] ProductInformation;
        String[] Deviation;
        String[] OtherInformation;

        TVDTO.Location[] FromLocation;
        TVDTO.Location[] ToLocation;
        TVDTO.Location[] ViaFromLocation;
        TVDTO.Location[] ViaToLocation;
        String[] Operator;
        String TrackAtLocation;
        String[] Service;
        boolean EstimatedTimeIsPreliminary;
        String[] Booking;
        String[] TrainComposition;



        /**
         * Lazy caches for the Deviation checks. Null means not yet computed.
         */
        private Boolean _hasErsatt;
        private Boolean _hasErsattBus;
        private Boolean _hasErsattTaxi;

        /**
         * Returns "B., T." when both bus and taxi replace the train, "B." or "T." for one of them,
         * otherwise "".
         */
        String getReplacementLabel() {
            if (isBusReplacement())
            {
                if (isTaxiReplacement())
                    return "B., T.";
                else
                    return "B.";
            } else if (isTaxiReplacement())
                return "T.";
            return "";
        }

        /**
         * Scans Deviation once, so later changes to Deviation are not seen. True if any entry starts
         * with "buss ersätter" or "taxi ersätter", ignoring case.
         */
        boolean checkReplacement() {
            if (_hasErsatt == null) {
                _hasErsatt = _hasErsattBus = _hasErsattTaxi = Boolean.FALSE;
                if (Deviation != null) {
                    for (String deviation : Deviation) {
                        deviation = deviation.toLowerCase();
                        if (deviation.startsWith("buss ersätter"))
                            _hasErsatt = _hasErsattBus = Boolean.TRUE;
                        else if (deviation.startsWith("taxi ersätter"))
                            _hasErsatt = _hasErsattTaxi = Boolean.TRUE;
                    }
                }
            }
            return _hasErsatt;
        }

        boolean isBusReplacement() {
            checkReplacement();
            return _hasErsattBus;
        }

        boolean isTaxiReplacement() {
            checkReplacement();
            return _hasErsattTaxi;
        }


        private Boolean _hasNoEstTime;
        /**
         * True only for an exact, case-sensitive "Invänta tid" entry. Cached after the first call.
         */
        boolean hasNoEstimatedTime() {
            if (_hasNoEstTime == null) {
                _hasNoEstTime = Boolean.FALSE;
                if (Deviation != null)
                {
                    for (String deviation : Deviation)
                        if (deviation.equals("Invänta tid")) {
                            _hasNoEstTime = Boolean.TRUE;
                            break;
                        }
                }
            }
            return _hasNoEstTime;
        }

        private Boolean _notReallyCanceled;
        /**
         * A cancellation does not count when a bus or taxi replaces the train.
         */
        boolean isNotReallyCanceled() {
            if (_notReallyCanceled == null)
                _notReallyCanceled = !Canceled
                        || checkReplacement();
            return _notReallyCanceled;
        }
    }

    /**
     * One traffic message with its header, reason text and time strings.
     */
    static class TrainMessage {
        String ExternalDescription;
        String Header;
        int EventId;
        String LastUpdateDateTime;
        String StartDateTime;
        String PrognosticatedEndDateTimeTrafficImpact;
        String ReasonCodeText;
    }

    /**
     * Prognosticated stations sort first and are the only ones given display names.
     */
    static class TrainStation {
        String AdvertisedLocationName;
        String AdvertisedShortLocationName;
        TVDTO.Geometry Geometry;
        String LocationSignature;
        boolean Prognosticated;
    }
}
