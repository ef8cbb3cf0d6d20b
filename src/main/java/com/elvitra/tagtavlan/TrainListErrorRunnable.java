/*
 * Runs after a train load fails. It clears loading feedback, shows an error snackbar unless the
 * load was quiet, and resets the tab's adapter to an empty list. The two steps sit in separate try
 * blocks, so a NullPointerException while showing the error still lets the list be emptied. The
 * snackbar is stored in errorSnackbar, which ShowLoadedTrainsRunnable dismisses when it runs.
 */
package com.elvitra.tagtavlan;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

class TrainListErrorRunnable implements Runnable {
    final TrainListLoader holder;
    final Exception error;

    TrainListErrorRunnable(TrainListLoader holder, Exception error) {
        this.holder = holder;
        this.error = error;
    }

    @Override
    public void run() {
        if (this.holder.activity.snackbar != null) {
            this.holder.activity.snackbar.dismiss();
        }
        this.holder.activity.findViewById(R.id.loading_top).setVisibility(View.INVISIBLE);
        try {
            if (!this.holder.quiet) {
                TrainListActivity activity = this.holder.activity;
                // Connectivity is checked first, so while offline every error reports no_network,
                // whatever the exception says.
                if (Common.isNetworkConnected(this.holder.activity.getApplicationContext())) {
                    // The null check has to come first, because the contains calls below would
                    // throw on a null message.
                    if (this.error.getMessage() == null) {
                        activity.errorSnackbar = activity.showErrorSnackbar(this.holder.swipeRefresh, activity.getString(R.string.unknown_error), Snackbar.LENGTH_INDEFINITE, true);
                    } else if (this.error.getMessage().contains("timeout") || this.error.getMessage().contains("timed out")) {
                        activity.errorSnackbar = activity.showErrorSnackbar(this.holder.swipeRefresh, activity.getString(R.string.timeout), Snackbar.LENGTH_INDEFINITE, true);
                    } else if (this.error.getMessage().contains("to resolve")) {
                        activity.errorSnackbar = activity.showErrorSnackbar(this.holder.swipeRefresh, activity.getString(R.string.connection_error), Snackbar.LENGTH_INDEFINITE, true);
                    } else if (this.error.getMessage().equals("No/invalid response.")) {
                        activity.errorSnackbar = activity.showErrorSnackbar(this.holder.swipeRefresh, activity.getString(R.string.no_response), Snackbar.LENGTH_INDEFINITE, true);
                    } else {
                        // An unrecognised message is shown verbatim; the last flag is false only
                        // here and true for every localized string.
                        activity.errorSnackbar = activity.showErrorSnackbar(this.holder.swipeRefresh, this.error.getMessage(), Snackbar.LENGTH_INDEFINITE, false);
                    }
                } else {
                    activity.errorSnackbar = activity.showErrorSnackbar(this.holder.swipeRefresh, activity.getString(R.string.no_network), Snackbar.LENGTH_INDEFINITE, true);
                }
            }
        } catch (NullPointerException e) {
            Common.ignoreException(e);
        }
        try {
            // Show an empty list after the failed load
            this.holder.activity.adapters[this.holder.index].setTrains(this.holder.context, new ArrayList<>(), this.holder.departure, this.holder.activity.displayMode, this.holder.activity.displaySettings, TrainListActivity.prefs.getBoolean("always_use_long_station_names", false), TrainListActivity.prefs.getBoolean("show_via_in_list2", true), TrainListActivity.prefs.getBoolean("show_extended_delays", false), TrainListActivity.prefs.getString("switch_new_time", "RIGHT").equals("LEFT"), this.holder.activity.filterSignature != null, this.holder.activity.tabSettings[this.holder.index]);
            // No item animator and a full notifyDataSetChanged are used, since there is no diff to
            // dispatch when clearing the list.
            this.holder.recyclerView.setItemAnimator(null);
            this.holder.activity.adapters[this.holder.index].notifyDataSetChanged();
            // Attaches the adapter if none is set yet, so the empty list is still displayed.
            if (this.holder.recyclerView.getAdapter() == null) {
                this.holder.recyclerView.setAdapter(this.holder.activity.adapters[this.holder.index]);
            }
        } catch (NullPointerException e2) {
            Common.ignoreException(e2);
        }
    }
}
