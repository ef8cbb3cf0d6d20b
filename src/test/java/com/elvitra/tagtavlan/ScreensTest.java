/*
 * Opens the information, about and settings screens in Robolectric against the server set up by
 * the base class, then checks what they show and what they store. Information screens are opened
 * through information(), which waits until loading has ended. A row's texts are read as one string
 * by texts(). Settings tests take the SettingsFragment from the activity's container, change list
 * entries through pick() and answer the dialogs that latestDialog() finds. resetLocale runs after
 * each test because the language test changes both LocaleUtils and the JVM's default locale.
 */
package com.elvitra.tagtavlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

/**
 * Information, About and Settings, started as the main drawer starts them, against the stand-in
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends StandInTest {
    @After
    public void resetLocale() {
        // LocaleUtils.locale is static, so a language picked in one test would otherwise carry
        // over into the next.
        LocaleUtils.locale = null;
        Locale.setDefault(Locale.US);
    }

    /**
     * Walks the tree depth first. Only TextViews that are themselves VISIBLE add their text, but
     * the children of a hidden group are still walked. Each text ends with '|', so an assertion
     * such as contains("Signalfel|") matches a whole text rather than a fragment.
     */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    private InformationActivity information(String signature, String name) throws InterruptedException {
        InformationActivity activity = Robolectric.buildActivity(InformationActivity.class,
                new Intent(context, InformationActivity.class).putExtra("station_signature", signature).putExtra("station_name", name)).setup().get();
        // Both conditions must hold: the data has been loaded and the loading view is gone.
        waitFor(() -> activity.hasLoadedData && activity.findViewById(R.id.information_loading).getVisibility() == View.GONE);
        return activity;
    }

    @Test
    public void informationListsTheStationsMessagesAndRemembersThem() throws Exception {
        InformationActivity activity = information("Cst", "Stockholm C");
        Toolbar toolbar = activity.findViewById(R.id.information_toolbar);
        assertEquals("Stockholm C", toolbar.getTitle().toString());
        assertEquals(activity.getString(R.string.action_information), toolbar.getSubtitle().toString());

        RecyclerView list = activity.findViewById(R.id.information_list);
        assertTrue(list.getAdapter().getItemCount() > 0);
        assertEquals(View.GONE, activity.findViewById(R.id.no_information).getVisibility());
        String row = texts(list.getChildAt(0));
        assertTrue(row, row.contains("Signalfel|"));
        assertTrue(row, row.contains(activity.getString(R.string.updated) + ": "));
        // The (?s) flag lets .* run across line breaks; the row must contain a time in yyyy-MM-dd
        // HH:mm form somewhere.
        assertTrue(row, row.matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d.*"));
        // Showing the messages records their ids under read_events in the "events" preferences;
        // "[]" is the empty default.
        String read = context.getSharedPreferences("events", 0).getString("read_events", "[]");
        assertTrue(read, read.contains("1460001"));

        // Leaving with back runs the closing transition
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aStationWithoutMessagesShowsNoInformationUntilARefreshFindsSome() throws Exception {
        InformationActivity activity = information("G", "Göteborg C");
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.information_list)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_information).getVisibility());

        // Pull to refresh once messages exist for the shown station
        activity.stationSignature = "Sod";
        SwipeRefreshLayout refresh = activity.findViewById(R.id.information_list_srl);
        pullToRefresh(refresh);
        // The refresh load runs asynchronously, so the test waits until the spinner stops before
        // checking the list.
        waitFor(() -> !refresh.isRefreshing());
        assertTrue(((RecyclerView) activity.findViewById(R.id.information_list)).getAdapter().getItemCount() > 0);
        assertEquals(View.GONE, activity.findViewById(R.id.no_information).getVisibility());
    }

    @Test
    public void informationOfflineShowsTheNetworkMessage() throws Exception {
        // A null active network makes the app see no connection. startServer has already cleared
        // Common's cached manager, so this shadow is the one that gets read.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        InformationActivity activity = Robolectric.buildActivity(InformationActivity.class,
                new Intent(context, InformationActivity.class).putExtra("station_signature", "Cst").putExtra("station_name", "Stockholm C")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.information_list_srl).getVisibility());
        // snackbar_text is the id of the Snackbar's own text view, found through the activity.
        assertEquals(activity.getString(R.string.no_network), ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());

        // Pulling to refresh while still offline stops the spinner again
        SwipeRefreshLayout refresh = activity.findViewById(R.id.information_list_srl);
        pullToRefresh(refresh);
        // Checked at once, without idling, so the listener must stop the spinner within the same
        // call when offline.
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void aMessageWithAReasonAndAnEmptyHeaderIsListedByItsReason() throws Exception {
        InformationActivity activity = information("Lp", "Linköping C");
        RecyclerView list = activity.findViewById(R.id.information_list);
        // This station has exactly one message, and because its header is empty the row starts
        // with its reason text.
        assertEquals(1, list.getAdapter().getItemCount());
        String row = texts(list.getChildAt(0));
        assertTrue(row, row.startsWith("Obehöriga i spårområdet|"));
    }

    @Test
    public void aboutShowsItsText() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, new Intent(context, AboutActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.title_activity_about), ((Toolbar) activity.findViewById(R.id.about_toolbar)).getTitle().toString());
        TextView text = activity.findViewById(R.id.about_text);
        assertTrue(text.getText().toString().contains("1.14.1c"));
        Toolbar toolbar = activity.findViewById(R.id.about_toolbar);
        // The toolbar's navigation button is an ImageButton child; clicking each ImageButton child
        // presses it, which must finish the activity.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }

    /**
     * Returns the controller rather than the activity because a recreate replaces the activity,
     * and controller.get() then returns the new one.
     */
    private ActivityController<SettingsActivity> settings() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, new Intent(context, SettingsActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static SettingsFragment fragment(Activity activity) {
        return (SettingsFragment) ((SettingsActivity) activity).getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    /** Picks a list entry as its dialog does. */
    private static void pick(ListPreference preference, String value) {
        // As the dialog does, the fragment's change listener runs first and the value is stored
        // only if it returns true; idling afterwards runs any recreate the listener posted.
        if (preference.callChangeListener(value)) {
            preference.setValue(value);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog() {
        // Idling first lets a dialog shown by a posted click exist before the latest one is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void settingsLanguageAndFontSizeRecreateTheScreen() throws Exception {
        ActivityController<SettingsActivity> controller = settings();
        SettingsActivity first = controller.get();
        assertEquals(first.getString(R.string.action_settings), ((Toolbar) first.findViewById(R.id.settings_toolbar)).getTitle().toString());
        assertTrue(String.valueOf(fragment(first).findPreference("app_version").getSummary()).contains("1.14.1c"));

        pick(fragment(first).findPreference("locale"), "SV");
        assertEquals("SV", PreferenceManager.getDefaultSharedPreferences(context).getString("locale", null));
        // A new instance from controller.get() shows that picking the language recreated the
        // screen.
        SettingsActivity swedish = controller.get();
        assertNotSame(first, swedish);
        assertEquals("sv", swedish.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Inställningar", ((Toolbar) swedish.findViewById(R.id.settings_toolbar)).getTitle().toString());

        pick(fragment(swedish).findPreference("font_size"), "S_140");
        SettingsActivity larger = controller.get();
        assertNotSame(swedish, larger);
        // The S_140 entry must give a font scale of 1.4.
        assertEquals(1.4f, larger.getResources().getConfiguration().fontScale, 0.001f);

        pick(fragment(larger).findPreference("locale"), "DEFAULT");
        // Each pick recreates the activity, so the fragment is fetched again from controller.get()
        // before the second pick.
        pick(fragment(controller.get()).findPreference("font_size"), "DEFAULT");
    }

    @Test
    public void extendedModeAsksItsWarningFirst() {
        SettingsFragment fragment = fragment(settings().get());
        SwitchPreferenceCompat extra = fragment.findPreference("extra_mode");
        extra.performClick();
        AlertDialog warning = latestDialog();
        assertTrue(texts(warning.getWindow().getDecorView()).contains(fragment.getString(R.string.extra_mode_warning)));
        // Before the warning is answered, the switch has not stored true.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("extra_mode", false));
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the warning leaves the switch off.
        assertFalse(extra.isChecked());

        extra.performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("extra_mode", false));
        // Turning it off asks nothing
        extra.performClick();
        // The default here is true, so a false result shows that false was actually written, not
        // that the key is missing.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("extra_mode", true));
    }

    @Test
    public void erasingFavouritesTakesTwoConfirmations() {
        // Seeds a single favourite so the erase has something to remove.
        context.getSharedPreferences("prefs", 0).edit().putString("favourites",
                "[{\"signature\":\"Cst\",\"name\":\"Stockholm C\"}]").commit();
        SettingsFragment fragment = fragment(settings().get());
        Preference erase = fragment.findPreference("erase_favourites");

        erase.performClick();
        // The first dialog is declined and the preference clicked again; accepting it then opens a
        // second confirmation instead of erasing.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        erase.performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog sure = latestDialog();
        assertTrue(texts(sure.getWindow().getDecorView()).contains(fragment.getString(R.string.confirm_erase_favourites_sure)));
        // Nothing is erased while only the first confirmation has been given.
        assertTrue(context.getSharedPreferences("prefs", 0).getString("favourites", "").contains("Cst"));
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Erasing stores an empty JSON array rather than removing the key.
        assertEquals("[]", context.getSharedPreferences("prefs", 0).getString("favourites", null));
        assertEquals(fragment.getString(R.string.erased_favourites),
                ((TextView) fragment.getActivity().findViewById(R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void theLocationSwitchAsksThePermissionAndSetsTheKeyThePickersRead() {
        SettingsFragment fragment = fragment(settings().get());
        SwitchPreferenceCompat location = fragment.findPreference("gps_list");
        // The location permission is not granted yet, so the click requests it instead of turning
        // the switch on.
        location.performClick();
        // Not granted yet: the switch waits for the answer
        assertFalse(location.isChecked());
        String[] asked = shadowOf(fragment.getActivity()).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked[0]);
        // Results are fed straight to the fragment; -1 and 0 are PackageManager.PERMISSION_DENIED
        // and PERMISSION_GRANTED.
        fragment.onRequestPermissionsResult(33825, asked, new int[]{-1, -1});
        assertFalse(location.isChecked());
        fragment.onRequestPermissionsResult(33825, asked, new int[]{0, 0});
        // Once granted, the gps_list key the pickers read is stored as true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("gps_list", false));
    }
}
