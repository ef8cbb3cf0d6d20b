package com.elvitra.tagtavlan;

class TSDTO {
    /**
     * Snapshot of trains with a timestamp and an info text.
     */
    static class Map {
        long timestamp;
        TSDTO.Train[] trains;
        String info;
    }

    /**
     * One message with id, format and message versions, title and text.
     */
    static class Msg {
        String id;
        int formatVersion;
        int msgVersion;
        String title;
        String text;
    }

    /**
     * Wraps the msgs array of TSDTO.Msg entries.
     */
    static class Msgs {
        TSDTO.Msg[] msgs;
    }

    /**
     * One train's position, rotation and color, with schedDate, timestamp and next.
     */
    static class Train {
        String id;
        String name;
        String color;
        float lat;
        float lng;
        float rot;
        String schedDate;
        long timestamp;
        String next;
    }
}
