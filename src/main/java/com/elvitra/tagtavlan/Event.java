/*
 * Pairs an integer id with a last-update string, both set by the constructor.
 */
package com.elvitra.tagtavlan;

public class Event {

    int id;
    String lastUpdate;

    public Event(int id, String lastUpdate) {
        this.id = id;
        this.lastUpdate = lastUpdate;
    }
}
