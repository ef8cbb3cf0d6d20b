/*
 * Applies a saved favourite to the activity on a worker thread. It copies the favourite's station,
 * filter and list settings into the activity under dataLock, then prepares the station. Finally it
 * hands off to FavouriteRefreshRunnable on the UI thread to redraw the list.
 */
package com.elvitra.tagtavlan;

import android.os.Process;
import android.view.MenuItem;

import java.util.ArrayList;

class FavouriteLoadRunnable implements Runnable {
    final FavouriteSelectedListener listener;
    final MenuItem item;

    FavouriteLoadRunnable(FavouriteSelectedListener listener, MenuItem item) {
        this.listener = listener;
        this.item = item;
    }

    @Override
    public void run() {
        // Android thread priorities are nice values, so 1 sets this worker slightly below the
        // default priority.
        Process.setThreadPriority(1);
        // Favourite menu item ids are offset by 100
        Favourite fav = TrainListActivity.favourites.get(this.item.getItemId() - 100);
        // Every field is written while dataLock is held, so a reader holding the same lock never
        // sees a half-applied favourite; prepareStation and the UI refresh run only after
        // unlocking.
        this.listener.activity.dataLock.lock();
        try {
            this.listener.activity.stationSignature = fav.signature;
            this.listener.activity.stationName = StationManager.instance().getName(this.listener.host, this.listener.activity.stationSignature, TrainListActivity.prefs.getBoolean("always_use_long_station_names", false));
            this.listener.activity.filterSignature = fav.filterSignature;
            this.listener.activity.filterName = fav.filterName;
            // The lists are copied, so later edits to the activity's filters leave the stored
            // favourite unchanged; a missing list stays null and its include flag is forced to
            // true.
            this.listener.activity.trains = fav.trains != null ? new ArrayList(fav.trains) : null;
            this.listener.activity.trainsInclude = fav.trains == null || fav.trainsInclude;
            this.listener.activity.products = fav.products != null ? new ArrayList(fav.products) : null;
            this.listener.activity.productsInclude = fav.products == null || fav.productsInclude;
            this.listener.activity.operators = fav.operators != null ? new ArrayList(fav.operators) : null;
            this.listener.activity.operatorsInclude = fav.operators == null || fav.operatorsInclude;
            this.listener.activity.selectedSignature = this.listener.activity.stationSignature;
        } finally {
            this.listener.activity.dataLock.unlock();
        }
        this.listener.activity.prepareStation();
        this.listener.activity.runOnUiThread(new FavouriteRefreshRunnable(this));
    }
}
