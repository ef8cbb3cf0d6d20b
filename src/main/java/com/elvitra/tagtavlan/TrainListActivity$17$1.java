package com.elvitra.tagtavlan;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

class TrainListActivity$17$1 implements Runnable {

    final TrainListActivity$17 this$1;

    TrainListActivity$17$1(TrainListActivity$17 trainListActivity$17) {
        this.this$1 = trainListActivity$17;
    }

    public void run() {
        String[] sortedNames = StationManager.instance().getSortedNames(this.this$1.val$activity, TrainListActivity.appPreferences.getBoolean("extra_mode", false));
        // An empty name list means stations could not be loaded. The dialog is skipped,
        // dialogShowing is reset and no_network is shown.
        if (sortedNames.length > 0) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("is_departures", this.this$1.this$0.isDepartures);
            bundle.putStringArray("stations", sortedNames);
            bundle.putString("station_signature", this.this$1.this$0.stationSignature);
            bundle.putString("station_name", this.this$1.this$0.stationName);
            bundle.putString("filter_signature", this.this$1.this$0.filterSignature);
            // The filter name is rebuilt as the full name from the signature, not taken from
            // filterName.
            bundle.putString("filter_name", this.this$1.this$0.filterSignature != null ? StationManager.instance().getFullName(this.this$1.val$activity, this.this$1.this$0.filterSignature) : null);
            bundle.putStringArrayList("trains", this.this$1.this$0.trains);
            boolean z = true;
            // Each include flag is forced true when its list is null or empty, so an empty list
            // never acts as an exclusion.
            boolean z2 = this.this$1.this$0.trains == null || this.this$1.this$0.trains.size() <= 0 || this.this$1.this$0.trainsInclude;
            bundle.putBoolean("trains_include", z2);
            bundle.putStringArrayList("products", this.this$1.this$0.products);
            boolean z3 = this.this$1.this$0.products == null || this.this$1.this$0.products.size() <= 0 || this.this$1.this$0.productsInclude;
            bundle.putBoolean("products_include", z3);
            bundle.putStringArrayList("operators", this.this$1.this$0.operators);
            if (this.this$1.this$0.operators != null && this.this$1.this$0.operators.size() > 0) {
                z = this.this$1.this$0.operatorsInclude;
            }
            bundle.putBoolean("operators_include", z);
            Fragment extfilterDialogFragment = new ExtfilterDialogFragment(this.this$1.this$0.getLocationFetcher());
            extfilterDialogFragment.setArguments(bundle);
            this.this$1.this$0.getSupportFragmentManager().beginTransaction().add(extfilterDialogFragment, "extfilter").commitAllowingStateLoss();
            return;
        }
        this.this$1.this$0.dialogShowing = false;
        Common.showSnackbar(this.this$1.this$0.findViewById(R.id.root_view), this.this$1.this$0.snackbarAnchor, this.this$1.this$0.getString(R.string.no_network), 0, true);
    }
}
