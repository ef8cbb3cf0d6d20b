// Stand-in for the Google Maps SDK's BitmapDescriptor (play-services-maps), which these machines lack.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker image, made by {@link BitmapDescriptorFactory}. It keeps either a drawable resource id
 * or a bitmap; the map stand-in draws neither.
 */
public final class BitmapDescriptor {

    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /** Stand-in only: the resource id given to fromResource, or 0. */
    public int getResourceId() {
        return resourceId;
    }

    /** Stand-in only: the bitmap given to fromBitmap, or null. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
