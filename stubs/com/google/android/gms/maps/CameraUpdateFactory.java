// Stand-in for the Google Maps SDK's CameraUpdateFactory (play-services-maps), which these machines lack.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Makes the camera moves the map applies.
 */
public final class CameraUpdateFactory {

    /**
     * Unlike the Maps SDK, whose factory throws until a map or MapsInitializer has set it up,
     * these methods work at any time, even before a map exists.
     */
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        if (cameraPosition == null) {
            throw new NullPointerException("cameraPosition must not be null");
        }
        return new CameraUpdate(CameraUpdate.POSITION, cameraPosition, null, null, 0f, 0);
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        if (latLng == null) {
            throw new NullPointerException("latLng must not be null");
        }
        return new CameraUpdate(CameraUpdate.LAT_LNG, null, latLng, null, 0f, 0);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        if (latLng == null) {
            throw new NullPointerException("latLng must not be null");
        }
        return new CameraUpdate(CameraUpdate.LAT_LNG_ZOOM, null, latLng, null, zoom, 0);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        if (bounds == null) {
            throw new NullPointerException("bounds must not be null");
        }
        return new CameraUpdate(CameraUpdate.LAT_LNG_BOUNDS, null, null, bounds, 0f, padding);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(CameraUpdate.ZOOM_TO, null, null, null, zoom, 0);
    }
}
