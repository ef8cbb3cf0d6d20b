package com.elvitra.tagtavlan;

import androidx.recyclerview.widget.RecyclerView;

class TrainListActivity$22$5 implements Runnable {
    final TrainListActivity$22 this$1;

    TrainListActivity$22$5(TrainListActivity$22 trainListActivity$22) {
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
