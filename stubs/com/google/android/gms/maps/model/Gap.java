// Stand-in for the Google Maps SDK's Gap (play-services-maps), which these machines lack.
package com.google.android.gms.maps.model;

/**
 * A blank stretch of a stroke pattern, its length in pixels.
 */
public final class Gap extends PatternItem {

    public final float length;

    public Gap(float length) {
        super(2, Math.max(length, 0f));
        this.length = Math.max(length, 0f);
    }

    @Override
    public String toString() {
        return "[Gap: length=" + length + "]";
    }
}
