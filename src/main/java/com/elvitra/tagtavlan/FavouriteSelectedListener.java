/*
 * Handles taps in the favourites drawer. When navigation is enabled and a network is present, it
 * starts a new thread running FavouriteLoadRunnable; when there is no network, it shows a
 * no-network snackbar instead. In both of those cases the drawer then closes.
 */
package com.elvitra.tagtavlan;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

class FavouriteSelectedListener implements NavigationView.OnNavigationItemSelectedListener {
    final TrainListActivity activity;
    final Activity host;
    final View trainList;

    FavouriteSelectedListener(TrainListActivity activity, Activity host, View trainList) {
        this.activity = activity;
        this.host = host;
        this.trainList = trainList;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // While navigation is disabled the tap is ignored: the drawer stays open and returning
        // false leaves the item unselected.
        if (!this.activity.navigationEnabled) {
            return false;
        }
        boolean networkOk = Common.isNetworkConnected(this.host);
        if (networkOk) {
            new Thread(new FavouriteLoadRunnable(this, menuItem)).start();
            this.activity.drawer.closeDrawers();
            return true;
        }
        // Offline, returning false keeps the tapped item from being shown as selected.
        Common.showSnackbar(this.activity.findViewById(R.id.train_list_srl), this.activity.snackbarAnchor, this.activity.getString(R.string.no_network), Snackbar.LENGTH_LONG, true);
        this.activity.drawer.closeDrawers();
        return false;
    }
}
