/*
 * Drives TrainListActivity through Robolectric against the local server of the base test class.
 * Each test starts the activity, confirms the consent dialog and waits for the first load. It then
 * works the drawer, pull-to-refresh, the once-a-minute update, paging, deep links, settings
 * changes, favourites or failure messages. The helpers must run in the order consented, then
 * waitForList, because rows exist only after consent. Assertions read the adapter, the loading and
 * endReached flags and requestTime directly, and they check row text through texts, which flattens
 * visible TextViews into one string.
 */
package com.elvitra.tagtavlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The main list through the activity as the launcher starts it, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class TrainListActivityTest extends StandInTest {
    /** Starts the list and answers the consent question with OK, as a user would. */
    private TrainListActivity start(Intent intent) throws InterruptedException {
        // consented returns as soon as OK is clicked, while the first load may still be running,
        // so the adapter is read only after waitForList.
        TrainListActivity activity = consented(intent);
        waitForList(activity);
        return activity;
    }

    /** Starts the list and answers the consent question with OK; the first load may still run. */
    private TrainListActivity consented(Intent intent) throws InterruptedException {
        // Only the target class is set, and the caller's action and data stay on the intent, so a
        // VIEW intent with a URI reaches the activity unchanged.
        intent.setClass(context, TrainListActivity.class);
        // setup runs create, start and resume. The controller is kept in the inherited field so
        // that tests can later pause, stop, restart and resume this same activity.
        controller = Robolectric.buildActivity(TrainListActivity.class, intent).setup();
        TrainListActivity activity = (TrainListActivity) controller.get();
        // The consent dialog is shown after setup returns, so the code polls until it exists and
        // is showing before clicking its positive button.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return activity;
    }

    private static void waitForList(TrainListActivity activity) throws InterruptedException {
        // A load counts as finished only when the loading flag is cleared and the progress view is
        // no longer visible. The following idle then runs any work already posted to the main
        // thread, such as binding rows.
        waitFor(() -> !activity.loading[0] && activity.findViewById(R.id.train_list_loading).getVisibility() != View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView list(TrainListActivity activity) {
        return activity.findViewById(R.id.train_list);
    }

    /**
     * Walks from the top until the train ident matches. There is no bound, so the train must be
     * present in the list.
     */
    private static int positionOf(TrainListActivity activity, String train) {
        int position = 0;
        while (!activity.adapters[0].getItem(position).trainIdent.equals(train)) position++;
        return position;
    }

    /**
     * A depth-first walk that appends the text of each visible TextView followed by '|'. For
     * example, a row showing a time and a track gives a string like "10:05|Track: 3|", which
     * contains checks can search.
     */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((TextView) view).getText()).append('|');
        }
        // The visibility of a ViewGroup is not checked, so a visible TextView inside a hidden
        // group still counts.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    @Test
    public void firstStartAsksConsentThenShowsTheStoredStationsDepartures() throws Exception {
        // The activity is built without the consented helper so that the dialog can be inspected
        // before it is answered.
        TrainListActivity activity = Robolectric.buildActivity(TrainListActivity.class,
                new Intent(Intent.ACTION_MAIN).setClass(context, TrainListActivity.class)).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(context.getString(R.string.cookie_title)));
        // The agreed flag in "prefs_c" must be false before the click and true after it, which
        // shows that the click is what stores it.
        assertFalse(context.getSharedPreferences("prefs_c", 0).getBoolean("agreed", false));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The idle runs the click's work before the preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(context.getSharedPreferences("prefs_c", 0).getBoolean("agreed", false));
        waitForList(activity);

        // A first start shows departures for Stockholm C, and its rows carry location signature
        // "Cst".
        assertEquals("Stockholm C", activity.toolbar.getTitle().toString());
        assertEquals(context.getString(R.string.action_departures), activity.toolbar.getSubtitle().toString());
        RecyclerView list = list(activity);
        assertTrue(list.getAdapter().getItemCount() > 0);
        String row = texts(list.getChildAt(0));
        // The (?s) flag lets '.' match line breaks, so an HH:MM time is found anywhere in the
        // row's flattened text.
        assertTrue(row, row.matches("(?s).*\\d\\d:\\d\\d.*"));
        assertTrue(row, row.contains(context.getString(R.string.track) + ": "));
        TrainItem first = activity.adapters[0].getItem(0);
        assertTrue(first.departure);
        assertEquals("Cst", first.locationSignature);
    }

    @Test
    public void drawerSwitchesListsAndPullToRefreshReloads() throws Exception {
        TrainListActivity activity = start(new Intent(Intent.ACTION_MAIN));
        NavigationView navigation = activity.findViewById(R.id.nav_view);

        // Choosing arrivals is persisted as is_departures=false in "prefs", and the first row is
        // then an arrival.
        navigation.getMenu().performIdentifierAction(R.id.nav_arrivals, 0);
        waitForList(activity);
        assertEquals(context.getString(R.string.action_arrivals), activity.toolbar.getSubtitle().toString());
        assertFalse(activity.adapters[0].getItem(0).departure);
        assertFalse(context.getSharedPreferences("prefs", 0).getBoolean("is_departures", true));

        // In the past-departures list, every loaded row is both a departure and in the past.
        navigation.getMenu().performIdentifierAction(R.id.nav_departures_past, 0);
        waitForList(activity);
        assertEquals(context.getString(R.string.action_departures_past), activity.toolbar.getSubtitle().toString());
        TrainItem past = activity.adapters[0].getItem(0);
        assertTrue(past.departure && past.past);
        if (activity.adapters[0].getItemCount() > 1) {
            // Past lists run backwards
            assertTrue(past.advertisedTime.compareTo(activity.adapters[0].getItem(1).advertisedTime) >= 0);
        }

        SwipeRefreshLayout refresh = activity.findViewById(R.id.train_list_srl);
        // A larger requestTime after the pull shows that another request was made, not just that
        // the spinner stopped.
        double before = activity.requestTime;
        pullToRefresh(refresh);
        waitFor(() -> !refresh.isRefreshing());
        assertTrue(activity.requestTime > before);
        assertTrue(activity.adapters[0].getItemCount() > 0);
    }

    @Test
    public void theMinutesUpdateReloadsAndTheEndOfTheListLoadsTheNextPage() throws Exception {
        // auto_update is set to ALWAYS and committed before start. Advancing the main looper's
        // clock by 61 seconds, just past a minute, must then trigger a reload.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("auto_update", "ALWAYS").commit();
        TrainListActivity activity = start(new Intent(Intent.ACTION_MAIN));
        double before = activity.requestTime;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(activity.requestTime > before);
        waitForList(activity);
        assertTrue(activity.adapters[0].getItemCount() > 0);

        RecyclerView list = list(activity);
        int count = activity.adapters[0].getItemCount();
        // The first page holds 150 rows; the data set has more
        assertFalse(activity.endReached[0]);
        // Scrolling to the last row asks for the next page. The wait ends only when the count has
        // grown and loading has cleared.
        list.scrollToPosition(count - 1);
        waitFor(() -> activity.adapters[0].getItemCount() > count && !activity.loading[0]);
        // The first row of the new page must not be earlier than the last row of the old page, so
        // the pages join in time order.
        assertTrue(activity.adapters[0].getItem(count).advertisedTime.compareTo(activity.adapters[0].getItem(count - 1).advertisedTime) >= 0);
    }

    @Test
    public void theMinutesUpdateShowsANewEstimateInItsRow() throws Exception {
        // Tomorrow, so that no row is older than this machine's clock; 426's delay is known from 10:33
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("auto_update", "ALWAYS").commit();
        // Hallsberg, signature "Hpbg", is stored as the current station before start, so the first
        // load targets it.
        context.getSharedPreferences("prefs", 0).edit().putString("station_signature", "Hpbg").putString("station_name", "Hallsberg").commit();
        // At 10:20 the server has no estimate for train 426, so its estimatedTime is null. Moving
        // the server clock to 10:40 passes 10:33, and the next minute update must bring one.
        serverClockAt(1, 10, 20);
        TrainListActivity activity = start(new Intent(Intent.ACTION_MAIN));
        assertNull(activity.adapters[0].getItem(positionOf(activity, "426")).estimatedTime);

        serverClockAt(1, 10, 40);
        double before = activity.requestTime;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // Both conditions are needed: a newer requestTime shows that the update started, and a
        // cleared loading flag shows that it finished.
        waitFor(() -> activity.requestTime > before && !activity.loading[0]);
        shadowOf(Looper.getMainLooper()).idle();
        int position = positionOf(activity, "426");
        TrainItem item = activity.adapters[0].getItem(position);
        assertNotNull(item.estimatedTime);
        // The row is read from its bound view holder, so the check covers the text on screen,
        // formatted the way Common.formatDisplayTime formats it.
        String row = texts(list(activity).findViewHolderForAdapterPosition(position).itemView);
        assertTrue(row, row.contains(Common.formatDisplayTime(context.getResources(), item.estimatedTime)));
    }

    @Test
    public void aRowTapOpensTheTrainAndTheDrawerOpensTheOtherScreens() throws Exception {
        TrainListActivity activity = start(new Intent(Intent.ACTION_MAIN));
        RecyclerView list = list(activity);
        TrainItem item = activity.adapters[0].getItem(0);
        // After a fresh load the first child view is adapter item 0, so the started intent must
        // carry that item's ident and time.
        list.getChildAt(0).performClick();
        // Robolectric records started activities instead of launching them, so the intent's extras
        // can be checked directly.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrainDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(item.trainIdent, detail.getStringExtra("item_train"));
        assertEquals(item.advertisedTime, detail.getStringExtra("item_train_time"));
        assertEquals("Cst", detail.getStringExtra("item_station"));
        assertTrue(detail.getBooleanExtra("is_departures", false));

        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // The map screen gets the current station's signature and a start position.
        navigation.getMenu().performIdentifierAction(R.id.nav_map, 0);
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("Cst", map.getStringExtra("station_signature"));
        assertNotNull(map.getParcelableExtra("start_position"));
        navigation.getMenu().performIdentifierAction(R.id.nav_information, 0);
        assertEquals(InformationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        navigation.getMenu().performIdentifierAction(R.id.nav_about, 0);
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDeepLinkOpensItsStation() throws Exception {
        // The URI path selects arrivals for Uppsala. The activity resolves the name to signature
        // "U" and stores it as the current station.
        TrainListActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://railboard.example/ankomster/nu/Uppsala")));
        assertEquals("U", activity.stationSignature);
        assertFalse(activity.isDepartures);
        assertEquals(context.getString(R.string.action_arrivals), activity.toolbar.getSubtitle().toString());
        assertEquals("U", context.getSharedPreferences("prefs", 0).getString("station_signature", null));
    }

    @Test
    public void comingBackFromSettingsShowsWhatItChanged() throws Exception {
        // Stores one favourite before start, so the drawer shows it and erasing it later has a
        // visible effect.
        context.getSharedPreferences("prefs", 0).edit().putString("favourites", "[{\"signature\":\"U\",\"name\":\"Uppsala C\"}]").commit();
        TrainListActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // Stopping the list as if the user left it lets the settings screen run while the list
        // sits in the background.
        controller.pause().stop();
        SettingsFragment settings = (SettingsFragment) Robolectric.setupActivity(SettingsActivity.class)
                .getSupportFragmentManager().findFragmentById(R.id.settings_container);
        settings.findPreference("erase_favourites").performClick();
        // Erasing asks twice. Each pass idles so the next dialog is shown, then confirms it with
        // OK.
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // After restart the controller still holds the same instance, so the erase reaches the
        // drawer without a recreate. The drawer then shows one item, the no_favourites
        // placeholder.
        controller.restart().resume();
        assertSame(activity, controller.get());
        Menu favourites = ((NavigationView) activity.findViewById(R.id.favs_drawer)).getMenu();
        assertEquals(1, favourites.size());
        assertEquals(context.getString(R.string.no_favourites), favourites.getItem(0).getTitle().toString());

        controller.pause().stop();
        ListPreference size = settings.findPreference("font_size");
        // Calls the change listener first, as a user's pick would, and stores the value only if
        // the listener accepts it.
        if (size.callChangeListener("S_140")) size.setValue("S_140");
        shadowOf(Looper.getMainLooper()).idle();
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        TrainListActivity recreated = (TrainListActivity) controller.get();
        // The font size change recreates the activity. The controller now holds a new instance
        // whose configuration fontScale is 1.4, and that instance must load its own list.
        assertNotSame(activity, recreated);
        assertEquals(1.4f, recreated.getResources().getConfiguration().fontScale, 0.001f);
        waitForList(recreated);
        assertTrue(recreated.adapters[0].getItemCount() > 0);
    }

    @Test
    public void aFavouriteFromTheDrawerOpensItsStationAndFilter() throws Exception {
        // This favourite pairs station "U" with filter "Arnc". The drawer must show both names and
        // open that pair when tapped.
        context.getSharedPreferences("prefs", 0).edit().putString("favourites",
                "[{\"signature\":\"U\",\"name\":\"Uppsala C\",\"filterSignature\":\"Arnc\",\"filterName\":\"Arlanda C\",\"trainsInclude\":true,\"productsInclude\":true,\"operatorsInclude\":true}]").commit();
        TrainListActivity activity = start(new Intent(Intent.ACTION_MAIN));
        NavigationView favourites = activity.findViewById(R.id.favs_drawer);
        // The first favourite gets menu id 100, and its title joins the station name and the
        // filter name with an arrow.
        assertEquals("Uppsala C \u2192 Arlanda C", favourites.getMenu().findItem(100).getTitle().toString());
        favourites.getMenu().performIdentifierAction(100, 0);
        // shownSignature changes only once the favourite's list is shown, so the wait waits for
        // both the switch and its load.
        waitFor(() -> "U".equals(activity.shownSignature) && !activity.loading[0]);
        assertEquals("Arnc", activity.filterSignature);
        assertEquals("Uppsala", activity.toolbar.getTitle().toString());
        assertEquals("U", context.getSharedPreferences("prefs", 0).getString("station_signature", null));
        // Only trains that reach Arlanda C after Uppsala C are listed
        assertTrue(activity.adapters[0].getItemCount() > 0);
        for (TrainItem item : activity.adapters[0].getItems()) {
            assertEquals("U", item.locationSignature);
        }
    }

    @Test
    public void extendedArrivalsWithoutAnOriginLookItUp() throws Exception {
        // Technical stops such as Hagalund carry no origin; each row looks it up, so the load is long
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("extra_mode", true).commit();
        context.getSharedPreferences("prefs", 0).edit().putString("station_signature", "Hgl").putString("station_name", "Hagalund")
                .putBoolean("is_departures", false).commit();
        TrainListActivity activity = consented(new Intent(Intent.ACTION_MAIN));
        // Gives the long load up to about two minutes, sleeping one second at a time and idling
        // the main looper between sleeps so that posted results are delivered.
        for (int i = 0; i < 120 && activity.loading[0]; i++) {
            Thread.sleep(1000L);
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitForList(activity);
        assertTrue(activity.adapters[0].getItemCount() > 0);
        for (TrainItem item : activity.adapters[0].getItems()) {
            assertEquals("Hgl", item.locationSignature);
            // Every row is at "Hgl" and must have a looked-up destination of "U" or "Sod".
            assertTrue(item.destination, item.destination.equals("U") || item.destination.equals("Sod"));
        }
    }

    @Test
    public void failuresShowTheirMessages() throws Exception {
        // With the server stopped, the first load fails. The activity then holds an error snackbar
        // and an empty adapter, and start still returns once loading has ended.
        server.stop();
        TrainListActivity activity = start(new Intent(Intent.ACTION_MAIN));
        assertNotNull(activity.errorSnackbar);
        assertEquals(0, activity.adapters[0].getItemCount());

        // Without a network every failure reads "no network"
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Calling refreshTrains directly repeats the load after the active network is removed, and
        // the visible text must then include no_network.
        activity.refreshTrains(list(activity), true, false, false, false, true);
        waitForList(activity);
        assertTrue(texts(activity.getWindow().getDecorView()).contains(context.getString(R.string.no_network)));
    }

    @Test
    public void aStationLoadFailureNamesTheUnresolvedHostAsAConnectionError() throws Exception {
        TrainListActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // Builds the startup runnable by hand to reach the station-load error path directly. An
        // exception message naming an unresolved host must be shown as connection_error.
        TrainListStartupRunnable setup = new TrainListStartupRunnable(activity, activity, new View(activity), activity.findViewById(R.id.nav_view), null, list(activity));
        new StationLoadErrorRunnable(new StationLoadRunnable(setup, true, null), new Exception("Unable to resolve host \"api.example\"")).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(activity.getWindow().getDecorView()).contains(context.getString(R.string.connection_error)));
    }
}
