/*
 * Static helper that returns a new Android LocationRequest.Builder set to the given update
 * interval in milliseconds.
 */
package com.elvitra.tagtavlan;

import android.location.LocationRequest;

/**
 * Creates {@link LocationRequest.Builder} instances.
 */
public abstract class LocationRequestFactory {
    
    public static LocationRequest.Builder createBuilder(long intervalMillis) {
        return new LocationRequest.Builder(intervalMillis);
    }
}
