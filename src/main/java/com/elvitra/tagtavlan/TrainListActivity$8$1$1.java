package com.elvitra.tagtavlan;

import androidx.recyclerview.widget.RecyclerView;

class TrainListActivity$8$1$1 implements Runnable {
    final TrainListActivity$8$1 loader;

    TrainListActivity$8$1$1(TrainListActivity$8$1 loader) {
        this.loader = loader;
    }

    /**
     * Runs on the UI thread once the favourite's station is prepared, refreshing the captured
     * view.
     */
    @Override
    public void run() {
        this.loader.listener.activity.refreshList((RecyclerView) this.loader.listener.trainList, false);
    }
}
