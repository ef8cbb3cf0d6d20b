package com.elvitra.tagtavlan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Each test against its own stand-in server, with the app's addresses pointing at it. */
public abstract class StandInTest {
    protected final Context context = RuntimeEnvironment.getApplication();
    protected StandInServer server;
    /** The activity a test started, if any; ended after the test. */
    protected ActivityController<?> controller;

    @Before
    public void startServer() throws Exception {
        server = serve();
        forgetConnectivity();
    }

    @After
    public void stopServer() {
        if (controller != null)
            controller.pause().stop().destroy();
        stop(server);
    }

    static StandInServer serve() throws IOException {
        StandInServer server = StandInServer.start(0);
        System.setProperty("tagtavlan.api.url", server.url());
        System.setProperty("tagtavlan.service.url", server.url());
        return server;
    }

    static void stop(StandInServer server) {
        server.stop();
        System.clearProperty("tagtavlan.api.url");
        System.clearProperty("tagtavlan.service.url");
        System.clearProperty("standin.offset");
    }

    /** Asks the stand-in to answer as at the given time, days after today (a server without a clock setting answers now). */
    static void serverClockAt(int days, int hour, int minute) {
        ZoneId tz = ZoneId.of("Europe/Stockholm");
        long at = LocalDate.now(tz).plusDays(days).atTime(hour, minute).atZone(tz).toInstant().toEpochMilli();
        System.setProperty("standin.offset", String.valueOf(at - System.currentTimeMillis()));
    }

    /** Common keeps the first ConnectivityManager it sees; each test has a new application. */
    static void forgetConnectivity() throws ReflectiveOperationException {
        Field manager = Common.class.getDeclaredField("connectivityManager");
        manager.setAccessible(true);
        manager.set(null, null);
    }

    /** Opens the detail with the extras a main-list row sends; a day given as history is looked up as history. */
    protected TrainDetailFragment openDetail(String train, String station, String history) {
        Intent intent = new Intent(context, TrainDetailActivity.class)
                .putExtra("item_train", train)
                .putExtra("item_train_technical", (String) null)
                .putExtra("item_train_name", (String) null)
                .putExtra("item_train_time", "$now")
                .putExtra("item_train_time_sched", (String) null)
                .putExtra("item_station", station)
                .putExtra("item_station_name", station)
                .putExtra("twopane", false)
                .putExtra("long_station_names", true)
                .putExtra("is_departures", true)
                .putExtra("is_past", false)
                .putExtra("extra_mode", false)
                .putExtra("advertised", true)
                .putExtra("force_station", false)
                .putExtra("force_history", history)
                .putExtra("force_nostats", history != null);
        controller = Robolectric.buildActivity(TrainDetailActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : ((TrainDetailActivity) controller.get()).getSupportFragmentManager().getFragments())
            if (f instanceof TrainDetailFragment) return (TrainDetailFragment) f;
        throw new AssertionError("no detail fragment");
    }

    static int positionOfState(Spinner spinner, int state) {
        for (int i = 0; i < spinner.getCount(); i++)
            if (((TaggedString) spinner.getItemAtPosition(i)).state == state) return i;
        return -1;
    }

    /** Pulls the layout down as a user does: it shows its spinner and calls its listener. */
    static void pullToRefresh(SwipeRefreshLayout refresh) throws ReflectiveOperationException {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    /** Idles the main looper until the condition holds, ten seconds at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(20L);
        }
    }
}
