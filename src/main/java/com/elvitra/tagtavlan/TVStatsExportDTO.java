package com.elvitra.tagtavlan;

import android.content.Context;
import com.fasterxml.jackson.annotation.JsonProperty;

class TVStatsExportDTO {
    static class TrainAnnouncement {
        // Flattened announcement for stats export, with signatures and resolved station names.
        @JsonProperty(index = 1)
        String AdvertisedTrainIdent;
        @JsonProperty(index = 2)
        String LocationSignature;
        @JsonProperty(index = 3)
        String LocationName;
        @JsonProperty(index = 4)
        String ActivityType;
        @JsonProperty(index = 5)
        String[] ProductInformation;
        @JsonProperty(index = 6)
        String AdvertisedTimeAtLocation;
        @JsonProperty(index = 7)
        String EstimatedTimeAtLocation;
        @JsonProperty(index = 8)
        boolean EstimatedTimeIsPreliminary;
        @JsonProperty(index = 9)
        String PlannedEstimatedTimeAtLocation;
        @JsonProperty(index = 10)
        boolean PlannedEstimatedTimeAtLocationIsValid;
        @JsonProperty(index = 11)
        boolean Canceled;
        @JsonProperty(index = 12)
        String TimeAtLocation;
        @JsonProperty(index = 13)
        String TrackAtLocation;
        @JsonProperty(index = 14)
        String[] Deviation;
        @JsonProperty(index = 15)
        String[] Service;
        @JsonProperty(index = 16)
        String[] TrainComposition;
        @JsonProperty(index = 17)
        String[] Booking;
        @JsonProperty(index = 18)
        String[] OtherInformation;
        @JsonProperty(index = 19)
        String ScheduledDepartureDateTime;
        @JsonProperty(index = 20)
        String[] FromLocationSignature;
        @JsonProperty(index = 21)
        String[] FromLocationName;
        @JsonProperty(index = 22)
        String[] ViaFromLocationSignature;
        @JsonProperty(index = 23)
        String[] ViaFromLocationName;
        @JsonProperty(index = 24)
        String[] ViaToLocationSignature;
        @JsonProperty(index = 25)
        String[] ViaToLocationName;
        @JsonProperty(index = 26)
        String[] ToLocationSignature;
        @JsonProperty(index = 27)
        String[] ToLocationName;

