/*
 * Prepares the train-detail map after its data is loaded, reaching the fragment through the
 * MapDataLoader chain. If the holder asks to reuse the map and a map fragment already exists, it
 * calls onMapReady directly with the fragment's current googleMap. Otherwise it checks Google Play
 * services: on success it restores the map fragment if there is none yet, and on failure it shows
 * an error message chosen by status code and hides the loading view. Nothing happens once the
 * fragment has no activity.
 */
package com.elvitra.tagtavlan;

import android.content.Context;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

class MapSetupRunnable implements Runnable {

    final MapDataLoader parent;

    MapSetupRunnable(MapDataLoader parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        // A fragment with no activity gets no map setup, so no view or string below is touched.
        if (parent.holder.builder.parent.holder.fragment.getActivity() == null) {
            return;
        }

        Context trainDetailContext = parent.holder.builder.parent.holder.fragment.context;

        // Reusing the current map needs both reuseMap and an existing map fragment; if either is
        // missing, the services check runs instead.
        if (parent.holder.builder.parent.holder.reuseMap && parent.holder.builder.parent.holder.fragment.mapFragment != null) {
            // showGpsStatus is set before onMapReady runs, so that call already sees it.
            parent.holder.builder.parent.holder.fragment.showGpsStatus = true;

            parent.holder.builder.parent.holder.fragment.onMapReady(parent.holder.builder.parent.holder.fragment.googleMap);
        } else {
            int googleAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(trainDetailContext);
            // Only SUCCESS goes on to set up the map. On success with an existing map fragment and
            // reuseMap false, nothing is changed and no error is shown.
            if (googleAvailable == ConnectionResult.SUCCESS) {
                // only set up the map fragment when it doesn't exist yet
                if (parent.holder.builder.parent.holder.fragment.mapFragment == null) {
                    try {
                        parent.holder.builder.parent.holder.fragment.restoreMapFragment();
                    } catch (Exception ex) {
                        Common.ignoreException(ex);

                        // mark the map update as still pending
                        parent.holder.builder.parent.holder.fragment.pendingMapUpdate = true;
                    }
                }
            } else {
                // SERVICE_VERSION_UPDATE_REQUIRED and SERVICE_MISSING each get their own message.
                // Any other status, such as SERVICE_DISABLED, shows the generic unknown-service
                // message. Every branch also hides the loading view.
                switch (googleAvailable) {
                    case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                        parent.holder.builder.parent.holder.fragment.mapErrorText.setText(parent.holder.builder.parent.holder.fragment.getString(R.string.map_error_service_update));
                        parent.holder.builder.parent.holder.fragment.mapErrorText.setVisibility(View.VISIBLE);
                        parent.holder.builder.parent.holder.fragment.mapLoadingView.setVisibility(View.GONE);
                        break;

                    case ConnectionResult.SERVICE_MISSING:
                        parent.holder.builder.parent.holder.fragment.mapErrorText.setText(parent.holder.builder.parent.holder.fragment.getString(R.string.map_error_service_missing));
                        parent.holder.builder.parent.holder.fragment.mapErrorText.setVisibility(View.VISIBLE);
                        parent.holder.builder.parent.holder.fragment.mapLoadingView.setVisibility(View.GONE);
                        break;

                    default:
                        parent.holder.builder.parent.holder.fragment.mapErrorText.setText(parent.holder.builder.parent.holder.fragment.getString(R.string.map_error_service_unknown));
                        parent.holder.builder.parent.holder.fragment.mapErrorText.setVisibility(View.VISIBLE);
                        parent.holder.builder.parent.holder.fragment.mapLoadingView.setVisibility(View.GONE);
                        break;
                }
            }
        }
    }
}
