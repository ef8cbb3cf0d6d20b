/*
 * Applies the results of AnnouncementTableUpdater to the screen. It replaces every table row after
 * the first and applies the prepared visibilities and outside-Sweden text. It copies the chosen
 * stop's identity into the fragment and saves the notification settings, then starts MapDataLoader
 * on a new thread. It stores the change id, finishes the refresh and may schedule an ad load. It
 * records cancel, estimate and track changes in the "notifications_shown" preferences, then
 * restarts the 60-second auto-refresh timer unless the setting is "NEVER". Everything runs inside
 * one try block, so an exception silently skips all remaining steps.
 */
package com.elvitra.tagtavlan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TableLayout;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

class TableUpdateRunnable implements Runnable {
    TableUpdateRunnable(AnnouncementTableUpdater builder, List rows, int notificationAreaVisibility, int outsideSwedenVisibility, CharSequence outsideSwedenText, int spinnerVisibility, int settingsVisibility, int daysVisibility, boolean showShortsNote, boolean showShortsErsattNote, List announcements) {
        this.builder = builder;
        this.rows = rows;
        this.notificationAreaVisibility = notificationAreaVisibility;
        this.outsideSwedenVisibility = outsideSwedenVisibility;
        this.outsideSwedenText = outsideSwedenText;
        this.spinnerVisibility = spinnerVisibility;
        this.settingsVisibility = settingsVisibility;
        this.daysVisibility = daysVisibility;
        this.showShortsNote = showShortsNote;
        this.showShortsErsattNote = showShortsErsattNote;
        this.announcements = announcements;
    }