        /**
         * Array fields such as Deviation and Service are assigned by reference, so the row and the
         * source announcement share the same arrays.
         */
        public static TVStatsExportDTO.TrainAnnouncement fromDto(TVDTO.TrainAnnouncement announcement, Context context) {
            // Copy announcement fields and resolve station names, falling back to the signature.
            TVStatsExportDTO.TrainAnnouncement exportRow = new TVStatsExportDTO.TrainAnnouncement();
            exportRow.AdvertisedTrainIdent = announcement.AdvertisedTrainIdent;
            exportRow.LocationSignature = announcement.LocationSignature;
            // A null signature skips the lookup, so LocationName stays null.
            if (exportRow.LocationSignature != null) {
                exportRow.LocationName = StationManager.instance().getFullName(context, announcement.LocationSignature);
            }
            // This fallback covers both an unknown station and a null signature. In the null case the
            // name is copied as null.
            if (exportRow.LocationName == null) {
                exportRow.LocationName = exportRow.LocationSignature;
            }
            exportRow.ActivityType = announcement.ActivityType;
            exportRow.ProductInformation = announcement.ProductInformation;
            exportRow.AdvertisedTimeAtLocation = announcement.AdvertisedTimeAtLocation;
            exportRow.EstimatedTimeAtLocation = announcement.EstimatedTimeAtLocation;
            exportRow.EstimatedTimeIsPreliminary = announcement.EstimatedTimeIsPreliminary;
            exportRow.PlannedEstimatedTimeAtLocation = announcement.PlannedEstimatedTimeAtLocation;
            exportRow.PlannedEstimatedTimeAtLocationIsValid = announcement.PlannedEstimatedTimeAtLocationIsValid;
            exportRow.Canceled = announcement.Canceled;
            exportRow.TimeAtLocation = announcement.TimeAtLocation;
            exportRow.TrackAtLocation = announcement.TrackAtLocation;
            exportRow.Deviation = announcement.Deviation;
            exportRow.Service = announcement.Service;
            exportRow.TrainComposition = announcement.TrainComposition;
            exportRow.Booking = announcement.Booking;
            exportRow.OtherInformation = announcement.OtherInformation;
            exportRow.ScheduledDepartureDateTime = announcement.ScheduledDepartureDateTime;
            // A null source list leaves both arrays null rather than empty. An empty source list gives
            // two empty arrays. Index i in the signature array always pairs with index i in the name
            // array.
            if (announcement.FromLocation != null) {
                exportRow.FromLocationSignature = new String[announcement.FromLocation.length];
                exportRow.FromLocationName = new String[announcement.FromLocation.length];
                for (int i = 0; i < announcement.FromLocation.length; i++) {
                    // The source entry's LocationName holds the signature. It goes to the signature
                    // column and is also the key for the full-name lookup.
                    exportRow.FromLocationSignature[i] = announcement.FromLocation[i].LocationName;
                    exportRow.FromLocationName[i] = StationManager.instance().getFullName(context, announcement.FromLocation[i].LocationName);
                    // If the lookup returns null, the signature is repeated as the name, so the column
                    // is never null for a known signature.
                    if (exportRow.FromLocationName[i] == null) {
                        exportRow.FromLocationName[i] = exportRow.FromLocationSignature[i];
                    }
                }
            }

            // Same pairing and fallback rules as FromLocation.
            if (announcement.ViaFromLocation != null) {
                exportRow.ViaFromLocationSignature = new String[announcement.ViaFromLocation.length];
                exportRow.ViaFromLocationName = new String[announcement.ViaFromLocation.length];
                for (int i = 0; i < announcement.ViaFromLocation.length; i++) {
                    exportRow.ViaFromLocationSignature[i] = announcement.ViaFromLocation[i].LocationName;
                    exportRow.ViaFromLocationName[i] = StationManager.instance().getFullName(context, announcement.ViaFromLocation[i].LocationName);
                    if (exportRow.ViaFromLocationName[i] == null) {
                        exportRow.ViaFromLocationName[i] = exportRow.ViaFromLocationSignature[i];
                    }
                }
            }

            // Same pairing and fallback rules as FromLocation.
            if (announcement.ViaToLocation != null) {
                exportRow.ViaToLocationSignature = new String[announcement.ViaToLocation.length];
                exportRow.ViaToLocationName = new String[announcement.ViaToLocation.length];
                for (int i = 0; i < announcement.ViaToLocation.length; i++) {
                    exportRow.ViaToLocationSignature[i] = announcement.ViaToLocation[i].LocationName;
                    exportRow.ViaToLocationName[i] = StationManager.instance().getFullName(context, announcement.ViaToLocation[i].LocationName);
                    if (exportRow.ViaToLocationName[i] == null) {
                        exportRow.ViaToLocationName[i] = exportRow.ViaToLocationSignature[i];
                    }
                }
            }

            // Same pairing and fallback rules as FromLocation.
            if (announcement.ToLocation != null) {
                exportRow.ToLocationSignature = new String[announcement.ToLocation.length];
                exportRow.ToLocationName = new String[announcement.ToLocation.length];
                for (int i = 0; i < announcement.ToLocation.length; i++) {
                    exportRow.ToLocationSignature[i] = announcement.ToLocation[i].LocationName;
                    exportRow.ToLocationName[i] = StationManager.instance().getFullName(context, announcement.ToLocation[i].LocationName);
                    if (exportRow.ToLocationName[i] == null) {
                        exportRow.ToLocationName[i] = exportRow.ToLocationSignature[i];
                    }
                }
            }

            return exportRow;
        }
    }
}
