/*
 * Abstract holder of one static method that does nothing when called.
 */
package com.elvitra.tagtavlan;

public abstract class NoOpHelper {

    public static void doNothing() {
        // Intentionally empty
    }
}
