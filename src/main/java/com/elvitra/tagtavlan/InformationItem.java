/*
 * Holds one information message as six strings stored unchanged; nothing here parses or checks
 * them, so any may be null and the times stay text.
 */
package com.elvitra.tagtavlan;

class InformationItem {
    String title;
    String subtitle;
    String text;
    String lastUpdate;
    String startTime;
    String endTime;

    InformationItem(String title, String subtitle, String text, String lastUpdate, String startTime, String endTime) {
        this.title = title;
        this.subtitle = subtitle;
        this.text = text;
        this.lastUpdate = lastUpdate;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
