// Stand-in for the Google Maps SDK's CameraUpdate (play-services-maps), which these machines lack.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move, made by {@link CameraUpdateFactory} and applied by GoogleMap.moveCamera or
 * animateCamera.
 */
public final class CameraUpdate {

    static final int POSITION = 0;
    static final int LAT_LNG = 1;
    static final int LAT_LNG_ZOOM = 2;
    static final int LAT_LNG_BOUNDS = 3;
    static final int ZOOM_TO = 4;

    private static final double TILE_SIZE = 256.0;

    final int kind;
    final CameraPosition position;
    final LatLng latLng;
    final LatLngBounds bounds;
    final float zoom;
    final int padding;

    CameraUpdate(int kind, CameraPosition position, LatLng latLng, LatLngBounds bounds, float zoom, int padding) {
        this.kind = kind;
        this.position = position;
        this.latLng = latLng;
        this.bounds = bounds;
        this.zoom = zoom;
        this.padding = padding;
    }

    /**
     * The camera after this update, from the current one and the map's size in pixels (needed only
     * to fit bounds).
     */
    CameraPosition applyTo(CameraPosition current, int widthPx, int heightPx) {
        switch (kind) {
            case POSITION:
                return position;
            case LAT_LNG:
                return new CameraPosition(latLng, current.zoom, current.tilt, current.bearing);
            case LAT_LNG_ZOOM:
                return new CameraPosition(latLng, zoom, current.tilt, current.bearing);
            case ZOOM_TO:
                return new CameraPosition(current.target, zoom, current.tilt, current.bearing);
            case LAT_LNG_BOUNDS:
            default:
                return new CameraPosition(bounds.getCenter(), fitZoom(widthPx, heightPx), 0f, 0f);
        }
    }

    // The largest zoom at which the bounds fit inside the map less the padding on each side, in
    // the Web Mercator projection where the world is 256 * 2^zoom pixels wide.
    private float fitZoom(int widthPx, int heightPx) {
        double width = Math.max(1, widthPx - 2 * padding);
        double height = Math.max(1, heightPx - 2 * padding);
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) lngSpan += 360.0;
        double lngFraction = lngSpan / 360.0;
        double latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
        double zoomX = lngFraction > 0 ? log2(width / TILE_SIZE / lngFraction) : 21.0;
        double zoomY = latFraction > 0 ? log2(height / TILE_SIZE / latFraction) : 21.0;
        return (float) Math.max(0.0, Math.min(21.0, Math.min(zoomX, zoomY)));
    }

    private static double mercatorY(double latitude) {
        double lat = Math.max(-85.05112878, Math.min(85.05112878, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 * Math.log((1 + sin) / (1 - sin));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
