package com.elvitra.tagtavlan;

import android.content.Context;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Shows the map if one already exists. Otherwise it checks Google Play services and either
 * restores the map fragment or shows an error matching the result.
 */
class MapSetupRunnable implements Runnable {

    final TrainDetailFragment$20$1$1$3$1 parent;

    MapSetupRunnable(TrainDetailFragment$20$1$1$3$1 parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        if (parent.this$4.this$3.this$2.this$1.this$0.x() == null) {
            return;
        }

        Context trainDetailContext = parent.this$4.this$3.this$2.this$1.this$0.context;

        // Reusing the current map needs both val$q and an existing map fragment; if either is
        // missing, the services check runs instead.
        if (parent.this$4.this$3.this$2.this$1.val$q && parent.this$4.this$3.this$2.this$1.this$0.mapFragment != null) {
            parent.this$4.this$3.this$2.this$1.this$0.showGpsStatus = true;

            parent.this$4.this$3.this$2.this$1.this$0.showMap(parent.this$4.this$3.this$2.this$1.this$0.googleMap);
        } else {
            int googleAvailable = GoogleApiAvailability.getInstance().g(trainDetailContext);
            // When services are available and the fragment already exists, this branch does
            // nothing.
            if (googleAvailable == ConnectionResult.SUCCESS) {
                // only set up the map fragment when it doesn't exist yet
                if (parent.this$4.this$3.this$2.this$1.this$0.mapFragment == null) {
                    try {
                        parent.this$4.this$3.this$2.this$1.this$0.restoreMapFragment();
                    } catch (Exception ex) {
                        Common.ignoreException(ex);

                        // mark the map update as still pending
                        parent.this$4.this$3.this$2.this$1.this$0.pendingMapUpdate = true;
                    }
                }
            } else {
                // Each error case shows its own message and hides the loading view. Any code other
                // than the two listed gets the generic unknown-service text.
                switch (googleAvailable) {
                    case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                        parent.this$4.this$3.this$2.this$1.this$0.mapErrorText.setText(parent.this$4.this$3.this$2.this$1.this$0.f0(R.string.map_error_service_update));
                        parent.this$4.this$3.this$2.this$1.this$0.mapErrorText.setVisibility(View.VISIBLE);
                        parent.this$4.this$3.this$2.this$1.this$0.mapLoadingView.setVisibility(View.GONE);
                        break;

                    case ConnectionResult.SERVICE_MISSING:
                        parent.this$4.this$3.this$2.this$1.this$0.mapErrorText.setText(parent.this$4.this$3.this$2.this$1.this$0.f0(R.string.map_error_service_missing));
                        parent.this$4.this$3.this$2.this$1.this$0.mapErrorText.setVisibility(View.VISIBLE);
                        parent.this$4.this$3.this$2.this$1.this$0.mapLoadingView.setVisibility(View.GONE);
                        break;

                    default:
                        parent.this$4.this$3.this$2.this$1.this$0.mapErrorText.setText(parent.this$4.this$3.this$2.this$1.this$0.f0(R.string.map_error_service_unknown));
                        parent.this$4.this$3.this$2.this$1.this$0.mapErrorText.setVisibility(View.VISIBLE);
                        parent.this$4.this$3.this$2.this$1.this$0.mapLoadingView.setVisibility(View.GONE);
                        break;
                }
            }
        }
    }
}
