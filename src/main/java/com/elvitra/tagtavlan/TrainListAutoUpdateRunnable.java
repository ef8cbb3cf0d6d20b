package com.elvitra.tagtavlan;

import androidx.recyclerview.widget.RecyclerView;

class TrainListAutoUpdateRunnable implements Runnable {
    final TrainListLoader this$1;

    TrainListAutoUpdateRunnable(TrainListLoader trainListActivity$22) {
        this.this$1 = trainListActivity$22;
    }

    /**
     * Reloads the list looked up by R.id.train_list, with fixed flags.
     */
    @Override
    public void run() {
        this.this$1.activity.loadTrains((RecyclerView) this.this$1.activity.findViewById(R.id.train_list), true, false, false, false, true, true, false);
    }
}
