/*
 * Main bundles the Station array with an optional GpsData block. Each of its getters returns one
 * GpsData string, or null when the block is missing, so callers need no null check of their own.
 * Station keeps coordinates as doubles, while GpsData keeps them as strings. Departure holds its
 * date and time as separate strings.
 */
package com.elvitra.tagtavlan;

class SJDTO {

    static class Main {
        Station[] Stations;
        GpsData GpsData;
        boolean __setPosition;

        String getLatitude() {
            return GpsData != null ? GpsData.Latitude : null;
        }

        String getLongitude() {
            return GpsData != null ? GpsData.Longitude : null;
        }

        String getSpeed() {
            return GpsData != null ? GpsData.Speed : null;
        }

        String getLastUpdatedDateTime() {
            return GpsData != null ? GpsData.LastUpdatedDateTime : null;
        }
    }

    static class Station {
        String LocationCode;
        double Latitude;
        double Longitude;
        boolean HasArrived;
        boolean HasDeparted;
        boolean IsCancelled;
        boolean IsBoarding;
        boolean MiocHasDeparted;
        StationEvent Departure;
    }

    static class StationEvent {
        String Date;
        String Time;
    }

    static class GpsData {
        String Latitude;
        String Longitude;
        String Speed;
        String LastUpdatedDateTime;
    }
}
