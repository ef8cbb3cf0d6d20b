package com.elvitra.tagtavlan;

import androidx.recyclerview.widget.RecyclerView;

class TrainListActivity$8$1$1 implements Runnable {
    final TrainListActivity$8$1 this$2;

    TrainListActivity$8$1$1(TrainListActivity$8$1 trainListActivity$8$1) {
        this.this$2 = trainListActivity$8$1;
    }

    /**
     * Runs on the UI thread once the favourite's station is prepared, refreshing the captured
     * view.
     */
    @Override
    public void run() {
        this.this$2.this$1.activity.refreshList((RecyclerView) this.this$2.this$1.val$view, false);
    }
}
