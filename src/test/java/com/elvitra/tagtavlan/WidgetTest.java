package com.elvitra.tagtavlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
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
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.test.core.app.ApplicationProvider;

import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Issue 13: configure a home-screen widget, show its list, refresh it, tap through to the app. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Stockholm"));
        server = StandInServer.start(0);
        System.setProperty("tagtavlan.api.url", server.url());
        System.setProperty("tagtavlan.service.url", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void forgetCachedConnectivity() throws Exception {
        // Common keeps the first ConnectivityManager it sees; each test has a new application.
        Field f = Common.class.getDeclaredField("connectivityManager");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void configuredWidgetListsDeparturesRefreshesAndOpensTheApp() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        ShadowAppWidgetManager awm = shadowOf(AppWidgetManager.getInstance(app));
        int id = awm.createWidget(TrainListWidget.class, R.layout.train_list_widget);

        // The launcher starts the configure screen for the new widget
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        TrainListWidgetConfigureActivity activity = Robolectric.buildActivity(TrainListWidgetConfigureActivity.class, configure).setup().get();
        final SearchableSpinner stationSpinner = activity.findViewById(R.id.w_station_spinner);
        final SearchableSpinner filterSpinner = activity.findViewById(R.id.w_filter_spinner);
        waitFor(() -> filterSpinner.isEnabled());
        pick(activity, stationSpinner, "source", "Stockholm C");
        pick(activity, filterSpinner, "filter", "Uppsala C");
        assertEquals("Uppsala C", filterSpinner.getSelectedItem());
        activity.findViewById(R.id.add_button).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        View widget = awm.getViewFor(id);
        assertEquals("Stockholm (dep.)", ((TextView) widget.findViewById(R.id.w_train_list_header_text)).getText().toString());
        assertEquals("To/via Uppsala", ((TextView) widget.findViewById(R.id.w_train_list_header_filter)).getText().toString());

        // The host binds the list's adapter service with the widget's intent and shows the rows
        Intent serviceIntent = remoteAdapterIntent(widget.findViewById(R.id.w_train_list));
        final RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(TrainListWidgetService.class).onGetViewFactory(serviceIntent);
        factory.onCreate();
        factory.onDataSetChanged();
        waitFor(() -> factory.getCount() > 0 && rows(factory) != null && !((java.util.List<?>) rows(factory)).isEmpty());
        factory.onDataSetChanged(); // the host's answer to the loader's notify
        ViewGroup parent = new FrameLayout(app);
        for (int i = 0; i < factory.getCount(); i++) {
            View row = factory.getViewAt(i).apply(app, parent);
            assertEquals("Uppsala", ((TextView) row.findViewById(R.id.train_item_destination)).getText().toString());
            assertTrue(((TextView) row.findViewById(R.id.train_item_train)).getText().toString().startsWith("Mälartåg 10"));
        }

        // The refresh button reloads the list
        Object before = rows(factory);
        widget.findViewById(R.id.w_train_list_refresh).performClick();
        waitFor(() -> rows(factory) != before);

        // A row tap opens that train's detail
        RemoteViews first = factory.getViewAt(0);
        Intent fillIn = fillInIntent(first);
        PendingIntent template = TrainListWidgetViewsFactory.createPendingIntent(app, "com.elvitra.tagtavlan.action.W_ITEM_CLICK", id);
        shadowOf(app).clearNextStartedActivities();
        template.send(app, 0, fillIn);
        idle();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertNotNull(detail);
        assertEquals(TrainDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(fillIn.getStringExtra("train"), detail.getStringExtra("item_train"));
        assertTrue(detail.getStringExtra("item_train").startsWith("10"));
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
        assertEquals("U", list.getStringExtra("filter_signature"));
        assertTrue(list.getBooleanExtra("is_departures", false));
        factory.onDestroy();
    }

    @Test
    public void configureScreenSaysSoWithoutNetwork() {
        Application app = ApplicationProvider.getApplicationContext();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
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
        spinner.performClick();
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        ListView list = findList(dialog.getDialog().getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(name + " not offered");
    }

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

    /** The intent the widget gave its list's remote adapter (what the host binds the service with). */
    private static Intent remoteAdapterIntent(View listView) throws Exception {
        Field f = AbsListView.class.getDeclaredField("mRemoteAdapter");
        f.setAccessible(true);
        Object adapter = f.get(listView);
        return (Intent) adapter.getClass().getMethod("getRemoteViewsServiceIntent").invoke(adapter);
    }

    /** The fill-in intent a row carries (what the host merges into the list's click template). */
    private static Intent fillInIntent(RemoteViews row) throws Exception {
        Field f = RemoteViews.class.getDeclaredField("mActions");
        f.setAccessible(true);
        for (Object action : (Iterable<?>) f.get(row)) {
            Intent found = findIntent(action, 2);
            if (found != null) return found;
        }
        throw new AssertionError("row has no fill-in intent");
    }

    private static Intent findIntent(Object o, int depth) throws Exception {
        for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                Object v = f.get(o);
                if (v instanceof Intent) return (Intent) v;
                if (depth > 0 && v != null && v.getClass().getName().startsWith("android.widget.RemoteViews$")) {
                    Intent i = findIntent(v, depth - 1);
                    if (i != null) return i;
                }
            }
        }
        return null;
    }

    private static Object rows(Object factory) {
        try {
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

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
