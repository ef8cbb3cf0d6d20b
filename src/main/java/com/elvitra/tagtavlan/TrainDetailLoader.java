package com.elvitra.tagtavlan;

import android.content.res.TypedArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Loads train details for the fragment and posts the result, or the error, to the UI thread
 * through runOnUiThread. It keeps the views and flags handed in by the fragment.
 */
class TrainDetailLoader implements Runnable {
    final /* synthetic */ boolean val$showNotice;
    final /* synthetic */ TrainDetailFragment fragment;
    final /* synthetic */ boolean silent;
    final /* synthetic */ TextView titleView;
    final /* synthetic */ ImageButton statsView;
    final /* synthetic */ TextView deviationView;
    final /* synthetic */ TextView serviceView;
    final /* synthetic */ TextView compositionView;
    final /* synthetic */ TextView bookingView;
    final /* synthetic */ TextView otherInfoView;
    final /* synthetic */ TextView infoHeaderView;
    final /* synthetic */ TextView detailsContainer;
    final /* synthetic */ View rootView;
    final /* synthetic */ ProgressBar loadingView;
    final /* synthetic */ boolean val$forceReload;

    /**
     * The constructor argument order differs from the field order: z is forceReload, z2 is
     * showNotice and z3 is silent.
     */
    TrainDetailLoader(TrainDetailFragment trainDetailFragment, boolean z, TextView textView, ImageButton imageButton, TextView textView2, TextView textView3, TextView textView4, TextView textView5, TextView textView6, TextView textView7, TextView textView8, View view, boolean z2, ProgressBar progressBar, boolean z3) {
        this.fragment = trainDetailFragment;
        this.val$forceReload = z;
        this.titleView = textView;
        this.statsView = imageButton;
        this.deviationView = textView2;
        this.serviceView = textView3;
        this.compositionView = textView4;
        this.bookingView = textView5;
        this.otherInfoView = textView6;
        this.infoHeaderView = textView7;
        this.detailsContainer = textView8;
        this.rootView = view;
        this.val$showNotice = z2;
        this.loadingView = progressBar;
        this.silent = z3;
    }

    @Override
    public void run() {
        boolean useCache = true;
        // A one-element holder is passed to the UI-thread runnable. Whatever TypedArray it holds
        // when the finally block runs gets recycled there.
        final TypedArray[] recycleLater = new TypedArray[]{null};
        try {
            // cached data is only reused when the last change is less than an hour old
            boolean recentChange = this.fragment.lastChangeTime > -1L && System.currentTimeMillis() - this.fragment.lastChangeTime < 3600000L;
            // The cache is used only on a forced reload with cached data, a non-empty entry list
            // and a recent change.
            if (!this.val$forceReload || this.fragment.changeId == null || !recentChange || this.fragment.announcements == null || this.fragment.announcements.size() <= 0) {
                useCache = false;
            }
            if (!useCache) {
                // Resetting to -1 makes recentChange false on later runs until lastChangeTime is
                // set again.
                this.fragment.lastChangeTime = -1L;
            }
            TrainDetailFragment.ResultM result = this.fragment.forceHistory == null
                    ? this.fragment.loadTrainDetails(this.val$forceReload, useCache)
                    : this.fragment.loadTrainInfo(this.val$forceReload, useCache);
            // A null result ends the run with no UI update. The finally block still runs.
            if (result == null) {
                return;
            }
            if (!this.fragment.isAdded()) {
                return;
            }
            if (!this.fragment.extraMode) {
                Common.reorderTrainAnnouncements(result.mainResponse);
            }
            if (!this.fragment.isAdded()) {
                return;
            }
            final boolean usedFallbackDate = result.usedFallbackDate;
            TVDTO.Main response1 = result.secondaryResponse;
            final boolean isPast1 = result.isPast;
            final boolean hasChanges = result.hasChanges;
            // Any missing level of the nested response throws here. The exception is swallowed, so
            // destination and stationSignatureOverride keep their previous values.
            try {
                TVDTO.Location[] cLoc = response1.RESPONSE.RESULT[0].TrainAnnouncement[0].ToLocation;
                if (cLoc != null && cLoc.length > 0) {
                    this.fragment.destination = cLoc[0].LocationName;
                    this.fragment.stationSignatureOverride = response1.RESPONSE.RESULT[0].TrainAnnouncement[0].LocationSignature;
                }
            } catch (Exception e) {
                Common.ignoreException(e);
            }
            this.fragment.getActivity().runOnUiThread(new AnnouncementUiRunnable(this, response1, useCache, result, recycleLater, hasChanges, isPast1, usedFallbackDate));
        } catch (Exception e2) {
            Common.ignoreException(e2);
            if (this.fragment.getActivity() != null) {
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
            // This runs on every exit, including early returns and errors.
            this.fragment.isLoadingMap = false;
            this.fragment.lastRefreshTime = System.currentTimeMillis();
            if (recycleLater[0] != null) {
                recycleLater[0].recycle();
            }
        }
    }
}