    @Override
    public void run() {
        try {
            // Remove every row after the first one
            boolean lastRow = false;
            // The count is read before each removal, and the loop ends only on a pass that begins
            // with exactly one child. For 4 children the passes see n = 4, 3, 2 and 1. The table
            // must therefore hold at least its first row.
            while (!lastRow) {
                int n = this.builder.table.getChildCount();
                View row = this.builder.table.getChildAt(1);
                this.builder.table.removeView(row);
                if (1 == n) {
                    lastRow = true;
                }
            }
            // The rows are added before
            // the attach check, so the table is rebuilt even if the fragment has since detached.
            for (View row : (List<View>) this.rows) {
                this.builder.table.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
            }
            // The rows are added before this check, so the table is rebuilt even after detach.
            if (!this.builder.parent.holder.fragment.isAdded()) {
                return;
            }
            this.builder.parent.holder.fragment.notificationArea.setVisibility(this.notificationAreaVisibility);
            this.builder.parent.holder.fragment.outsideSwedenText.setVisibility(this.outsideSwedenVisibility);
            this.builder.parent.holder.fragment.outsideSwedenText.setText(this.outsideSwedenText);
            this.builder.parent.holder.fragment.notificationSpinner.setVisibility(this.spinnerVisibility);
            this.builder.parent.holder.fragment.notificationSettingsView.setVisibility(this.settingsVisibility);
            this.builder.parent.holder.fragment.notificationDaysView.setVisibility(this.daysVisibility);
            // The spinner is reset to its first item without animation. It is
            // saved here only when trainPassed; otherwise it is saved below, so settings are
            // saved at most once per run.
            if (this.outsideSwedenVisibility == View.VISIBLE && this.builder.parent.holder.fragment.notificationSpinner.getSelectedItemPosition() > 0) {
                this.builder.parent.holder.fragment.notificationSpinner.setSelection(0, false);
                if (this.builder.parent.trainPassed) {
                    this.builder.parent.holder.fragment.saveNotificationSettings();
                }
            }
            if (!this.builder.parent.holder.fragment.isAdded()) {
                return;
            }
            if (this.showShortsNote) {
                this.builder.parent.holder.rootView.findViewById(R.id.explain_shorts).setVisibility(View.VISIBLE);
            }
            if (this.showShortsErsattNote) {
                this.builder.parent.holder.rootView.findViewById(R.id.explain_shorts_ersatt).setVisibility(View.VISIBLE);
            }
            // When the notification area is visible, these fields are copied so that the settings
            // saved next describe this stop. With no ToLocation the last announcement's signature
            // is used, which needs a non-empty announcement list.
            if (this.notificationAreaVisibility == View.VISIBLE) {
                this.builder.parent.holder.fragment.activityId = this.builder.announcement.ActivityId;
                this.builder.parent.holder.fragment.stationTime = this.builder.announcement.AdvertisedTimeAtLocation;
                if (this.builder.announcement.ToLocation != null && this.builder.announcement.ToLocation.length > 0) {
                    this.builder.parent.holder.fragment.destinationName = this.builder.announcement.ToLocation[0].LocationName;
                } else {
                    this.builder.parent.holder.fragment.destinationName = ((TVDTO.TrainAnnouncement) this.announcements.get(this.announcements.size() - 1)).LocationSignature;
                }
                this.builder.parent.holder.fragment.scheduledTimeText = this.builder.parent.resultHolder.scheduledDate;
            }
            if (!this.builder.parent.trainPassed) {
                this.builder.parent.holder.fragment.saveNotificationSettings();
            }
            if (!this.builder.parent.holder.fragment.isAdded()) {
                return;
            }
            // trainId is used normally and technicalTrainId in extraMode, but a
            // TechnicalTrainIdent on the announcement overrides both.
            String trainIdentity = !this.builder.parent.holder.fragment.extraMode ? this.builder.parent.holder.fragment.trainId : this.builder.parent.holder.fragment.technicalTrainId;
            if (this.builder.announcement.TechnicalTrainIdent != null) {
                trainIdentity = this.builder.announcement.TechnicalTrainIdent;
            }
            if (!this.builder.parent.holder.fragment.isAdded()) {
                return;
            }
            // The map loader starts before the activity null check below.
            new Thread(new MapDataLoader(this, trainIdentity)).start();
            if (this.builder.parent.holder.fragment.getActivity() == null) {
                return;
            }
            // Only the first result's INFO is read. A missing LASTCHANGEID keeps the previous
            // changeId.
            TVDTO.TVDTOInfo info = this.builder.parent.resultHolder.mainResponse.RESPONSE.RESULT[0].INFO;
            if (info != null && info.LASTCHANGEID != null) {
                this.builder.parent.holder.fragment.changeId = info.LASTCHANGEID;
            }
            // Passes true here; the error path passes false.
            this.builder.parent.holder.fragment.finishRefresh(this.builder.parent.holder.loadingView, true);
            // A negative value means unset, so only the first successful load records the time.
            if (this.builder.parent.holder.fragment.lastChangeTime < 0L) {
                this.builder.parent.holder.fragment.lastChangeTime = System.currentTimeMillis();
            }
            // Ads load at most once, because adsLoaded is set before posting. Loading needs
            // either an override that is set and false, or no override and ads not removed, and
            // the host must be a TrainDetailActivity.
            if (!this.builder.parent.holder.fragment.adsLoaded && (((Tagtavlan)this.builder.parent.holder.fragment.getActivity().getApplication()).isUserOverrideSet() && !((Tagtavlan)this.builder.parent.holder.fragment.getActivity().getApplication()).isUserOverride() || !((Tagtavlan)this.builder.parent.holder.fragment.getActivity().getApplication()).isUserOverrideSet() && !this.builder.parent.holder.fragment.adsRemoved) && this.builder.parent.holder.fragment.getActivity() instanceof TrainDetailActivity) {
                this.builder.parent.holder.fragment.adsLoaded = true;
                this.builder.parent.holder.fragment.adView = this.builder.parent.holder.rootView.findViewById(R.id.ad_view_detail);
                // The ad load is posted with a 150 ms delay on the ad view itself.
                this.builder.parent.holder.fragment.adView.postDelayed(new DetailAdLoadRunnable(this), 150);
            }
            boolean needSave = false;
            // Keys are ActivityId plus "_c" for the cancel time, "_d" for
            // "estimate\nmillis" and "_t" for "track\nmillis".
            SharedPreferences prefs = this.builder.parent.holder.fragment.context.getSharedPreferences("notifications_shown", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            Calendar now = new GregorianCalendar(Locale.GERMANY);
            // The first time a cancellation is seen, its time is recorded and any stored estimate
            // is dropped. When the train is no longer cancelled, the cancel key is removed.
            if (this.builder.announcement.Canceled && !prefs.contains(this.builder.announcement.ActivityId + "_c")) {
                editor.putLong(this.builder.announcement.ActivityId + "_c", now.getTimeInMillis());
                editor.remove(this.builder.announcement.ActivityId + "_d");
                needSave = true;
            } else if (!this.builder.announcement.Canceled && prefs.contains(this.builder.announcement.ActivityId + "_c")) {
                editor.remove(this.builder.announcement.ActivityId + "_c");
                needSave = true;
            }
            // The estimate is written only when the train is not cancelled and either an estimate
            // exists or hasNoEstimatedTime() is true. A missing, unflagged estimate only removes
            // the old key; a cancelled train leaves it untouched.
            if (this.builder.announcement.EstimatedTimeAtLocation == null && !this.builder.announcement.hasNoEstimatedTime() || this.builder.announcement.Canceled) {
                if (this.builder.announcement.EstimatedTimeAtLocation == null && !this.builder.announcement.hasNoEstimatedTime() && prefs.contains(this.builder.announcement.ActivityId + "_d")) {
                    editor.remove(this.builder.announcement.ActivityId + "_d");
                    needSave = true;
                }
            } else {
                // The value is the estimate, or "--:--", then a newline, then the current millis.
                editor.putString(this.builder.announcement.ActivityId + "_d", (this.builder.announcement.hasNoEstimatedTime() ? "--:--" : this.builder.announcement.EstimatedTimeAtLocation) + '\n' + now.getTimeInMillis());
                editor.remove(this.builder.announcement.ActivityId + "_c");
                needSave = true;
            }
            boolean trackChanged = false;
            if (this.builder.announcement.Deviation != null) {
                // The first deviation that equals either label, ignoring case, writes the track
                // and time. The key is rewritten on every run while that deviation remains, which
                // refreshes its timestamp.
                for (String deviation :this.builder.announcement.Deviation) {
                    if (!deviation.equalsIgnoreCase("Spårändrat") && !deviation.equalsIgnoreCase("Plattformsbyte")) continue;
                    editor.putString(this.builder.announcement.ActivityId + "_t", this.builder.announcement.TrackAtLocation + "\n" + now.getTimeInMillis());
                    trackChanged = true;
                    break;
                }
            }
            // The write is applied only if some key changed.
            if (trackChanged | needSave) {
                editor.apply();
            }
            if (this.builder.parent.holder.fragment.refreshTimer == null) {
                // The timer is created once and reused on later runs.
                this.builder.parent.holder.fragment.refreshTimer = new TimedHandlerUtil(new AutoRefreshRunnable(this), new Handler(Looper.getMainLooper()));
            }
            // The default is "WIFI". Only "NEVER" skips the restart; every other value restarts
            // the timer without any network check here.
            if (this.builder.parent.holder.fragment.prefs.getString("auto_update", "WIFI").equals("NEVER")) return;
            this.builder.parent.holder.fragment.refreshTimer.restart(60000L);
            return;
        }
        catch (Exception e) {
            Common.ignoreException(e);
            return;
        }
    }

    final List rows;
    final int notificationAreaVisibility;
    final int outsideSwedenVisibility;
    final CharSequence outsideSwedenText;
    final int spinnerVisibility;
    final int settingsVisibility;
    final int daysVisibility;
    final boolean showShortsNote;
    final boolean showShortsErsattNote;
    final List announcements;
    final AnnouncementTableUpdater builder;
}
