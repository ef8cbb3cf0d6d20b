// Stand-in for the Google Maps SDK's Dash (play-services-maps), which these machines lack.
package com.google.android.gms.maps.model;

/**
 * A drawn stretch of a stroke pattern, its length in pixels.
 */
public final class Dash extends PatternItem {

    public final float length;

    public Dash(float length) {
        super(1, Math.max(length, 0f));
        this.length = Math.max(length, 0f);
    }

    @Override
    public String toString() {
        return "[Dash: length=" + length + "]";
    }
}
