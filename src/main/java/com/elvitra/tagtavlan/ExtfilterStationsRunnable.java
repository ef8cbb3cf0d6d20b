/*
 * Background step that makes sure station data is loaded for the host activity. It then hands off
 * to ExtfilterDialogRunnable on the UI thread, which opens the filter dialog.
 */
package com.elvitra.tagtavlan;

import android.app.Activity;

class ExtfilterStationsRunnable implements Runnable {

    final Activity host;

    final TrainListActivity activity;

    ExtfilterStationsRunnable(TrainListActivity activity, Activity host) {
        this.activity = activity;
        this.host = host;
    }

    public void run() {
        android.os.Process.setThreadPriority(1);
        StationManager.instance().ensureLoaded(this.host);
        this.activity.runOnUiThread(new ExtfilterDialogRunnable(this));
    }
}
