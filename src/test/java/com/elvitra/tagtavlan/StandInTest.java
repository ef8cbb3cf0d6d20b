package com.elvitra.tagtavlan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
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
    }

    /** Common keeps the first ConnectivityManager it sees; each test has a new application. */
    static void forgetConnectivity() throws ReflectiveOperationException {
        Field manager = Common.class.getDeclaredField("connectivityManager");
        manager.setAccessible(true);
        manager.set(null, null);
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
