/*
 * Holds one widget's station, filter, via and direction settings as returned by loadPrefs.
 */
package com.elvitra.tagtavlan;

class TrainListWidgetPrefs {
    String stationSignature;
    String stationNameShort;
    String stationNameLong;
    String filterSignature;
    String filterNameShort;
    String filterNameLong;
    boolean showVia;
    boolean isDepartures;
}
