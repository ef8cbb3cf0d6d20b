/*
 * Runs on the first camera idle after FitMapRunnable registers it. It fits the map to the
 * runnable's shared bounds with the map_padding inset, then unregisters itself so later idles
 * leave the camera alone.
 */
package com.elvitra.tagtavlan;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;

class CameraIdleListener implements GoogleMap.OnCameraIdleListener {

    final FitMapRunnable runnable;

    CameraIdleListener(FitMapRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onCameraIdle() {
        // Skipped once the fragment has left its activity, because getResources would then throw.
        if (runnable.fragment.getActivity() != null) {
            runnable.googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(runnable.boundsBuilder.build(),
                    runnable.fragment.getResources().getDimensionPixelSize(R.dimen.map_padding)));
        }

        runnable.googleMap.setOnCameraIdleListener(null);
    }
}
