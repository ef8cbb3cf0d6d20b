package com.elvitra.tagtavlan;

import androidx.recyclerview.widget.RecyclerView;

class FavouriteRefreshRunnable implements Runnable {
    final TrainListActivity$8$1 loader;

    FavouriteRefreshRunnable(TrainListActivity$8$1 loader) {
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
