/*
 * Checks the train detail screen's route map and its per-stop notification setting, plus the list
 * of saved notifications, under Robolectric. The map tests take a train from the test server's
 * data and open its detail with the base class's openDetail. They wait until the fragment's map
 * exists and its views are visible, then read markers, polylines, the map type and stored
 * preferences. The notification tests work the settings spinner and checkbox, then read back the
 * JSON stored in the notifications preferences with Moshi, along with the subscribed messaging
 * topics. The prefs, notifications and default preference files are the shared state the screens
 * and these checks meet in.
 */
package com.elvitra.tagtavlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.moshi.Moshi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class TrainDetailMapNotificationTest extends StandInTest {
    /** A train under way now if the data set has one (its next stop as the station), else 1051 at Uppsala. */
    private JsonNode pickTrain() throws Exception {
        // Takes the first train of the English map listing when it has any; otherwise falls back
        // to the detail JSON of train 1051.
        JsonNode trains = new ObjectMapper().readTree(new URL(server.url() + "/map.json?lang=en")).get("trains");
        if (trains.size() > 0) return trains.get(0);
        return new ObjectMapper().readTree(new URL(server.url() + "/train.json?id=1051"));
    }

    private static int markersWithIcon(GoogleMap map, int drawable) {
        // Counts markers drawn with the given drawable resource; markers without an icon are
        // skipped.
        int n = 0;
        for (Marker m : map.getMarkers())
            if (m.getIcon() != null && m.getIcon().getResourceId() == drawable) n++;
        return n;
    }

    @Test
    public void routeMapShowsStationsPassedPartAndTrainPosition() throws Exception {
        JsonNode train = pickTrain();
        // A positive latitude marks a train with a known position; any other value means no train
        // marker is expected.
        final boolean underWay = train.get("lat").asDouble() > 0;
        final TrainDetailFragment f = openDetail(train.get("id").asText(), train.get("next").asText(), null);
        waitFor(() -> f.googleMap != null && f.mapViews.getVisibility() == View.VISIBLE);

        GoogleMap map = f.googleMap;
        int stations = f.trainDetails.Stations.length;
        assertTrue(stations >= 2);
        // Each station gets one marker with either the plain or the visited icon, so the two
        // counts add up to the number of stations.
        assertEquals(stations, markersWithIcon(map, R.drawable.marker_station) + markersWithIcon(map, R.drawable.marker_station_visited));
        // passed part solid, the rest dashed
        assertEquals(2, map.getPolylines().size());
        // The first polyline, the passed part, has no dash pattern; the second, the coming part,
        // has one.
        Polyline passed = map.getPolylines().get(0), coming = map.getPolylines().get(1);
        assertTrue(passed.getPattern() == null || passed.getPattern().isEmpty());
        assertFalse(coming.getPattern().isEmpty());
        assertEquals(underWay ? 1 : 0, markersWithIcon(map, R.drawable.marker_train));
        // A train under way has passed at least one station, and its marker lies within 0.05
        // degrees of the position given in the map data.
        if (underWay) {
            assertTrue(markersWithIcon(map, R.drawable.marker_station_visited) > 0);
            Marker trainMarker = null;
            for (Marker m : map.getMarkers())
                if (m.getIcon().getResourceId() == R.drawable.marker_train) trainMarker = m;
            assertEquals(train.get("lat").asDouble(), trainMarker.getPosition().latitude, 0.05);
            assertEquals(train.get("lng").asDouble(), trainMarker.getPosition().longitude, 0.05);
            TextView updated = f.getView().findViewById(R.id.map_updated);
            assertEquals(View.VISIBLE, updated.getVisibility());
            assertTrue(updated.getText().toString().startsWith("GPS updated"));
        }
        assertEquals(View.VISIBLE, f.mapControls.getVisibility());
        assertEquals(View.GONE, f.mapLoadingView.getVisibility());
    }

    @Test
    public void mapTypeAndFollowTrainAreStored() throws Exception {
        // With automatic refresh off, following the train explains itself once.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("auto_update", "NEVER").commit();
        JsonNode train = pickTrain();
        final TrainDetailFragment f = openDetail(train.get("id").asText(), train.get("next").asText(), null);
        waitFor(() -> f.googleMap != null && f.mapViews.getVisibility() == View.VISIBLE);
        View root = f.getView();

        // Satellite is stored as HYBRID and shown as MAP_TYPE_HYBRID, road as ROAD and
        // MAP_TYPE_NORMAL, both under detail_map_type in the default preferences.
        root.findViewById(R.id.map_set_satellite).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, f.googleMap.getMapType());
        assertEquals("HYBRID", PreferenceManager.getDefaultSharedPreferences(context).getString("detail_map_type", null));
        root.findViewById(R.id.map_set_road).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, f.googleMap.getMapType());
        assertEquals("ROAD", PreferenceManager.getDefaultSharedPreferences(context).getString("detail_map_type", null));

        ((CheckBox) root.findViewById(R.id.map_follow_train)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("map_follow_train", false));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("seen_map_follow_train_info", false));
        assertEquals(View.GONE, root.findViewById(R.id.map_follow_train_info).getVisibility());

        // the next refresh (pull or minute) moves the camera to the train, or to its next stop
        final Marker before = f.googleMap.getMarkers().get(0);
        f.refreshTrainData(root, true, true, false);
        waitFor(() -> {
            if (f.googleMap.getMarkers().contains(before)) return false;
            Marker target = null;
            // Picks the train marker if there is one, else the first marker. With no train marker,
            // the camera must rest on some marker; otherwise it must rest exactly on the train.
            for (Marker m : f.googleMap.getMarkers())
                if (target == null || m.getIcon().getResourceId() == R.drawable.marker_train) target = m;
            return target != null && (markersWithIcon(f.googleMap, R.drawable.marker_train) == 0 ? isMarkerAt(f.googleMap)
                    : f.googleMap.getCameraPosition().target.equals(target.getPosition()));
        });
    }

    private static boolean isMarkerAt(GoogleMap map) {
        // Compares positions with exact LatLng equality, with no tolerance.
        for (Marker m : map.getMarkers())
            if (m.getPosition().equals(map.getCameraPosition().target)) return true;
        return false;
    }

    @Test
    public void onceWithDelaysIsStoredAndSubscribedAndOffRemovesBoth() throws Exception {
        // 9901 runs once a day from Stockholm C: "$now" finds its next departure there.
        final String id = "9901", station = "Cst";
        final TrainDetailFragment f = openDetail(id, station, null);
        // The spinner and the notification area must both be visible before the spinner can be
        // worked.
        waitFor(() -> f.getView().findViewById(R.id.notification_spinner).getVisibility() == View.VISIBLE
                && f.getView().findViewById(R.id.notification_area).getVisibility() == View.VISIBLE);
        View root = f.getView();
        Spinner spinner = root.findViewById(R.id.notification_spinner);

        // State 1 is the once entry, and it must be offered at a position after the first.
        int once = positionOfState(spinner, 1);
        assertTrue("the once entry is offered for a coming stop", once > 0);
        spinner.setSelection(once);
        shadowOf(Looper.getMainLooper()).idle();
        // Once shows the settings but hides the row of days.
        assertEquals(View.VISIBLE, root.findViewById(R.id.notification_settings).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.notification_days).getVisibility());
        ((CheckBox) root.findViewById(R.id.notification_delays)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();

        // The setting is stored under train and station joined by an underscore, 9901_Cst here,
        // and the messaging topic is that key with its Swedish letters replaced.
        String key = id + "_" + station;
        String json = context.getSharedPreferences("notifications", Context.MODE_PRIVATE).getString(key, null);
        assertNotNull(json);
        NotificationSettings saved = new Moshi.Builder().build().adapter(NotificationSettings.class).fromJson(json);
        assertEquals(1, saved.state);
        assertTrue(saved.enabled && saved.delays);
        assertEquals(id, saved.train);
        assertEquals(station, saved.at);
        assertNotNull(saved.activityId);
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains(Common.replaceSwedishLetters(key)));

        // A load failing as "invalid train id" before the stop has passed withdraws the once entry
        // but must not leave the setting saved as recurring.
        new ErrorUiRunnable(new TrainDetailLoader(f, false, null, null, null, null, null, null, null, null, null,
                root, false, (android.widget.ProgressBar) root.findViewById(R.id.train_detail_loading), true),
                new Exception(f.getString(R.string.invalid_train_id))).run();
        shadowOf(Looper.getMainLooper()).idle();
        saved = new Moshi.Builder().build().adapter(NotificationSettings.class).fromJson(
                context.getSharedPreferences("notifications", Context.MODE_PRIVATE).getString(key, null));
        assertEquals(1, saved.state);

        // State 0 turns the notification off: the stored entry and the topic subscription both go,
        // and the settings are hidden.
        spinner.setSelection(positionOfState(spinner, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(context.getSharedPreferences("notifications", Context.MODE_PRIVATE).getString(key, null));
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains(Common.replaceSwedishLetters(key)));
        assertEquals(View.GONE, root.findViewById(R.id.notification_settings).getVisibility());
    }

    @Test
    public void notificationsListShowsSavedSettingsAndOpensTheTrain() throws Exception {
        // A recurring setting, state 2, for Mondays with delays. The "other" entry is not settings
        // JSON and must not show up in the list.
        NotificationSettings settings = new NotificationSettings();
        settings.check = "check";
        settings.enabled = true;
        settings.state = 2;
        settings.train = "421";
        settings.trainName = "SJ Snabbtåg 421";
        settings.at = "Cst";
        settings.delays = true;
        settings.monday = true;
        context.getSharedPreferences("notifications", Context.MODE_PRIVATE).edit()
                .putString("421_Cst", new Moshi.Builder().build().adapter(NotificationSettings.class).toJson(settings))
                .putString("other", "not a setting").commit();

        ActivityController<NotificationsActivity> c = Robolectric.buildActivity(NotificationsActivity.class).setup();
        controller = c;
        NotificationsActivity activity = c.get();
        ListView list = activity.findViewById(R.id.notifications_list);
        // populateItems makes the ListView build its rows, so the item click below has a view to
        // act on.
        shadowOf(list).populateItems();
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().contains("SJ Snabbtåg 421"));
        assertEquals(View.GONE, activity.findViewById(R.id.notifications_empty).getVisibility());

        shadowOf(list).performItemClick(0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrainDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("421", started.getStringExtra("item_train"));
        assertEquals("Cst", started.getStringExtra("item_station"));
        // recurring: the next run, not a stored day
        assertEquals("$now", started.getStringExtra("item_train_time"));
        assertTrue(started.hasExtra("item_train_name"));

        // After the entry is removed, refreshNotifications rebuilds the list from preferences,
        // which leaves it empty with the empty view shown.
        context.getSharedPreferences("notifications", Context.MODE_PRIVATE).edit().remove("421_Cst").commit();
        activity.refreshNotifications();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notifications_empty).getVisibility());
    }
}
