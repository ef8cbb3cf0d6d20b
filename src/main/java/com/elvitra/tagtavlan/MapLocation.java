/*
 * Holds one stop for map display: a station signature and name plus arrived, departed and canceled
 * flags; the two-argument constructor leaves all three flags false.
 */
package com.elvitra.tagtavlan;

class MapLocation {
    String signature;
    String name;
    boolean arrived;
    boolean departed;
    boolean canceled;

    MapLocation(String signature, String name) {
        this.signature = signature;
        this.name = name;
    }

    MapLocation(String signature, String name, boolean arrived, boolean departed, boolean canceled) {
        this(signature, name);
        this.arrived = arrived;
        this.departed = departed;
        this.canceled = canceled;
    }
}
