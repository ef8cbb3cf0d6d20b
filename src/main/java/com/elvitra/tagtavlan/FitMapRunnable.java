/*
 * Positions the train-detail map once its data is ready, then reveals the map views. A train with
 * a single station, or one that has already left its first non-cancelled station, is shown as one
 * point. That point is the train position if known, or else the last stop. Any other train has
 * fitting deferred to a CameraIdleListener that reads the shared boundsBuilder. Finally the
 * loading view is hidden and the map controls are shown unless the train date is more than two
 * days old.
 */
package com.elvitra.tagtavlan;

import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

class FitMapRunnable implements Runnable {

    final TrainDetailFragment fragment;
    final GoogleMap googleMap;

    final LatLng trainPos;
    final LatLng lastStopPos;
    final LatLngBounds.Builder boundsBuilder;

    FitMapRunnable(TrainDetailFragment fragment,
                   LatLng trainPos,
                   GoogleMap googleMap,
                   LatLng lastStopPos,
                   LatLngBounds.Builder boundsBuilder) {
        this.fragment = fragment;
        this.trainPos = trainPos;
        this.googleMap = googleMap;
        this.lastStopPos = lastStopPos;
        this.boundsBuilder = boundsBuilder;
    }

    @Override
    public void run() {
        try {
            // This starts as true only for a one-station train; in every other case the loop below
            // decides.
            boolean singlePoint = fragment.trainDetails.Stations.length == 1;

            if (!singlePoint) {
                for (int i = 0; i < fragment.trainDetails.Stations.length; i++) {
                    if (!fragment.trainDetails.Stations[i].IsCancelled) {
                        // Only the first non-cancelled station is checked before the loop breaks.
                        // It counts as left when HasDeparted is set, or when MiocHasDeparted is
                        // set while IsBoarding is not. If every station is cancelled, singlePoint
                        // stays false.
                        singlePoint = fragment.trainDetails.Stations[i].HasDeparted ||
                                (!fragment.trainDetails.Stations[i].IsBoarding &&
                                        fragment.trainDetails.Stations[i].MiocHasDeparted);

                        break;
                    }
                }
            }

            // trainPos wins over lastStopPos, and it uses the closer zoom. If both are null
            // the camera is left where it is.
            if (singlePoint) {
                if (trainPos != null) {
                    googleMap.moveCamera(CameraUpdateFactory.zoomTo(11));
                    googleMap.moveCamera(CameraUpdateFactory.newLatLng(trainPos));
                } else if (lastStopPos != null) {
                    googleMap.moveCamera(CameraUpdateFactory.zoomTo(10));
                    googleMap.moveCamera(CameraUpdateFactory.newLatLng(lastStopPos));
                }
            } else {
                // Bounds are applied on the next camera idle rather than here, and the listener
                // removes itself after that single use.
                googleMap.setOnCameraIdleListener(new CameraIdleListener(this));
            }

            fragment.mapLoadingView.setVisibility(View.GONE);

            boolean showControls = true;

            try {
                if (fragment.trainDate != null) {
                    // see if trainDate is more than two days old
                    Calendar twoDaysAgo = Calendar.getInstance();
                    // The cutoff is the current moment moved back two calendar days in Stockholm
                    // time. Example: at 08:00 on some day, the cutoff is 08:00 two days earlier,
                    // and any trainDate before that hides the controls.
                    twoDaysAgo.setTimeZone(TimeZone.getTimeZone("Europe/Stockholm"));
                    twoDaysAgo.setTime(new Date());
                    twoDaysAgo.add(Calendar.DATE, -2);

                    Date twoDaysAgoDate = twoDaysAgo.getTime();

                    if (fragment.trainDate.before(twoDaysAgoDate)) {
                        showControls = false;
                    }
                }
            } catch (Exception ex) {
                // A failed date check leaves showControls true, so the controls stay visible.
                Common.ignoreException(ex);
            }

            fragment.mapControls.setVisibility(showControls ? View.VISIBLE : View.GONE);
            fragment.mapViews.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            Common.ignoreException(ex);
        }
    }
}
