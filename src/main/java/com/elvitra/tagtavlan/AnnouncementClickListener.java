package com.elvitra.tagtavlan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

/**
 * Opens the tapped announcement's station. It either hands the station back to a calling activity,
 * restarts the station list on it, or shows it in place inside a list activity.
 */
class AnnouncementClickListener implements View.OnClickListener {

    final TrainDetailFragment$20$1$1 parent;
    final TVDTO.TrainAnnouncement announcement;

    AnnouncementClickListener(TrainDetailFragment$20$1$1 parent, TVDTO.TrainAnnouncement announcement) {
        this.parent = parent;
        this.announcement = announcement;
    }

    @Override
    public void onClick(View view) {
        try {
            // Without a network connection the tap does nothing.
            if (!Common.isNetworkConnected(parent.this$2.this$1.this$0.context)) {
                return;
            }

            if ((!parent.this$2.this$1.this$0.isTwoPane && parent.this$2.this$1.this$0.x() instanceof TrainDetailActivity) ||
                    parent.this$2.this$1.this$0.x() instanceof NotificationsActivity ||
                    parent.this$2.this$1.this$0.x() instanceof StatsActivity) {
                // When this activity was started for a result, the station signature goes back to
                // the caller instead of starting a new task.
                if (!parent.this$2.this$1.this$0.x().isTaskRoot() &&
                        parent.this$2.this$1.this$0.x().getCallingActivity() != null) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("station_signature", announcement.LocationSignature);
                    parent.this$2.this$1.this$0.x().setResult(Activity.RESULT_OK, resultIntent);
                    parent.this$2.this$1.this$0.x().finish();
                } else {
                    // Stores the chosen station and clears any filter before the list starts, so
                    // the list opens on this station.
                    SharedPreferences.Editor editor = parent.this$2.this$1.this$0.context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
                    String stationName = StationManager.getInstance().getStationName(parent.this$2.this$1.this$0.context, announcement.LocationSignature, parent.this$2.this$1.this$0.longStationNames);

                    editor.putString("station_signature", announcement.LocationSignature);
                    // Falls back to the signature when no station name is found.
                    editor.putString("station_name", stationName != null ? stationName : announcement.LocationSignature);
                    editor.putString("filter_signature", null);
                    editor.putString("filter_name", null);
                    // commit writes synchronously, so the values are saved before the activity
                    // below starts.
                    editor.commit();

                    parent.this$2.this$1.this$0.context.getSharedPreferences("start", Context.MODE_PRIVATE).edit().putBoolean("custom_station", true).commit();

                    Intent intent = new Intent(parent.this$2.this$1.this$0.context, TrainListActivity.class);
                    // CLEAR_TASK together with NEW_TASK replaces the whole task, leaving the new
                    // list as its only activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    parent.this$2.this$1.this$0.context.startActivity(intent);

                    ((TrainDetailActivity)parent.this$2.this$1.this$0.x()).setTransitionOnBack(true);
                    parent.this$2.this$1.this$0.x().onBackPressed();
                }
            } else if (parent.this$2.this$1.this$0.x() instanceof TrainListActivity) {
                ((TrainListActivity)parent.this$2.this$1.this$0.x()).showStation(announcement.LocationSignature);
            }
        } catch (Exception ex) {
            Common.ignoreException(ex);
        }
    }
}
