package com.elvitra.tagtavlan;

import android.content.SharedPreferences;

/**
 * Runs on the worker thread started by the outer run.
 */
class TrainListActivity$10$1 implements Runnable {

    final boolean val$agreed;

    final SharedPreferences val$consentPrefs;

    final TrainListActivity$10 this$1;

    TrainListActivity$10$1(TrainListActivity$10 trainListActivity$10, boolean z, SharedPreferences sharedPreferences) {
        this.this$1 = trainListActivity$10;
        this.val$agreed = z;
        this.val$consentPrefs = sharedPreferences;
    }

    public void run() {
        try {
            StationManager.instance().ensureLoaded(this.this$1.val$activity);
        } catch (Exception e) {
            Common.ignoreException(e);
            // The error snackbar is posted, but stations are still marked loaded and the UI setup
            // still runs.
            this.this$1.this$0.runOnUiThread(new TrainListActivity$10$1$1(this, e));
        }
        this.this$1.this$0.setStationsLoaded(true);
        this.this$1.this$0.runOnUiThread(new TrainListActivity$10$1$2(this));
    }
}
