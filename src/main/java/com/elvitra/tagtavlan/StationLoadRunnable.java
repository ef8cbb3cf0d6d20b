/*
 * Loads station data off the UI thread and then posts TrainListSetupRunnable back to it. If the
 * load fails, StationLoadErrorRunnable is posted first.
 */
package com.elvitra.tagtavlan;

import android.content.SharedPreferences;

/**
 * Runs on the worker thread started by TrainListStartupRunnable.
 */
class StationLoadRunnable implements Runnable {

    final boolean agreed;

    final SharedPreferences consentPrefs;

    final TrainListStartupRunnable startup;

    StationLoadRunnable(TrainListStartupRunnable startup, boolean agreed, SharedPreferences consentPrefs) {
        this.startup = startup;
        this.agreed = agreed;
        this.consentPrefs = consentPrefs;
    }

    public void run() {
        try {
            StationManager.instance().ensureLoaded(this.startup.host);
        } catch (Exception e) {
            Common.ignoreException(e);
            this.startup.activity.runOnUiThread(new StationLoadErrorRunnable(this, e));
        }
        // This runs after a failure as well. Setup therefore always happens, queued behind any
        // error snackbar.
        this.startup.activity.setStationsLoaded(true);
        this.startup.activity.runOnUiThread(new TrainListSetupRunnable(this));
    }
}
