/*
 * Drives the main train list through its toolbar dialogs under Robolectric, against the local test
 * server. start launches the activity and answers the first-run consent dialog, dialog waits for a
 * tagged DialogFragment to have a live Dialog, and find, pick, listed and items read or tap views
 * inside them. Each test opens a dialog from a menu item, acts on it, then waits for the list to
 * reload before checking the activity's fields, saved preferences or adapter rows. Loads finish
 * asynchronously, so steps alternate between waitFor, which waits until a condition holds, and
 * idling the main looper to run posted callbacks.
 */
package com.elvitra.tagtavlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The main list's dialogs as the toolbar opens them: station picker, filters, favourites, find a
 * train; against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MainListDialogsTest extends StandInTest {
    /** Starts the list as the launcher does; the first start's consent question is answered OK. */
    private TrainListActivity start() throws InterruptedException {
        // Read before launch: the consent dialog is expected only while the agreed flag in prefs_c
        // is unset, so a second start in the same test does not wait for it.
        boolean asked = !context.getSharedPreferences("prefs_c", 0).getBoolean("agreed", false);
        // setup() drives the activity through create, start, resume and visible, so the options
        // menu exists and the first load is under way when get() returns.
        TrainListActivity activity = Robolectric.buildActivity(TrainListActivity.class,
                new Intent(Intent.ACTION_MAIN).setClass(context, TrainListActivity.class)).setup().get();
        if (asked) {
            // The dialog must be both created and showing before its positive button can be
            // clicked.
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Returns only after the first load has finished, so every test begins on a filled list.
        waitForList(activity);
        return activity;
    }

    private static void waitForList(TrainListActivity activity) throws InterruptedException {
        // Both signals must agree, so the wait cannot end while either one still shows a load in
        // progress.
        waitFor(() -> !activity.loading[0] && activity.findViewById(R.id.train_list_loading).getVisibility() != View.VISIBLE);
    }

    /**
     * The fragment is found by its tag, and getDialog() is waited on too because a fragment added
     * by a transaction creates its Dialog only later. The caller's target type decides the
     * unchecked cast, so a wrong type fails at the assignment, not here.
     */
    @SuppressWarnings("unchecked")
    private static <T extends DialogFragment> T dialog(TrainListActivity activity, String tag) throws InterruptedException {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Depth-first search: the view itself is tested before its children, and children in index
     * order, so the first match in that order is returned; null when nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the row of a searchable list dialog that shows the text. */
    private static void pick(DialogFragment fragment, String text) {
        // Searches from the dialog window's decor view, since the list lives in the dialog's own
        // layout rather than in the activity.
        ListView list = find(fragment.getDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched on the item's String.valueOf, so the adapter's items must print as
            // the shown names.
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // getChildAt(i) pairs row i with child i, which holds while the list is
                // unscrolled; performItemClick then runs the dialog's own item listener.
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // Failing here names the missing row instead of leaving a later assertion to fail on an
        // unchanged list.
        throw new AssertionError(text + " not listed");
    }

    /**
     * Reads the adapter rather than the child views, so rows not laid out on screen are included
     * too.
     */
    private static List<String> listed(DialogFragment fragment) {
        ListView list = find(fragment.getDialog().getWindow().getDecorView(), ListView.class);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return names;
    }

    /**
     * Copies the rows of adapters[0] into a new list, so a later reload does not change what a
     * test already collected.
     */
    private static List<TrainItem> items(TrainListActivity activity) {
        List<TrainItem> items = new ArrayList<>();
        for (int i = 0; i < activity.adapters[0].getItemCount(); i++) {
            items.add(activity.adapters[0].getItem(i));
        }
        return items;
    }

    @Test
    public void pickingAStationShowsItsDepartures() throws Exception {
        TrainListActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_select_station);
        SourceDialogFragment picker = dialog(activity, "source");
        // A known station in the list shows the full station list has loaded before a row is
        // picked.
        assertTrue(listed(picker).contains("Göteborg C"));
        pick(picker, "Uppsala C");
        waitForList(activity);

        // U is the signature kept for Uppsala C, both in the activity and in the prefs file, so
        // the choice outlasts the activity.
        assertEquals("U", activity.stationSignature);
        assertEquals("U", context.getSharedPreferences("prefs", 0).getString("station_signature", null));
        // The flag must be cleared once the picker closes.
        assertFalse(activity.dialogShowing);
        assertFalse(items(activity).isEmpty());
        // Every row must belong to the picked station, not only the first.
        for (TrainItem item : items(activity)) {
            assertEquals("U", item.locationSignature);
        }
    }

    @Test
    public void withGpsListTheNearestStationComesFirstAndADeniedPermissionKeepsTheNameOrder() throws Exception {
        // commit() rather than apply() so the value is on disk before the activity reads it at
        // start.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("gps_list", true).commit();
        TrainListActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_select_station);
        SourceDialogFragment picker = dialog(activity, "source");
        // Opening the picker with gps_list set must ask for location permission.
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        // Robolectric does not answer permission requests, so the denial is delivered by hand with
        // the request code passed here.
        activity.onRequestPermissionsResult(33826, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        waitFor(() -> !listed(picker).isEmpty());
        // Without a position the picker falls back to name order, where Arlanda C sorts first.
        assertEquals("Arlanda C", listed(picker).get(0));
        // Dismissing and idling removes the fragment, so the next open under the same tag gets a
        // fresh picker.
        picker.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        // Granted permission, an enabled network provider and a last known position let the picker
        // read a location without another request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(58.41);
        here.setLongitude(15.62);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        shadowOf(activity).clickMenuItem(R.id.action_select_station);
        SourceDialogFragment nearest = dialog(activity, "source");
        waitFor(() -> !listed(nearest).isEmpty());
        // The two stations nearest the set position must come first, in order of distance.
        assertEquals("Linköping C", listed(nearest).get(0));
        assertEquals("Norrköping C", listed(nearest).get(1));
    }

    @Test
    public void aViaFilterShowsOnlyTrainsThatPassIt() throws Exception {
        TrainListActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        ExtfilterDialogFragment filter = dialog(activity, "extfilter");
        // The via row opens a second picker, tagged filter, on top of the extfilter dialog.
        filter.getDialog().findViewById(R.id.extfilter_filter).performClick();
        FilterDialogFragment via = dialog(activity, "filter");
        assertFalse(listed(via).contains("Stockholm C"));
        pick(via, "Göteborg C");
        // Idling delivers the picked station back into the extfilter dialog's value text.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Göteborg C", ((TextView) filter.getDialog().findViewById(R.id.extfilter_filter_value)).getText().toString());
        ((AlertDialog) filter.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForList(activity);

        // G is the signature kept for Göteborg C.
        assertEquals("G", activity.filterSignature);
        assertFalse(activity.dialogShowing);
        assertFalse(items(activity).isEmpty());
        for (TrainItem item : items(activity)) {
            // The check compares destination, so with this data every listed train must end at G.
            assertEquals("G", item.destination);
        }

        // Disable clears it again
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        // The neutral button of a reopened filter dialog turns the filter off and clears the
        // signature.
        filter = dialog(activity, "extfilter");
        ((AlertDialog) filter.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitForList(activity);
        assertNull(activity.filterSignature);
    }

    @Test
    public void excludingATrainTypeRemovesThoseTrains() throws Exception {
        TrainListActivity activity = start();
        // Some train must be a Mälartåg at the start, so the exclusion has rows to remove.
        assertTrue(items(activity).stream().anyMatch(item -> String.join(",", item.productInformation).contains("Mälartåg")));
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        ExtfilterDialogFragment filter = dialog(activity, "extfilter");
        filter.getDialog().findViewById(R.id.extfilter_type).performClick();
        // The type dialog is a nested DialogFragment tagged products.
        TrainTypeDialogFragment types = dialog(activity, "products");
        Dialog typesDialog = types.getDialog();
        // Chips appear only after the type list has loaded, so picking before then would find
        // none.
        waitFor(() -> ((ChipGroup) typesDialog.findViewById(R.id.ie_chips)).getChildCount() > 0);
        ((RadioButton) typesDialog.findViewById(R.id.ie_exclude)).setChecked(true);
        ChipGroup chips = typesDialog.findViewById(R.id.ie_chips);
        for (int i = 0; i < chips.getChildCount(); i++) {
            Chip chip = (Chip) chips.getChildAt(i);
            if (chip.getText().toString().equals("Mälartåg")) {
                chip.setChecked(true);
            }
        }
        ((AlertDialog) typesDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling posts the chosen types back into the filter dialog's summary.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.excluding, "Mälartåg"),
                ((TextView) filter.getDialog().findViewById(R.id.extfilter_type_value)).getText().toString());

        // An empty train number list is left out of the filter
        filter.getDialog().findViewById(R.id.extfilter_id).performClick();
        // The number dialog is confirmed with nothing entered; the non-empty list below shows that
        // no number restriction was added.
        TrainNumberDialogFragment numbers = dialog(activity, "number");
        ((AlertDialog) numbers.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) filter.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForList(activity);

        // productsInclude false means the chosen types are excluded rather than kept.
        assertFalse(activity.productsInclude);
        assertFalse(items(activity).isEmpty());
        for (TrainItem item : items(activity)) {
            assertFalse(String.join(",", item.productInformation).contains("Mälartåg"));
        }

        // A tap on the subtitle shows the filter as a tooltip
        ViewGroup root = activity.findViewById(R.id.tl_root);
        // Counted first so the tooltip can be found as the view added after the existing children.
        int children = root.getChildCount();
        // Toolbar exposes no getter for its subtitle view, so it is found among the children by
        // its text.
        for (int i = 0; i < activity.toolbar.getChildCount(); i++) {
            View child = activity.toolbar.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().equals(activity.toolbar.getSubtitle().toString())) {
                child.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one view must have been added to the root for the tooltip.
        assertEquals(children + 1, root.getChildCount());
        TextView tooltip = find(root.getChildAt(children), TextView.class);
        // The tooltip reads the row label, a colon and the same summary the filter dialog showed.
        assertEquals(context.getString(R.string.train_type) + ": " + context.getString(R.string.excluding, "Mälartåg"), tooltip.getText().toString());
    }

    @Test
    public void aTypeListThatFailsAfterItsDialogClosedIsDropped() throws Exception {
        TrainListActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        ExtfilterDialogFragment filter = dialog(activity, "extfilter");
        // No train types known, and another load of them still under way
        Field known = StationManager.class.getDeclaredField("productInformation");
        known.setAccessible(true);
        // Clearing the cached types forces the dialog to start its own load.
        known.set(StationManager.instance(), null);
        Field loading = StationManager.class.getDeclaredField("productLock");
        loading.setAccessible(true);
        // Holding productLock on the test thread makes the dialog's loader block on it.
        ReentrantLock other = (ReentrantLock) loading.get(StationManager.instance());
        Thread[] loader = new Thread[1];
        TrainTypeDialogFragment types;
        other.lock();
        try {
            filter.getDialog().findViewById(R.id.extfilter_type).performClick();
            types = dialog(activity, "products");
            // A thread blocked in ReentrantLock.lock() is parked, so its state is WAITING; the one
            // with IncludeExcludeDialogFragment frames on its stack is the dialog's loader.
            waitFor(() -> {
                for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
                    for (StackTraceElement frame : thread.getValue())
                        if (frame.getClassName().startsWith(IncludeExcludeDialogFragment.class.getName()) && thread.getKey().getState() == Thread.State.WAITING)
                            loader[0] = thread.getKey();
                return loader[0] != null;
            });
        } finally {
            // Released in finally so a failed wait cannot leave the lock held for later tests.
            other.unlock();
        }
        // The load fails with nothing found; its error is posted, then the dialog is closed
        loader[0].join(10000L);
        // executePendingTransactions and idle run the removal and every callback the failed load
        // posted before the checks.
        types.dismiss();
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("products"));
        // The failed load must not close the parent filter dialog.
        assertTrue(filter.getDialog().isShowing());
    }

    @Test
    public void aFavouriteShowsInTheDrawerAndOpensAfterARestart() throws Exception {
        // Seeds the saved station so the list opens on Uppsala C.
        context.getSharedPreferences("prefs", 0).edit().putString("station_signature", "U").putString("station_name", "Uppsala C").commit();
        TrainListActivity activity = start();
        // The menu item toggles the shown station as a favourite.
        shadowOf(activity).clickMenuItem(R.id.action_favourite);
        NavigationView favourites = activity.findViewById(R.id.favs_drawer);
        assertEquals("Uppsala C", favourites.getMenu().findItem(100).getTitle().toString());
        // The saved favourites text must hold the signature in double quotes.
        assertTrue(context.getSharedPreferences("prefs", 0).getString("favourites", "").contains("\"U\""));
        // The next start() builds a new activity that must read the favourite back from prefs.
        activity.finish();

        TrainListActivity restarted = start();
        // Moving to Cst first means opening the favourite has to change the station.
        restarted.showStation("Cst");
        waitForList(restarted);
        favourites = restarted.findViewById(R.id.favs_drawer);
        assertEquals("Uppsala C", favourites.getMenu().findItem(100).getTitle().toString());
        favourites.getMenu().performIdentifierAction(100, 0);
        // Waits for a row at U, since the load flag alone can already be clear before the new load
        // begins.
        waitFor(() -> !restarted.loading[0] && restarted.adapters[0].getItemCount() > 0
                && "U".equals(restarted.adapters[0].getItem(0).locationSignature));
        assertEquals("U", restarted.stationSignature);

        // The same station again removes it
        shadowOf(restarted).clickMenuItem(R.id.action_favourite);
        assertNull(favourites.getMenu().findItem(100));
        // Removing the only favourite leaves an empty JSON array, not a missing key.
        assertEquals("[]", context.getSharedPreferences("prefs", 0).getString("favourites", null));
    }

    @Test
    public void aTrainNumberOpensItsDetailAndAnEmptyOneIsRefused() throws Exception {
        TrainListActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_show_train);
        TrainDialogFragment search = dialog(activity, "train");
        AlertDialog dialog = (AlertDialog) search.getDialog();
        // Idling lets the dialog finish its setup, including the positive button's enabled state.
        shadowOf(Looper.getMainLooper()).idle();
        EditText number = dialog.findViewById(R.id.train_id_text);
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // Done on the keyboard with no number must start nothing.
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Entering a number enables the positive button.
        number.setText("421");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrainDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The list's own station Cst goes with the number, and force_history stays unset when no
        // date is chosen.
        assertEquals("421", detail.getStringExtra("item_train"));
        assertEquals("Cst", detail.getStringExtra("item_station"));
        assertNull(detail.getStringExtra("force_history"));
        assertFalse(activity.dialogShowing);

        // The date box opens a date picker; leaving it without a date unchecks the box again
        shadowOf(activity).clickMenuItem(R.id.action_show_train);
        AlertDialog again = (AlertDialog) ((TrainDialogFragment) dialog(activity, "train")).getDialog();
        // Checking the date box opens a date picker tagged tdtfmp.
        CheckBox date = again.findViewById(R.id.search_specific_date);
        date.setChecked(true);
        DialogFragment picker = dialog(activity, "tdtfmp");
        picker.getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(date.isChecked());

        // A picked day is looked up as that day
        date.setChecked(true);
        DialogFragment calendar = dialog(activity, "tdtfmp");
        GridView month = calendar.getDialog().findViewById(R.id.month_grid);
        // Today's day of month in the default zone, matched against the grid cells' labels.
        String today = String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH));
        for (int i = 0; i < month.getChildCount(); i++) {
            View day = month.getChildAt(i);
            // Only an enabled cell with that label is clicked, and the loop stops at the first.
            if (day instanceof TextView && ((TextView) day).getText().toString().equals(today) && day.isEnabled()) {
                int position = month.getPositionForView(day);
                month.performItemClick(day, position, month.getItemIdAtPosition(position));
                break;
            }
        }
        calendar.getDialog().findViewById(R.id.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(date.isChecked());
        // Takes the yyyy-MM-dd part of the label, then checks the whole label is the formatted
        // text for that same day.
        String day = date.getText().toString().replaceFirst(".*(\\d{4}-\\d\\d-\\d\\d).*", "$1");
        assertEquals(context.getString(R.string.search_specific_date_sel, day), date.getText().toString());
        ((EditText) again.findViewById(R.id.train_id_text)).setText("421");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The forced history date must be the same day string the label showed.
        assertEquals(day, shadowOf(activity).getNextStartedActivity().getStringExtra("force_history"));
    }

    @Test
    public void aDayPickedWestOfUtcIsSearchedAsThatDay() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A zone behind UTC, where midnight UTC for a day falls on the previous local evening.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // The default zone is restored in finally so later tests are not shifted.
        try {
            TrainListActivity activity = start();
            shadowOf(activity).clickMenuItem(R.id.action_show_train);
            CheckBox date = ((TrainDialogFragment) dialog(activity, "train")).getDialog().findViewById(R.id.search_specific_date);
            date.setChecked(true);
            DialogFragment calendar = dialog(activity, "tdtfmp");
            // The first of the month the picker opens on, today's month in UTC
            GridView month = calendar.getDialog().findViewById(R.id.month_grid);
            // Every cell labelled 1 is clicked, so the last one in grid order is the one picked.
            for (int i = 0; i < month.getChildCount(); i++) {
                View day = month.getChildAt(i);
                if (day instanceof TextView && ((TextView) day).getText().toString().equals("1")) {
                    int position = month.getPositionForView(day);
                    month.performItemClick(day, position, month.getItemIdAtPosition(position));
                }
            }
            calendar.getDialog().findViewById(R.id.confirm_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Expected text is the UTC year and month with day 01; Locale.US keeps the digits
            // ASCII. A shift of one day would show the previous month's last day instead.
            String first = String.format(Locale.US, "%tY-%<tm-01", Calendar.getInstance(TimeZone.getTimeZone("UTC")));
            assertEquals(context.getString(R.string.search_specific_date_sel, first), date.getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
