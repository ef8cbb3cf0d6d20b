/*
 * Opens the train detail screen for several trains through the base class's openDetail and checks
 * the table of stops, the toolbar title and information texts, both refresh paths, a cancelled
 * train, an unknown train, tapping a stop and a past day. Most tests wait until the table has more
 * than its first row and lastChangeTime is set, then read rows through texts, which flattens a
 * row's text views in layout order. The last test sorts announcements directly with
 * AnnouncementComparator, without opening any screen.
 */
package com.elvitra.tagtavlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TrainDetailTest extends StandInTest {
    /**
     * Taken from the base class's controller by open, for tests that need the toolbar or the
     * started intents.
     */
    private TrainDetailActivity activity;

    @Before
    public void setUp() {
        // refresh on any network, so the minute's update also runs off Wi-Fi
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("auto_update", "ALWAYS").commit();
    }

    private TrainDetailFragment open(String train, String station, String history) {
        TrainDetailFragment f = openDetail(train, station, history);
        activity = (TrainDetailActivity) controller.get();
        return f;
    }

    private static TableLayout table(TrainDetailFragment f) {
        return (TableLayout) f.getView().findViewById(R.id.train_detail_table);
    }

    private static void waitForRows(final TrainDetailFragment f) throws Exception {
        // Child 0 is not a stop row, so more than one child means at least one stop; a positive
        // lastChangeTime shows the table has been filled.
        waitFor(() -> table(f).getChildCount() > 1 && f.lastChangeTime > 0);
    }

    /** The texts of a row: station, track, then the lines of the arrival and departure cells. */
    private static List<String> texts(View v) {
        // Walks depth first through view groups, so nested cells give their texts in layout order;
        // any view that is neither a TextView nor a group adds nothing.
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    @Test
    public void rowOpensDetailWithTitleInformationAndEveryStop() throws Exception {
        TrainDetailFragment f = open("421", "Cst", null);
        waitForRows(f);

        assertEquals("SJ Snabbtåg 421", activity.toolbar.getTitle().toString());
        TextView service = f.getView().findViewById(R.id.train_detail2);
        assertEquals(View.VISIBLE, service.getVisibility());
        assertTrue(service.getText().toString().contains("Bistro"));
        assertTrue(((TextView) f.getView().findViewById(R.id.train_detail4)).getText().toString().contains("Platsbokning"));

        // Cst, Sod, Hpbg, Sk, G: one row each, arrival and departure side by side
        TableLayout table = table(f);
        // Five stops plus the first row make six children.
        assertEquals(6, table.getChildCount());
        List<String> first = texts(table.getChildAt(1));
        // The first stop has track 12 and an empty arrival cell; its departure is a time such as
        // 12:34, optionally after a word and a space.
        assertEquals(Arrays.asList("Stockholm C", "12", ""), first.subList(0, 3));
        assertTrue(first.get(3).matches("(\\S+ )?\\d\\d:\\d\\d"));
        List<String> second = texts(table.getChildAt(2));
        // The second stop has track 3, followed by an arrival time.
        assertEquals("3", second.get(1));
        assertTrue(second.get(2).matches("(\\S+ )?\\d\\d:\\d\\d"));
        assertEquals("Göteborg C", texts(table.getChildAt(5)).get(0));
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.train_detail_scroll).getVisibility());
        // the stats menu opens the train's statistics at the station
        MenuItem stats = activity.toolbar.getMenu().findItem(R.id.action_stats);
        assertTrue(stats.isVisible());
        // The stats menu starts the stats screen with this train and station as extras.
        shadowOf(activity).clickMenuItem(R.id.action_stats);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(StatsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("421", started.getStringExtra("train"));
        assertEquals("Cst", started.getStringExtra("station_signature"));
    }

    @Test
    public void pullToRefreshAndTheMinuteUpdateReload() throws Exception {
        final TrainDetailFragment f = open("1051", "U", null);
        waitForRows(f);
        // changeId must be set once the first load has finished.
        assertNotNull(f.changeId);

        final int rows = table(f).getChildCount();
        final long first = f.lastRefreshTime;
        SwipeRefreshLayout srl = f.getView().findViewById(R.id.train_detail_srl);
        // Sleeping 5 ms makes the next refresh time in milliseconds strictly later than the first.
        Thread.sleep(5);
        pullToRefresh(srl);
        waitFor(() -> f.lastRefreshTime > first && !f.loadInProgress);
        // A reload keeps the same row count, so the table is rebuilt rather than added to.
        assertEquals(rows, table(f).getChildCount());

        final long second = f.lastRefreshTime;
        // the pull's table update restarts the minute timer; the clock then moves on a second at a time
        waitFor(() -> {
            // Each try moves the clock one second, until the minute timer's reload has run and
            // finished.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return f.lastRefreshTime > second && !f.loadInProgress;
        });
        assertEquals(rows, table(f).getChildCount());
    }

    @Test
    public void cancelledTrainShowsItsStopsStruckInRed() throws Exception {
        TrainDetailFragment f = open("535", "Cst", null);
        waitForRows(f);
        TableRow row = (TableRow) table(f).getChildAt(1);
        // Cell 3 of the first stop row is the departure cell; its first text view must be struck
        // through and coloured colorImportant.
        TextView departure = (TextView) ((ViewGroup) row.getChildAt(3)).getChildAt(0);
        assertTrue((departure.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(ContextCompat.getColor(context, R.color.colorImportant), departure.getCurrentTextColor());
    }

    @Test
    public void unknownTrainShowsTheInvalidTrainMessage() throws Exception {
        final TrainDetailFragment f = open("99999", "Cst", null);
        // The snackbar shows the invalid_train_id text, and the table keeps only its first row.
        waitFor(() -> f.snackbar != null && f.snackbar.isShown());
        TextView text = f.snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(context.getString(R.string.invalid_train_id), text.getText().toString());
        assertEquals(1, table(f).getChildCount());
    }

    @Test
    public void tappingAStopOpensThatStationsList() throws Exception {
        TrainDetailFragment f = open("421", "Cst", null);
        waitForRows(f);
        // Row 2 is the second stop, Sod. Tapping it stores that station and the custom_station
        // flag, starts the station list and finishes the detail.
        table(f).getChildAt(2).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrainListActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Sod", context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("station_signature", null));
        assertTrue(context.getSharedPreferences("start", Context.MODE_PRIVATE).getBoolean("custom_station", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void historyShowsOneStoredDay() throws Exception {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -3);
        // Three days before today, formatted with the US locale so the digits of the yyyy-MM-dd
        // string do not depend on the default locale.
        TrainDetailFragment f = open("421", "Cst", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime()));
        waitForRows(f);
        assertEquals(6, table(f).getChildCount());
        // a past day's stops all carry their actual times
        TableRow last = (TableRow) table(f).getChildAt(5);
        assertEquals("Göteborg C", ((TextView) last.getChildAt(0)).getText().toString());
        TextView arrival = (TextView) ((ViewGroup) last.getChildAt(2)).getChildAt(0);
        // On a past day the arrival is a word followed by a time, coloured colorDone.
        assertTrue(arrival.getText().toString().matches("\\S+ \\d\\d:\\d\\d"));
        assertEquals(ContextCompat.getColor(context, R.color.colorDone), arrival.getCurrentTextColor());
    }

    @Test
    public void equalTimesPutTheArrivalBeforeTheDeparture() {
        TVDTO.TrainAnnouncement dep = new TVDTO.TrainAnnouncement();
        dep.ActivityType = "Avgang";
        dep.AdvertisedTimeAtLocation = "2026-01-01T10:00:00.000+01:00";
        TVDTO.TrainAnnouncement arr = new TVDTO.TrainAnnouncement();
        arr.ActivityType = "Ankomst";
        arr.AdvertisedTimeAtLocation = dep.AdvertisedTimeAtLocation;
        TVDTO.TrainAnnouncement earlier = new TVDTO.TrainAnnouncement();
        earlier.ActivityType = "Avgang";
        earlier.AdvertisedTimeAtLocation = "2026-01-01T09:58:00.000+01:00";
        // The list starts as departure, arrival, earlier departure. Sorted, the 09:58 departure
        // comes first, and at the shared 10:00 time the arrival must come before the departure.
        List<TVDTO.TrainAnnouncement> list = new ArrayList<>(Arrays.asList(dep, arr, earlier));
        list.sort(new AnnouncementComparator(null, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")));
        assertEquals(Arrays.asList(earlier, arr, dep), list);
    }
}
