/*
 * Handles a tap on a train announcement row by taking the user to that announcement's station,
 * reaching the hosting fragment and its activity through the parent.parent.holder.fragment chain.
 * When the host is a single-pane TrainDetailActivity, a NotificationsActivity or a StatsActivity,
 * it either hands the station signature back as an activity result or saves it in preferences and
 * restarts TrainListActivity. When the host is a TrainListActivity, that activity is asked to show
 * the station directly. Taps do nothing without a network connection, and any exception is
 * swallowed.
 */
package com.elvitra.tagtavlan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

class AnnouncementClickListener implements View.OnClickListener {

    final AnnouncementTableUpdater parent;
    final TVDTO.TrainAnnouncement announcement;

    AnnouncementClickListener(AnnouncementTableUpdater parent, TVDTO.TrainAnnouncement announcement) {
        this.parent = parent;
        this.announcement = announcement;
    }

    @Override
    public void onClick(View view) {
        try {
            // With no connection the tap does nothing, so no result is set and no preference is
            // written.
            if (!Common.isNetworkConnected(parent.parent.holder.fragment.context)) {
                return;
            }

            if ((!parent.parent.holder.fragment.isTwoPane && parent.parent.holder.fragment.getActivity() instanceof TrainDetailActivity) ||
                    parent.parent.holder.fragment.getActivity() instanceof NotificationsActivity ||
                    parent.parent.holder.fragment.getActivity() instanceof StatsActivity) {
                // An activity started for a result hands the signature back under
                // "station_signature" and closes. A task root, or an activity with no calling
                // activity, has nobody to return to, so it takes the preferences path instead.
                if (!parent.parent.holder.fragment.getActivity().isTaskRoot() &&
                        parent.parent.holder.fragment.getActivity().getCallingActivity() != null) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("station_signature", announcement.LocationSignature);
                    parent.parent.holder.fragment.getActivity().setResult(Activity.RESULT_OK, resultIntent);
                    parent.parent.holder.fragment.getActivity().finish();
                } else {
                    SharedPreferences.Editor editor = parent.parent.holder.fragment.context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
                    String stationName = StationManager.instance().getName(parent.parent.holder.fragment.context, announcement.LocationSignature, parent.parent.holder.fragment.longStationNames);

                    editor.putString("station_signature", announcement.LocationSignature);
                    // Falls back to the raw signature when StationManager returns no name, so
                    // station_name is never written as null.
                    editor.putString("station_name", stationName != null ? stationName : announcement.LocationSignature);
                    // Both filter keys are cleared, so the chosen station opens with no earlier
                    // filter.
                    editor.putString("filter_signature", null);
                    editor.putString("filter_name", null);
                    // commit writes synchronously, so the values are stored before
                    // TrainListActivity is started below.
                    editor.commit();

                    parent.parent.holder.fragment.context.getSharedPreferences("start", Context.MODE_PRIVATE).edit().putBoolean("custom_station", true).commit();

                    Intent intent = new Intent(parent.parent.holder.fragment.context, TrainListActivity.class);
                    // These flags replace the whole task with a fresh TrainListActivity, and
                    // FLAG_ACTIVITY_TASK_ON_HOME makes back from it return to the home screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    parent.parent.holder.fragment.context.startActivity(intent);

                    ((TrainDetailActivity)parent.parent.holder.fragment.getActivity()).setTransitionOnBack(true);
                    parent.parent.holder.fragment.getActivity().onBackPressed();
                }
            } else if (parent.parent.holder.fragment.getActivity() instanceof TrainListActivity) {
                ((TrainListActivity)parent.parent.holder.fragment.getActivity()).showStation(announcement.LocationSignature);
            }
        } catch (Exception ex) {
            Common.ignoreException(ex);
        }
    }
}
