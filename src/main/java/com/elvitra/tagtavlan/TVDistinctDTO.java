package com.elvitra.tagtavlan;

class TVDistinctDTO {
    /**
     * Top-level object for a DISTINCT query result, parsed like TVDTO.Main.
     */
    static class Main {
        TVDistinctDTO.Response RESPONSE;
    }

    /**
     * Holds the RESULT array of a DISTINCT query response.
     */
    static class Response {
        TVDistinctDTO.Result[] RESULT;
    }

    /**
     * One DISTINCT result, holding its announcements with array-valued fields.
     */
    static class Result {
        TVDistinctDTO.TrainAnnouncement[] TrainAnnouncement;
    }

    /**
     * In a DISTINCT result, LocationSignature holds every distinct value as an array.
     */
    static class TrainAnnouncement {
        String[] LocationSignature;

    }
}
