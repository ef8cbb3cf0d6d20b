package com.elvitra.tagtavlan;

import java.util.Locale;

/**
 * Runs on the UI thread and shows one snackbar for a station-load failure. The snackbar is chosen
 * by network state first, then by the message text.
 */
class TrainListActivity$10$1$1 implements Runnable {

    final Exception val$exception;

    final TrainListActivity$10$1 this$2;

    TrainListActivity$10$1$1(TrainListActivity$10$1 trainListActivity$10$1, Exception exc) {
        this.this$2 = trainListActivity$10$1;
        this.val$exception = exc;
    }

    public void run() {
        try {
            // Without a connection, no_network is shown whatever the exception says.
            if (Common.isNetworkConnected(this.this$2.this$1.this$0.getApplicationContext())) {
                if (this.val$exception.getMessage() != null) {
                    // Lowercasing with Locale.US keeps the matching the same on every device
                    // locale. A null message falls through to unknown_error, and every "to
                    // resolve" text, such as "Unable to resolve host", gets connection_error.
                        if (this.val$exception.getMessage().toLowerCase(Locale.US).contains("to resolve")) {
                            TrainListActivity trainListActivity = this.this$2.this$1.this$0;
                            trainListActivity.snackbar = trainListActivity.showSnackbar(trainListActivity.findViewById(R.id.train_list_srl), this.this$2.this$1.this$0.getString(R.string.connection_error), -2, true);
                            return;
                        } else if (this.val$exception.getMessage().toLowerCase(Locale.US).contains("timeout") || this.val$exception.getMessage().toLowerCase(Locale.US).contains("timed out")) {
                            TrainListActivity trainListActivity2 = this.this$2.this$1.this$0;
                            trainListActivity2.snackbar = trainListActivity2.showSnackbar(trainListActivity2.findViewById(R.id.train_list_srl), this.this$2.this$1.this$0.getString(R.string.timeout), -2, true);
                            return;
                        } else if (this.val$exception.getMessage().equalsIgnoreCase("No/invalid response.")) {
                            TrainListActivity trainListActivity3 = this.this$2.this$1.this$0;
                            trainListActivity3.snackbar = trainListActivity3.showSnackbar(trainListActivity3.findViewById(R.id.train_list_srl), this.this$2.this$1.this$0.getString(R.string.no_response), -2, true);
                            return;
                        } else {
                            // Any unmatched message is shown verbatim.
                            TrainListActivity trainListActivity4 = this.this$2.this$1.this$0;
                            trainListActivity4.snackbar = trainListActivity4.showSnackbar(trainListActivity4.findViewById(R.id.train_list_srl), this.val$exception.getMessage(), -2, false);
                            return;
                        }
                }
                TrainListActivity trainListActivity5 = this.this$2.this$1.this$0;
                trainListActivity5.snackbar = trainListActivity5.showSnackbar(trainListActivity5.findViewById(R.id.train_list_srl), this.this$2.this$1.this$0.getString(R.string.unknown_error), -2, true);
                return;
            }
            TrainListActivity trainListActivity6 = this.this$2.this$1.this$0;
            trainListActivity6.snackbar = trainListActivity6.showSnackbar(trainListActivity6.findViewById(R.id.train_list_srl), this.this$2.this$1.this$0.getString(R.string.no_network), -2, true);
        } catch (NullPointerException e) {
            // A NullPointerException anywhere above is swallowed, and then no snackbar appears.
            Common.ignoreException(e);
        }
    }
}
