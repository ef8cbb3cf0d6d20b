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
class TrainDetailFragment$20 implements Runnable {
    final /* synthetic */ boolean val$showNotice;
    final /* synthetic */ TrainDetailFragment this$0;
    final /* synthetic */ boolean val$keepMap;
    final /* synthetic */ TextView val$titleView;
    final /* synthetic */ ImageButton val$refreshButton;
    final /* synthetic */ TextView val$delayView;
    final /* synthetic */ TextView val$platformView;
    final /* synthetic */ TextView val$timeView;
    final /* synthetic */ TextView val$trackView;
    final /* synthetic */ TextView val$operatorView;
    final /* synthetic */ TextView val$noteView;
    final /* synthetic */ TextView val$statusView;
    final /* synthetic */ View val$divider;
    final /* synthetic */ ProgressBar val$progressBar;
    final /* synthetic */ boolean val$forceReload;

    /**
     * The constructor argument order differs from the field order: z is forceReload, z2 is
     * showNotice and z3 is keepMap.
     */
    TrainDetailFragment$20(TrainDetailFragment trainDetailFragment, boolean z, TextView textView, ImageButton imageButton, TextView textView2, TextView textView3, TextView textView4, TextView textView5, TextView textView6, TextView textView7, TextView textView8, View view, boolean z2, ProgressBar progressBar, boolean z3) {
        this.this$0 = trainDetailFragment;
        this.val$forceReload = z;
        this.val$titleView = textView;
        this.val$refreshButton = imageButton;
        this.val$delayView = textView2;
        this.val$platformView = textView3;
        this.val$timeView = textView4;
        this.val$trackView = textView5;
        this.val$operatorView = textView6;
        this.val$noteView = textView7;
        this.val$statusView = textView8;
        this.val$divider = view;
        this.val$showNotice = z2;
        this.val$progressBar = progressBar;
        this.val$keepMap = z3;
    }

    @Override
    public void run() {
        boolean useCache = true;
        // A one-element holder is passed to the UI-thread runnable. Whatever TypedArray it holds
        // when the finally block runs gets recycled there.
        final TypedArray[] recycleLater = new TypedArray[]{null};
        try {
            // cached data is only reused when the last change is less than an hour old
            boolean recentChange = this.this$0.lastChangeTime > -1L && System.currentTimeMillis() - this.this$0.lastChangeTime < 3600000L;
            // The cache is used only on a forced reload with cached data, a non-empty entry list
            // and a recent change.
            if (!this.val$forceReload || this.this$0.cachedData == null || !recentChange || this.this$0.cachedEntries == null || this.this$0.cachedEntries.size() <= 0) {
                useCache = false;
            }
            if (!useCache) {
                // Resetting to -1 makes recentChange false on later runs until lastChangeTime is
                // set again.
                this.this$0.lastChangeTime = -1L;
            }
            TrainDetailFragment.ResultM result = this.this$0.forceHistory == null
                    ? this.this$0.loadTrainDetails(this.val$forceReload, useCache)
                    : this.this$0.loadTrainInfo(this.val$forceReload, useCache);
            // A null result ends the run with no UI update. The finally block still runs.
            if (result == null) {
                return;
            }
            if (!this.this$0.o0()) {
                return;
            }
            if (!this.this$0.extraMode) {
                Common.reorderTrainAnnouncements(result.mainResponse);
            }
            if (!this.this$0.o0()) {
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
                    this.this$0.destination = cLoc[0].LocationName;
                    this.this$0.stationSignatureOverride = response1.RESPONSE.RESULT[0].TrainAnnouncement[0].LocationSignature;
                }
            } catch (Exception e) {
                Common.ignoreException(e);
            }
            this.this$0.x().runOnUiThread(new TrainDetailFragment$20$1(this, response1, useCache, result, recycleLater, hasChanges, isPast1, usedFallbackDate));
        } catch (Exception e2) {
            Common.ignoreException(e2);
            if (this.this$0.x() != null) {
                if (Common.isNetworkConnected(this.this$0.context) && this.this$0.refreshTimer != null) {
                    try {
                        this.this$0.refreshTimer.c();
                    } catch (Exception e3) {
                        Common.ignoreException(e3);
                    }
                }
                this.this$0.x().runOnUiThread(new TrainDetailFragment$20$2(this, e2));
            }
        } finally {
            // This runs on every exit, including early returns and errors.
            this.this$0.isLoadingMap = false;
            this.this$0.lastRefreshTime = System.currentTimeMillis();
            if (recycleLater[0] != null) {
                recycleLater[0].recycle();
            }
        }
    }
}
