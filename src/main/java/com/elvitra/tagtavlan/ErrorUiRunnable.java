/*
 * Reports a failed detail load. When the notification area is visible, it ends the refresh; for an
 * invalid-train or null-cAT message it may also reset the notification choice, depending on how
 * long ago the station time was. It then re-enables pull-to-refresh. Unless that step or the
 * holder's silent flag suppresses it, it shows a snackbar chosen from the error message. Finally
 * it hides the loading views.
 */
package com.elvitra.tagtavlan;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

class ErrorUiRunnable implements Runnable {
    ErrorUiRunnable(TrainDetailLoader holder, Exception exception) {
        this.holder = holder;
        this.error = exception;
    }

    @Override
    public void run() {
        // Without an activity, nothing is touched, not even the refresh state, because getString
        // and the views need an attached host.
        if (this.holder.fragment.getActivity() == null) {
            return;
        }
        // The snackbar is allowed by default; only the notification branch below can turn it off.
        boolean okToShowSnackbar = true;
        if (this.holder.fragment.notificationArea.getVisibility() == View.VISIBLE) {
            // finishRefresh is called here only when the notification area is visible, and it is
            // passed false.
            this.holder.fragment.finishRefresh(this.holder.loadingView, false);
            try {
                // The first message is compared case-insensitively with the localized string; the
                // second must match exactly.
                if (this.error.getMessage() != null && (this.error.getMessage().equalsIgnoreCase(this.holder.fragment.getString(R.string.invalid_train_id)) || this.error.getMessage().equals("ERROR: cAT is null"))) {
                    okToShowSnackbar = false;
                    // The state is read before removeStaleSpinnerItem, which may change the
                    // selection. A failed cast is caught below, and the snackbar then stays
                    // suppressed.
                    int selectedState = ((TaggedString)this.holder.fragment.notificationSpinner.getSelectedItem()).state;
                    this.holder.fragment.removeStaleSpinnerItem();
                    // A reset is considered only when a station time is known and the selected
                    // item has state 1.
                    if (this.holder.fragment.stationTime != null && selectedState == 1) {
                        // The pattern has no zone, so the time is read in the device's default
                        // zone. A ParseException is caught below and leaves the snackbar
                        // suppressed.
                        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        Calendar cal = new GregorianCalendar(Locale.GERMANY);
                        Date stationDateTime = sdf.parse(this.holder.fragment.stationTime);
                        cal.setTime(stationDateTime);
                        // 600000 ms is ten minutes. For example, a station time of 12:00 checked
                        // at 12:11 resets the spinner to its first item, hides both notification
                        // views, saves the settings and allows the snackbar. Checked at 12:05, the
                        // error stays silent.
                        if (stationDateTime.getTime() < System.currentTimeMillis() - 600000) {
                            this.holder.fragment.notificationSpinner.setSelection(0, false);
                            this.holder.fragment.nonNotificationText.setVisibility(View.GONE);
                            this.holder.fragment.notificationArea.setVisibility(View.GONE);
                            this.holder.fragment.saveNotificationSettings();
                            okToShowSnackbar = true;
                        } else {
                            okToShowSnackbar = false;
                        }
                    } else {
                        okToShowSnackbar = false;
                    }
                } else {
                    // Any other error only hides the non-notification text and keeps the snackbar.
                    this.holder.fragment.nonNotificationText.setVisibility(View.GONE);
                }
            }
            catch (Exception e) {
                Common.ignoreException(e);
            }
        }
        // Refresh is re-enabled so the user can pull to retry.
        if (!this.holder.fragment.refreshLayout.isEnabled()) {
            this.holder.fragment.refreshLayout.setEnabled(true);
        }
        if (okToShowSnackbar && !this.holder.silent) {
            // Checks run in order. No network wins over any message, and a null message maps to
            // unknown error before any string test. Timeout text is compared in lowercase with
            // Locale.US. Unmatched messages are shown verbatim. The duration is LENGTH_LONG in
            // two-pane layout and LENGTH_INDEFINITE otherwise.
            if (!Common.isNetworkConnected(this.holder.fragment.context)) {
                this.holder.fragment.snackbar = Common.showSnackbar(this.holder.fragment.refreshLayout, this.holder.fragment.adView, this.holder.fragment.getString(R.string.no_network), this.holder.fragment.isTwoPane ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_INDEFINITE, true);
            } else if (this.error.getMessage() == null) {
                this.holder.fragment.snackbar = Common.showSnackbar(this.holder.fragment.refreshLayout, this.holder.fragment.adView, this.holder.fragment.getString(R.string.unknown_error), this.holder.fragment.isTwoPane ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_INDEFINITE, true);
            } else if (this.error.getMessage().toLowerCase(Locale.US).contains("timeout") || this.error.getMessage().toLowerCase(Locale.US).contains("timed out")) {
                this.holder.fragment.snackbar = Common.showSnackbar(this.holder.fragment.refreshLayout, this.holder.fragment.adView, this.holder.fragment.getString(R.string.timeout), this.holder.fragment.isTwoPane ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_INDEFINITE, true);
            } else if (this.error.getMessage().contains("to resolve")) {
                this.holder.fragment.snackbar = Common.showSnackbar(this.holder.fragment.refreshLayout, this.holder.fragment.adView, this.holder.fragment.getString(R.string.connection_error), this.holder.fragment.isTwoPane ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_INDEFINITE, true);
            } else if (this.error.getMessage().equals("No/invalid response.")) {
                this.holder.fragment.snackbar = Common.showSnackbar(this.holder.fragment.refreshLayout, this.holder.fragment.adView, this.holder.fragment.getString(R.string.no_response), this.holder.fragment.isTwoPane ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_INDEFINITE, true);
            } else {
                this.holder.fragment.snackbar = Common.showSnackbar(this.holder.fragment.refreshLayout, this.holder.fragment.adView, this.error.getMessage(), this.holder.fragment.isTwoPane ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_INDEFINITE, true);
            }
        }
        // This cleanup runs on every path after the activity check, including silent and
        // suppressed ones.
        this.holder.fragment.fadeOutView(this.holder.loadingView);
        this.holder.fragment.mapLoadingView.setVisibility(View.GONE);
        this.holder.fragment.refreshLayout.setRefreshing(false);
    }

    final TrainDetailLoader holder;
    final Exception error;
}
