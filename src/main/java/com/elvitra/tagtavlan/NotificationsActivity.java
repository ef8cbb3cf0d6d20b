/*
 * Shows each saved notification setting as one list line and opens that train's detail screen when
 * a line is tapped. refreshNotifications rebuilds two index-aligned lists, the parsed settings and
 * their display labels, from the JSON strings in the notifications preferences, then updates the
 * adapter and the empty-state text. It runs in onCreate once the adapter exists and again on every
 * onResume, so changes made on other screens show up on return. openTrain turns a tapped setting
 * into intent extras for TrainDetailActivity.
 */
package com.elvitra.tagtavlan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lists the notification settings saved per train and station in the "notifications" file. A tap
 * opens that train's detail.
 */
public class NotificationsActivity extends BaseActivity {

    /**
     * Index-aligned with labels: list position i maps to subscriptions.get(i), so both lists must
     * be cleared and filled together.
     */
    private final List<NotificationSettings> subscriptions = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();
    /**
     * Built over labels itself, so changes to labels show only after notifyDataSetChanged.
     */
    private ArrayAdapter<String> adapter;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        Toolbar toolbar = findViewById(R.id.notifications_toolbar);
        // Set before setSupportActionBar, which otherwise puts the activity's label in its place.
        toolbar.setTitle(getString(R.string.title_activity_notifications));
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        emptyText = findViewById(R.id.notifications_empty);
        ListView list = findViewById(R.id.notifications_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes subscriptions directly, because each label is added right after
                // its setting.
                openTrain(subscriptions.get(position));
            }
        });
        refreshNotifications();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshNotifications();
    }

    /**
     * Reads the saved settings again, sorted by their key (train_station).
     */
    public void refreshNotifications() {
        SharedPreferences notificationPrefs = getSharedPreferences("notifications", Context.MODE_PRIVATE);
        JsonAdapter<NotificationSettings> jsonAdapter = new Moshi.Builder().build().adapter(NotificationSettings.class);
        subscriptions.clear();
        labels.clear();
        // The TreeMap copy orders entries by key string, so the list order stays the same between
        // refreshes. A non-String value makes the cast throw ClassCastException, which the catch
        // below turns into a skipped entry.
        for (Map.Entry<String, ?> entry : new TreeMap<>(notificationPrefs.getAll()).entrySet()) {
            try {
                // Malformed JSON makes fromJson throw; that entry is skipped the same way.
                NotificationSettings settings = jsonAdapter.fromJson((String) entry.getValue());
                // Entries without the marker are not settings.
                if (settings == null || settings.check == null) continue;
                // A null or empty trainName falls back to the train number, e.g. trainName "" with
                // train "123" gives the name "123".
                String name = settings.trainName != null && settings.trainName.length() > 0 ? settings.trainName : settings.train;
                subscriptions.add(settings);
                // Both label strings take the train name and the station name as format arguments;
                // only the surrounding text differs.
                labels.add(getString(settings.state == 2 ? R.string.notifications_item_recurring : R.string.notifications_item_once,
                        name, stationName(settings.at)));
            } catch (Exception e) {
                // One bad entry is dropped without stopping the loop over the rest.
                Common.ignoreException(e);
            }
        }
        adapter.notifyDataSetChanged();
        // Also shown when the file has entries but none of them parsed as a setting.
        emptyText.setVisibility(subscriptions.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void openTrain(NotificationSettings settings) {
        Intent intent = new Intent(this, TrainDetailActivity.class);
        intent.putExtra("item_train", settings.train);
        // The cast selects the putExtra(String, String) overload; a bare null literal would not
        // compile here, because several overloads match it.
        intent.putExtra("item_train_technical", (String) null);
        intent.putExtra("item_train_name", settings.trainName);
        // A recurring setting follows the train's next run; a once-only one keeps its own time.
        intent.putExtra("item_train_time", settings.state == 2 || settings.time == null ? "$now" : settings.time);
        // The scheduled time is sent only for once-only settings, in step with the time extra
        // above.
        intent.putExtra("item_train_time_sched", settings.state == 2 ? null : settings.timeSched);
        intent.putExtra("item_station", settings.at);
        intent.putExtra("item_station_name", stationName(settings.at));
        intent.putExtra("twopane", false);
        // Passes the same long-name preference that stationName uses for this list.
        intent.putExtra("long_station_names", PreferenceManager.getDefaultSharedPreferences(this).getBoolean("always_use_long_station_names", false));
        intent.putExtra("is_departures", true);
        intent.putExtra("is_past", false);
        intent.putExtra("extra_mode", false);
        intent.putExtra("advertised", true);
        intent.putExtra("force_station", false);
        startActivity(intent);
    }

    /**
     * The station's name once the station list is loaded (never loaded here, on the UI thread),
     * else its signature.
     */
    private String stationName(String signature) {
        // A null result from getName also falls back to the signature.
        String name = StationManager.instance().isLoaded() ? StationManager.instance().getName(this, signature,
                PreferenceManager.getDefaultSharedPreferences(this).getBoolean("always_use_long_station_names", false)) : null;
        return name != null ? name : signature;
    }
}
