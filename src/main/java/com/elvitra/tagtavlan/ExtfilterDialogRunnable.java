/*
 * Runs on the UI thread after ExtfilterStationsRunnable has loaded the stations. It opens the
 * extended filter dialog, passing as arguments the activity's current station, its via filter and
 * its train, product and operator filters. When no station names are available, it shows a
 * no-network snackbar instead.
 */
package com.elvitra.tagtavlan;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

class ExtfilterDialogRunnable implements Runnable {

    final ExtfilterStationsRunnable loader;

    ExtfilterDialogRunnable(ExtfilterStationsRunnable loader) {
        this.loader = loader;
    }

    public void run() {
        String[] sortedNames = StationManager.instance().getSortedNames(this.loader.host, TrainListActivity.appPreferences.getBoolean("extra_mode", false));
        // An empty name list means the stations could not be loaded, so no dialog is opened.
        if (sortedNames.length > 0) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("is_departures", this.loader.activity.isDepartures);
            bundle.putStringArray("stations", sortedNames);
            bundle.putString("station_signature", this.loader.activity.stationSignature);
            bundle.putString("station_name", this.loader.activity.stationName);
            bundle.putString("filter_signature", this.loader.activity.filterSignature);
            bundle.putString("filter_name", this.loader.activity.filterSignature != null ? StationManager.instance().getFullName(this.loader.host, this.loader.activity.filterSignature) : null);
            bundle.putStringArrayList("trains", this.loader.activity.trains);
            boolean operatorsInclude = true;
            // An absent or empty list is always sent as an include list. The stored flag matters
            // only when the list has entries.
            boolean trainsInclude = this.loader.activity.trains == null || this.loader.activity.trains.size() <= 0 || this.loader.activity.trainsInclude;
            bundle.putBoolean("trains_include", trainsInclude);
            bundle.putStringArrayList("products", this.loader.activity.products);
            boolean productsInclude = this.loader.activity.products == null || this.loader.activity.products.size() <= 0 || this.loader.activity.productsInclude;
            bundle.putBoolean("products_include", productsInclude);
            bundle.putStringArrayList("operators", this.loader.activity.operators);
            // Operators follow the same rule as trains and products: include is the default, and
            // it is overridden only for a non-empty list.
            if (this.loader.activity.operators != null && this.loader.activity.operators.size() > 0) {
                operatorsInclude = this.loader.activity.operatorsInclude;
            }
            bundle.putBoolean("operators_include", operatorsInclude);
            Fragment extfilterDialogFragment = new ExtfilterDialogFragment(this.loader.activity.getLocationFetcher());
            extfilterDialogFragment.setArguments(bundle);
            // commitAllowingStateLoss lets the dialog be added even if the activity state was
            // saved while stations were loading in the background.
            this.loader.activity.getSupportFragmentManager().beginTransaction().add(extfilterDialogFragment, "extfilter").commitAllowingStateLoss();
            return;
        }
        // No dialog opens on this path, so the flag is set back to false here.
        this.loader.activity.dialogShowing = false;
        Common.showSnackbar(this.loader.activity.findViewById(R.id.root_view), this.loader.activity.snackbarAnchor, this.loader.activity.getString(R.string.no_network), Snackbar.LENGTH_LONG, true);
    }
}
