// Stand-in for the Google Maps SDK's OnMapReadyCallback (play-services-maps), which these machines lack.
package com.google.android.gms.maps;

/**
 * Told on the main thread once a map fragment's map can be used.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
