/*
 * Holds one statistics row: advertised and actual time strings, an info text, and late, canceled
 * and future flags, all set by its single constructor.
 */
package com.elvitra.tagtavlan;

class StatsItem {
    String advertisedTime;
    String actualTime;
    String info;
    boolean late;
    boolean canceled;
    boolean future;

    StatsItem(String advertisedTime, String actualTime, String info, boolean late, boolean canceled, boolean future) {
        this.advertisedTime = advertisedTime;
        this.actualTime = actualTime;
        this.info = info;
        this.late = late;
        this.canceled = canceled;
        this.future = future;
    }
}
