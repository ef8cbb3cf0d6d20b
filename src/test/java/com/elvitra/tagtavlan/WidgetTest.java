/*
 * Tests the home-screen widget through Robolectric's app-widget shadow. A widget is created, then
 * either configured through TrainListWidgetConfigureActivity or given prefs saved directly. The
 * host's side is then played by hand: the test takes the RemoteViews last pushed, finds the
 * service intent in them, runs the factory and sends the row-click template with a row's fill-in
 * intent. The reflection helpers read private fields of the shadow, of RemoteViews actions and of
 * the factory, because those fields hold the intents and rows a host would use.
 */
package com.elvitra.tagtavlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.TimeZone;
import java.util.function.Predicate;

/** Configure a home-screen widget, show its list, refresh it, tap through to the app. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends StandInTest {

    @Before
    public void setUp() {
        // Fixes the default time zone before each test, so times in the app are computed in the
        // Stockholm zone on any machine.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Stockholm"));
    }

    @Test
    public void configuredWidgetListsDeparturesRefreshesAndOpensTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager awm = shadowOf(AppWidgetManager.getInstance(app));
        int id = awm.createWidget(TrainListWidget.class, R.layout.train_list_widget);
        // The configure screen's show-via box must open unchecked, matching this setting.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_via_in_list2", false).commit();

        // The launcher starts the configure screen for the new widget
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        TrainListWidgetConfigureActivity activity = Robolectric.buildActivity(TrainListWidgetConfigureActivity.class, configure).setup().get();
        final SearchableSpinner stationSpinner = activity.findViewById(R.id.w_station_spinner);
        final SearchableSpinner filterSpinner = activity.findViewById(R.id.w_filter_spinner);
        // The filter spinner is enabled only after the screen has loaded its data, so the test
        // waits for that before picking.
        waitFor(() -> filterSpinner.isEnabled());
        assertFalse(((CompoundButton) activity.findViewById(R.id.w_show_via)).isChecked());
        // The filter is picked before the station. Picking the station rebuilds the filter list,
        // and Arlanda C must stay selected afterwards.
        pick(activity, filterSpinner, "filter", "Arlanda C");
        pick(activity, stationSpinner, "source", "Stockholm C"); // rebuilds the filter list, keeping the filter
        assertEquals("Arlanda C", filterSpinner.getSelectedItem());
        // Add must finish with RESULT_OK and return the same widget id, and it must push views
        // whose headers show the chosen station and filter.
        activity.findViewById(R.id.add_button).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        View widget = awm.getViewFor(id);
        assertEquals("Stockholm (dep.)", ((TextView) widget.findViewById(R.id.w_train_list_header_text)).getText().toString());
        assertEquals("To/via Arlanda C", ((TextView) widget.findViewById(R.id.w_train_list_header_filter)).getText().toString());

        // The host binds the list's adapter service with the widget's intent and shows the rows
        RemoteViews widgetViews = lastRemoteViews(awm, id);
        // The service intent found in the widget's views is passed to onGetViewFactory, so the
        // factory gets the same extras a host would pass.
        Intent serviceIntent = intentIn(widgetViews, TrainListWidgetService.class.getName());
        final RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(TrainListWidgetService.class).onGetViewFactory(serviceIntent);
        factory.onCreate();
        factory.onDataSetChanged();
        // The factory loads its rows asynchronously, so the wait lasts until its trainItems field
        // holds rows. A second onDataSetChanged then takes them up, as a host does after being
        // notified.
        waitFor(() -> factory.getCount() > 0 && rows(factory) != null && !((java.util.List<?>) rows(factory)).isEmpty());
        factory.onDataSetChanged(); // the host's answer to the loader's notify
        ViewGroup parent = new FrameLayout(app);
        for (int i = 0; i < factory.getCount(); i++) {
            // apply inflates each row's RemoteViews into real views under a dummy parent, so their
            // texts can be read.
            View row = factory.getViewAt(i).apply(app, parent);
            assertEquals("Uppsala", ((TextView) row.findViewById(R.id.train_item_destination)).getText().toString());
            String train = ((TextView) row.findViewById(R.id.train_item_train)).getText().toString();
            assertTrue(train, train.matches("(Mälartåg 10|SJ Regional 99)\\d\\d"));
        }

        // The refresh button reloads the list
        Object before = rows(factory);
        widget.findViewById(R.id.w_train_list_refresh).performClick();
        waitFor(() -> rows(factory) != before);

        // A row tap opens that train's detail
        RemoteViews first = factory.getViewAt(0);
        Intent fillIn = intentIn(first, TrainListWidget.class.getName());
        // The click template is picked out of the widget's views by its action. send then merges
        // the row's fill-in intent, as a host does on a row tap.
        PendingIntent template = (PendingIntent) find(widgetViews, v -> v instanceof PendingIntent
                && "com.elvitra.tagtavlan.action.W_ITEM_CLICK".equals(shadowOf((PendingIntent) v).getSavedIntent().getAction()), 3);
        // Clearing earlier starts ensures that the next started activity is the one caused by this
        // tap.
        shadowOf(app).clearNextStartedActivities();
        template.send(app, 0, fillIn);
        idle();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertNotNull(detail);
        assertEquals(TrainDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(fillIn.getStringExtra("train"), detail.getStringExtra("item_train"));
        assertTrue(detail.getStringExtra("item_train").matches("(10|99)\\d\\d"));
        assertEquals("Cst", detail.getStringExtra("item_station"));
        assertNotNull(detail.getStringExtra("item_train_time"));
        assertTrue(detail.getBooleanExtra("advertised", false));

        // A header tap opens the list on the station
        shadowOf(app).clearNextStartedActivities();
        widget.findViewById(R.id.w_train_list_header).performClick();
        idle();
        Intent list = shadowOf(app).getNextStartedActivity();
        assertNotNull(list);
        assertEquals(TrainListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("Cst", list.getStringExtra("station_signature"));
        assertEquals("Arnc", list.getStringExtra("filter_signature"));
        assertTrue(list.getBooleanExtra("is_departures", false));
        factory.onDestroy();
    }

    @Test
    public void unfilteredWidgetLooksTwoWeeksAhead() throws Exception {
        // Linköping has 8 departures a day: three days hold fewer than the list's 25 rows
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager awm = shadowOf(AppWidgetManager.getInstance(app));
        int id = awm.createWidget(TrainListWidget.class, R.layout.train_list_widget);
        // Saves an unfiltered configuration for Linköping directly and pushes the widget, skipping
        // the configure screen.
        TrainListWidgetConfigureActivity.savePrefs(app, id, "Lp", "Linköping", "Linköping C", null, null, null, true, true);
        TrainListWidget.updateWidget(app, AppWidgetManager.getInstance(app), id);
        Intent serviceIntent = intentIn(lastRemoteViews(awm, id), TrainListWidgetService.class.getName());
        final RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(TrainListWidgetService.class).onGetViewFactory(serviceIntent);
        factory.onDataSetChanged();
        waitFor(() -> rows(factory) != null && !((java.util.List<?>) rows(factory)).isEmpty());
        // At 8 departures a day, three days give 24 rows, one short of 25, so a full list needs
        // the load to reach further ahead.
        assertEquals(25, factory.getCount());
        factory.onDestroy();
    }

    @Test
    public void configureScreenSaysSoWithoutNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the configure screen must show the w_no_network toast and finish
        // with RESULT_CANCELED.
        shadowOf(cm).setActiveNetworkInfo(null);
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(TrainListWidget.class, R.layout.train_list_widget);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        TrainListWidgetConfigureActivity activity = Robolectric.buildActivity(TrainListWidgetConfigureActivity.class, configure).setup().get();
        assertEquals(app.getString(R.string.w_no_network), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /** Opens the spinner's search dialog and taps the named entry, as a user does. */
    private static void pick(TrainListWidgetConfigureActivity activity, SearchableSpinner spinner, String tag, String name) {
        // The click opens the spinner's search dialog, which is then found by the fragment tag
        // given by the caller, "filter" or "source".
        spinner.performClick();
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        ListView list = findList(dialog.getDialog().getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are compared by their String.valueOf text, so name must match the displayed
            // entry exactly.
            if (name.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // A fresh view for the entry is passed along with its position as the id, which is
                // enough to fire the item listener.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(name + " not offered");
    }

    /**
     * Depth-first search that returns the first ListView found, or null if the tree has none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    /** The views the widget last pushed to the host. */
    private static RemoteViews lastRemoteViews(ShadowAppWidgetManager awm, int id) throws Exception {
        // The shadow keeps per-widget state in its private widgetInfos map, keyed by widget id.
        // That state's lastRemoteViews field holds the views most recently pushed for the widget.
        Field infos = ShadowAppWidgetManager.class.getDeclaredField("widgetInfos");
        infos.setAccessible(true);
        Object info = ((java.util.Map<?, ?>) infos.get(awm)).get(id);
        Field last = info.getClass().getDeclaredField("lastRemoteViews");
        last.setAccessible(true);
        return (RemoteViews) last.get(info);
    }

    /** The intent for the given component among the views' actions, as the host reads them. */
    private static Intent intentIn(RemoteViews views, String component) throws Exception {
        Intent found = (Intent) find(views, v -> v instanceof Intent && ((Intent) v).getComponent() != null
                && component.equals(((Intent) v).getComponent().getClassName()), 3);
        assertNotNull(component, found);
        return found;
    }

    /**
     * Searches o's instance reference fields, including those of superclasses up to Object, and
     * returns the first value the predicate accepts. With depth left, it also searches each
     * element of an Iterable field, and any object of a RemoteViews inner class, with depth
     * reduced by one. For example, at depth 3 the elements of a list held by a RemoteViews are
     * searched at depth 2, so an Intent held by such an element is found.
     */
    private static Object find(Object o, Predicate<Object> match, int depth) throws Exception {
        for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // Primitive fields cannot hold the objects being matched, and static fields are
                // not per-instance state, so only instance reference fields are tested.
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                f.setAccessible(true);
                Object v = f.get(o);
                if (v != null && match.test(v)) return v;
                if (depth > 0 && v instanceof Iterable) {
                    for (Object e : (Iterable<?>) v) {
                        Object r = e == null ? null : find(e, match, depth - 1);
                        if (r != null) return r;
                    }
                } else if (depth > 0 && v != null && v.getClass().getName().startsWith("android.widget.RemoteViews$")) {
                    Object r = find(v, match, depth - 1);
                    if (r != null) return r;
                }
            }
        }
        return null;
    }

    private static Object rows(Object factory) {
        try {
            // Reads the factory's private trainItems field, so tests can see when rows arrive or
            // are replaced.
            Field f = TrainListWidgetViewsFactory.class.getDeclaredField("trainItems");
            f.setAccessible(true);
            return f.get(factory);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
