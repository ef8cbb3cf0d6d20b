/*
 * Loads one train's details and hands the outcome to the UI thread through runOnUiThread. run
 * decides whether the fragment's cached data may be reused and asks the fragment for a result
 * through one of two load methods. It copies the destination from the secondary response into the
 * fragment, then posts an AnnouncementUiRunnable that carries this object's views and flags. A
 * failure posts an ErrorUiRunnable instead. The finally block always clears the fragment's
 * loadInProgress flag and stamps lastRefreshTime.
 */
package com.elvitra.tagtavlan;

import android.content.res.TypedArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

class TrainDetailLoader implements Runnable {
    final boolean reuseMap;
    final TrainDetailFragment fragment;
    final boolean silent;
    final TextView titleView;
    final ImageButton statsView;
    final TextView deviationView;
    final TextView serviceView;
    final TextView compositionView;
    final TextView bookingView;
    final TextView otherInfoView;
    final TextView infoHeaderView;
    final TextView stopsHeaderView;
    final View rootView;
    final ProgressBar loadingView;
    final boolean isRefresh;

    /**
     * The constructor argument order differs from the field order.
     */
    TrainDetailLoader(TrainDetailFragment fragment, boolean isRefresh, TextView titleView, ImageButton statsView, TextView deviationView, TextView serviceView, TextView compositionView, TextView bookingView, TextView otherInfoView, TextView infoHeaderView, TextView stopsHeaderView, View rootView, boolean reuseMap, ProgressBar loadingView, boolean silent) {
        this.fragment = fragment;
        this.isRefresh = isRefresh;
        this.titleView = titleView;
        this.statsView = statsView;
        this.deviationView = deviationView;
        this.serviceView = serviceView;
        this.compositionView = compositionView;
        this.bookingView = bookingView;
        this.otherInfoView = otherInfoView;
        this.infoHeaderView = infoHeaderView;
        this.stopsHeaderView = stopsHeaderView;
        this.rootView = rootView;
        this.reuseMap = reuseMap;
        this.loadingView = loadingView;
        this.silent = silent;
    }

    @Override
    public void run() {
        boolean useCache = true;
        // A one-element array is handed to AnnouncementUiRunnable so that it can store a
        // TypedArray; the finally block below recycles it only if it has been set by the time
        // finally runs.
        final TypedArray[] recycleLater = new TypedArray[]{null};
        try {
            // cached data is only reused when the last change is less than an hour old
            boolean recentChange = this.fragment.lastChangeTime > -1L && System.currentTimeMillis() - this.fragment.lastChangeTime < 3600000L;
            // The cache is used only on a refresh with cached data, a non-empty entry list
            // and a recent change.
            if (!this.isRefresh || this.fragment.changeId == null || !recentChange || this.fragment.announcements == null || this.fragment.announcements.size() <= 0) {
                useCache = false;
            }
            if (!useCache) {
                // Resetting to -1 makes recentChange false on later runs until lastChangeTime is
                // set again.
                this.fragment.lastChangeTime = -1L;
            }
            // A non-null forceHistory selects loadTrainInfo; both loaders get the same two flags.
            TrainDetailFragment.ResultM result = this.fragment.forceHistory == null
                    ? this.fragment.loadTrainDetails(this.isRefresh, useCache)
                    : this.fragment.loadTrainInfo(this.isRefresh, useCache);
            // A null result ends the run quietly; the finally block still resets the loading
            // state.
            if (result == null) {
                return;
            }
            // The fragment may have been detached while loading, and then no UI work is posted.
            if (!this.fragment.isAdded()) {
                return;
            }
            if (!this.fragment.extraMode) {
                Common.reorderTrainAnnouncements(result.mainResponse);
            }
            // Checked again because the reordering step runs between the two checks.
            if (!this.fragment.isAdded()) {
                return;
            }
            final boolean usedFallbackDate = result.usedFallbackDate;
            TVDTO.Main secondaryResponse = result.secondaryResponse;
            final boolean trainPassed = result.trainPassed;
            final boolean otherActivityNotified = result.otherActivityNotified;
            // If any level is missing (null response, empty RESULT or announcement array), the
            // exception is ignored and destination and stationSignatureOverride keep their earlier
            // values.
            try {
                TVDTO.Location[] cLoc = secondaryResponse.RESPONSE.RESULT[0].TrainAnnouncement[0].ToLocation;
                if (cLoc != null && cLoc.length > 0) {
                    this.fragment.destination = cLoc[0].LocationName;
                    this.fragment.stationSignatureOverride = secondaryResponse.RESPONSE.RESULT[0].TrainAnnouncement[0].LocationSignature;
                }
            } catch (Exception e) {
                Common.ignoreException(e);
            }
            this.fragment.getActivity().runOnUiThread(new AnnouncementUiRunnable(this, secondaryResponse, useCache, result, recycleLater, otherActivityNotified, trainPassed, usedFallbackDate));
        } catch (Exception e2) {
            Common.ignoreException(e2);
            if (this.fragment.getActivity() != null) {
                // The refresh timer is cancelled only when the network is connected.
                if (Common.isNetworkConnected(this.fragment.context) && this.fragment.refreshTimer != null) {
                    try {
                        this.fragment.refreshTimer.cancel();
                    } catch (Exception e3) {
                        Common.ignoreException(e3);
                    }
                }
                this.fragment.getActivity().runOnUiThread(new ErrorUiRunnable(this, e2));
            }
        } finally {
            // Runs on the early returns too, so a new load can start after any outcome.
            this.fragment.loadInProgress = false;
            this.fragment.lastRefreshTime = System.currentTimeMillis();
            if (recycleLater[0] != null) {
                recycleLater[0].recycle();
            }
        }
    }
}
