package com.elvitra.tagtavlan;

import java.util.ArrayList;

/**
 * Failure handler for a load. It clears the progress UI, reports the error unless quiet, then
 * leaves the tab on an empty list.
 */
class TrainListErrorRunnable implements Runnable {
    final TrainListLoader this$1;
    final Exception val$e;

    TrainListErrorRunnable(TrainListLoader trainListActivity$22, Exception exception) {
        this.this$1 = trainListActivity$22;
        this.val$e = exception;
    }

    @Override
    public void run() {
        if (this.this$1.activity.snackbar != null) {
            this.this$1.activity.snackbar.dismiss();
        }
        // INVISIBLE (4) hides the indicator but keeps its layout space.
        this.this$1.activity.findViewById(R.id.loading_top).setVisibility(4);
        try {
            if (!this.this$1.quiet) {
                TrainListActivity activity = this.this$1.activity;
                // Without a connection every failure is reported as no network, whatever the
                // message says.
                if (Common.isNetworkConnected(this.this$1.activity.getApplicationContext())) {
                    if (this.val$e.getMessage() == null) {
                        activity.errorSnackbar = activity.showErrorSnackbar(this.this$1.swipeRefresh, activity.getString(R.string.unknown_error), -2, true);
                    } else if (this.val$e.getMessage().contains("timeout") || this.val$e.getMessage().contains("timed out")) {
                        activity.errorSnackbar = activity.showErrorSnackbar(this.this$1.swipeRefresh, activity.getString(R.string.timeout), -2, true);
                    } else if (this.val$e.getMessage().contains("to resolve")) {
                        activity.errorSnackbar = activity.showErrorSnackbar(this.this$1.swipeRefresh, activity.getString(R.string.connection_error), -2, true);
                    } else if (this.val$e.getMessage().equals("No/invalid response.")) {
                        activity.errorSnackbar = activity.showErrorSnackbar(this.this$1.swipeRefresh, activity.getString(R.string.no_response), -2, true);
                    } else {
                        // Unmatched messages are shown as they are. The last argument is false
                        // only in this branch.
                        activity.errorSnackbar = activity.showErrorSnackbar(this.this$1.swipeRefresh, this.val$e.getMessage(), -2, false);
                    }
                } else {
                    activity.errorSnackbar = activity.showErrorSnackbar(this.this$1.swipeRefresh, activity.getString(R.string.no_network), -2, true);
                }
            }
        } catch (NullPointerException e) {
            Common.ignoreException(e);
        }
        try {
            // Show an empty list after the failed load
            this.this$1.activity.adapters[this.this$1.index].setTrains(this.this$1.context, new ArrayList(), this.this$1.departure, this.this$1.activity.displayMode, this.this$1.activity.displaySettings, TrainListActivity.prefs.getBoolean("always_use_long_station_names", false), TrainListActivity.prefs.getBoolean("show_via_in_list2", true), TrainListActivity.prefs.getBoolean("show_extended_delays", false), TrainListActivity.prefs.getString("switch_new_time", "RIGHT").equals("LEFT"), this.this$1.activity.filterSignature != null, this.this$1.activity.tabSettings[this.this$1.index]);
            // The animator is removed so the emptied list appears without animation.
            this.this$1.recyclerView.setItemAnimator(null);
            this.this$1.activity.adapters[this.this$1.index].notifyDataSetChanged();
            if (this.this$1.recyclerView.getAdapter() == null) {
                this.this$1.recyclerView.setAdapter(this.this$1.activity.adapters[this.this$1.index]);
            }
        } catch (NullPointerException e2) {
            Common.ignoreException(e2);
        }
    }
}
