package com.elvitra.tagtavlan;

import android.os.Process;
import android.view.MenuItem;

import java.util.ArrayList;

/**
 * Applies the chosen favourite off the UI thread, then refreshes the list on the UI thread.
 */
class TrainListActivity$8$1 implements Runnable {
    final TrainListActivity$8 this$1;
    final MenuItem val$item;

    TrainListActivity$8$1(TrainListActivity$8 trainListActivity$8, MenuItem menuItem) {
        this.this$1 = trainListActivity$8;
        this.val$item = menuItem;
    }

    @Override
    public void run() {
        // Priority 1 is one step below the default of 0.
        Process.setThreadPriority(1);
        // Favourite menu item ids are offset by 100
        Favourite fav = (Favourite) TrainListActivity.favourites.get(this.val$item.getItemId() - 100);
        // All station and filter fields change under dataLock, so code holding the lock sees them
        // change together.
        this.this$1.activity.dataLock.lock();
        try {
            this.this$1.activity.stationSignature = fav.signature;
            this.this$1.activity.stationName = StationManager.instance().getName(this.this$1.val$host, this.this$1.activity.stationSignature, TrainListActivity.prefs.getBoolean("always_use_long_station_names", false));
            this.this$1.activity.filterSignature = fav.filterSignature;
            this.this$1.activity.filterName = fav.filterName;
            ArrayList arrayList = null;
            // The lists are copied, so later changes to the activity's filters leave the favourite
            // untouched.
            this.this$1.activity.trains = fav.trains != null ? new ArrayList(fav.trains) : null;
            TrainListActivity trainListActivity = this.this$1.activity;
            // A null list means no filter, and the include flag is then forced true.
            boolean z = fav.trains == null || fav.trainsInclude;
            trainListActivity.trainsInclude = z;
            this.this$1.activity.products = fav.products != null ? new ArrayList(fav.products) : null;
            trainListActivity = this.this$1.activity;
            z = fav.products == null || fav.productsInclude;
            trainListActivity.productsInclude = z;
            TrainListActivity trainListActivity2 = this.this$1.activity;
            if (fav.operators != null) {
                arrayList = new ArrayList(fav.operators);
            }
            trainListActivity2.operators = arrayList;
            this.this$1.activity.operatorsInclude = fav.operators == null || fav.operatorsInclude;
            this.this$1.activity.selectedSignature = this.this$1.activity.stationSignature;
        } finally {
            this.this$1.activity.dataLock.unlock();
        }
        // prepareStation runs only after the lock has been released.
        this.this$1.activity.prepareStation();
        this.this$1.activity.runOnUiThread(new TrainListActivity$8$1$1(this));
    }
}
