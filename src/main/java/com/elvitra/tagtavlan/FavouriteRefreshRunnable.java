/*
 * Redraws the train list once FavouriteLoadRunnable has applied a favourite, passing false as
 * refreshList's second argument.
 */
package com.elvitra.tagtavlan;

import androidx.recyclerview.widget.RecyclerView;

class FavouriteRefreshRunnable implements Runnable {
    final FavouriteLoadRunnable loader;

    FavouriteRefreshRunnable(FavouriteLoadRunnable loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        this.loader.listener.activity.refreshList((RecyclerView) this.loader.listener.trainList, false);
    }
}
