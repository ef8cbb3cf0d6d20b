/*
 * Runs on the UI thread when StationLoadRunnable fails to load stations, and turns the exception
 * into an indefinite snackbar on the train list. Without a connection it always reports no
 * network. With a connection it checks the exception text in this order: host resolution, timeout,
 * an exact no-response text, and then the raw message; it falls back to unknown error when there
 * is no message. Each snackbar is stored in activity.snackbar so the activity keeps a handle to
 * it.
 */
package com.elvitra.tagtavlan;

import com.google.android.material.snackbar.Snackbar;

import java.util.Locale;

class StationLoadErrorRunnable implements Runnable {

    final Exception exception;

    final StationLoadRunnable loader;

    StationLoadErrorRunnable(StationLoadRunnable loader, Exception exception) {
        this.loader = loader;
        this.exception = exception;
    }

    public void run() {
        try {
            // The network check comes first, so a timeout message still shows as no network while
            // the device is offline.
            if (Common.isNetworkConnected(this.loader.startup.activity.getApplicationContext())) {
                if (this.exception.getMessage() != null) {
                    // Lowercasing with Locale.US keeps the matching the same on every device
                    // locale. A null message falls through to unknown_error, and every "to
                    // resolve" text, such as "Unable to resolve host", gets connection_error.
                        if (this.exception.getMessage().toLowerCase(Locale.US).contains("to resolve")) {
                            TrainListActivity activity = this.loader.startup.activity;
                            activity.snackbar = activity.showSnackbar(activity.findViewById(R.id.train_list_srl), this.loader.startup.activity.getString(R.string.connection_error), Snackbar.LENGTH_INDEFINITE, true);
                            return;
                        } else if (this.exception.getMessage().toLowerCase(Locale.US).contains("timeout") || this.exception.getMessage().toLowerCase(Locale.US).contains("timed out")) {
                            TrainListActivity activity = this.loader.startup.activity;
                            activity.snackbar = activity.showSnackbar(activity.findViewById(R.id.train_list_srl), this.loader.startup.activity.getString(R.string.timeout), Snackbar.LENGTH_INDEFINITE, true);
                            return;
                        } else if (this.exception.getMessage().equalsIgnoreCase("No/invalid response.")) {
                            TrainListActivity activity = this.loader.startup.activity;
                            activity.snackbar = activity.showSnackbar(activity.findViewById(R.id.train_list_srl), this.loader.startup.activity.getString(R.string.no_response), Snackbar.LENGTH_INDEFINITE, true);
                            return;
                        } else {
                            TrainListActivity activity = this.loader.startup.activity;
                            // Any other message is shown word for word. This is the only branch
                            // that passes false as the last showSnackbar argument; all the others
                            // pass true.
                            activity.snackbar = activity.showSnackbar(activity.findViewById(R.id.train_list_srl), this.exception.getMessage(), Snackbar.LENGTH_INDEFINITE, false);
                            return;
                        }
                }
                TrainListActivity activity = this.loader.startup.activity;
                activity.snackbar = activity.showSnackbar(activity.findViewById(R.id.train_list_srl), this.loader.startup.activity.getString(R.string.unknown_error), Snackbar.LENGTH_INDEFINITE, true);
                return;
            }
            TrainListActivity activity = this.loader.startup.activity;
            activity.snackbar = activity.showSnackbar(activity.findViewById(R.id.train_list_srl), this.loader.startup.activity.getString(R.string.no_network), Snackbar.LENGTH_INDEFINITE, true);
        } catch (NullPointerException e) {
            Common.ignoreException(e);
        }
    }
}
