package com.elvitra.tagtavlan;

import android.app.Activity;

class TrainListActivity$17 implements Runnable {

    final Activity val$activity;

    final TrainListActivity this$0;

    TrainListActivity$17(TrainListActivity trainListActivity, Activity activity) {
        this.this$0 = trainListActivity;
        this.val$activity = activity;
    }

    public void run() {
        // Higher numbers mean lower priority on Android, so 1 is just below the default 0.
        android.os.Process.setThreadPriority(1);
        StationManager.instance().ensureLoaded(this.val$activity);
        // The dialog is built on the UI thread once stations are loaded.
        this.this$0.runOnUiThread(new TrainListActivity$17$1(this));
    }
}
