/*
 * Feeds topic messages to the Firebase messaging service and checks which notices Robolectric's
 * notification manager holds afterwards. Each test sets the server clock, saves subscriptions in
 * the "notifications" preferences under train_station keys, and calls deliver for each topic.
 * settle then waits until no thread is running NotificationAlarmReceiver code before reading the
 * posted notifications. Whether a delay notice is expected is not assumed: estimateKnown asks the
 * server directly. The assertions therefore follow what the server reports for the chosen clock
 * time.
 */
package com.elvitra.tagtavlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.google.firebase.messaging.RemoteMessage;
import com.squareup.moshi.Moshi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.TimeZone;


/** A push message for a subscription's topic posts notices of cancellations and delays. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest extends StandInTest {
    /**
     * The application for the current test, set in setUp; its preferences, notification manager
     * and started activities are all read through it.
     */
    private Application app;

    @Before
    public void setUp() {
        // A fixed zone keeps the clock times given to serverClockAt and the local times written in
        // notice texts in the same zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Stockholm"));
        app = RuntimeEnvironment.getApplication();
        // Grants the notification-posting permission on the shadow application before any delivery
        // can try to post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void pushPostsCancellationAndDelayOnceAndTheTapOpensTheTrain() throws Exception {
        serverClockAt(0, 11, 0); // 426's delay is known, it has not left Hallsberg yet
        subscribe("535", "Cst", "Lp", true, true); // cancelled every day
        subscribe("426", "Hpbg", "Cst", true, true); // 14 minutes late from Skövde on
        // The topic is the same train_station key that subscribe stored the setting under.
        deliver("535_Cst", false);
        deliver("426_Hpbg", false);
        // settle returns every notification currently posted, not only new ones, so this list
        // holds the notices from both deliveries.
        List<Notification> posted = settle();

        Notification cancel = withText(posted, "Train to Linköping is cancelled");
        assertNotNull(cancel);
        // The title may or may not carry an " on <day>" part, so the pattern accepts both forms.
        assertTrue(title(cancel), title(cancel).matches("Departure( on .+)? cancelled"));
        String details = cancel.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
        assertTrue(details, details.startsWith("SJ Regional 535 to Linköping at "));

        // The server is asked for an estimated, not yet passed departure of 426 at Hpbg, and the
        // delay branch below is chosen from its answer.
        boolean delayKnown = estimateKnown("426", "Hpbg");
        Notification delay = null;
        // The text is a fixed prefix followed by the new time, so it is matched with startsWith;
        // the last match wins.
        for (Notification n : posted) {
            if (text(n).startsWith("Train to Stockholm now leaves at ")) delay = n;
        }
        if (delayKnown) {
            assertNotNull(delay);
            assertTrue(title(delay), title(delay).matches("Departure( on .+)? delayed"));
            assertTrue(delay.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().contains(" is 14 minutes late "));
        } else {
            assertNull(delay);
        }

        // A second delivery posts nothing new
        deliver("535_Cst", false);
        deliver("426_Hpbg", false);
        List<Notification> again = settle();
        // Same count, and each notice is the very same object (==) as before, so the second
        // delivery neither added nor re-posted any notice.
        assertEquals(posted.size(), again.size());
        for (Notification n : again) assertTrue(posted.stream().anyMatch(p -> p == n));

        // Tapping the notice opens the train
        cancel.contentIntent.send();
        // Sending the PendingIntent queues the start on the main looper; idling runs it so
        // getNextStartedActivity sees the intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(TrainDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("535", detail.getStringExtra("item_train"));
        assertEquals("Cst", detail.getStringExtra("item_station"));
        assertNotNull(detail.getStringExtra("item_train_time"));

        // A topic naming only the train checks it at every subscribed station
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Both the posted notices and the "notifications_shown" store are cleared, so the
        // cancellation is not treated as already shown when the bare "535" topic arrives.
        app.getSharedPreferences("notifications_shown", Context.MODE_PRIVATE).edit().clear().commit();
        deliver("535", false);
        assertNotNull(withText(settle(), "Train to Linköping is cancelled"));
    }

    @Test
    public void subscriptionWithoutDelaysGetsNoDelayNotice() throws Exception {
        serverClockAt(0, 12, 10); // 1064 waits for a time at Arlanda
        subscribe("426", "Hpbg", "Cst", true, false);
        subscribe("1064", "Arnc", "U", true, false); // waits for a time ("Invänta tid") from Arlanda on
        deliver("426_Hpbg", true);
        deliver("1064_Arnc", true);
        // Neither subscription asks for delays, and 1064 waiting for a time does not yield a
        // cancellation notice, so nothing is posted.
        assertEquals(0, settle().size());
    }

    @Test
    public void onceFromTheDetailPostsForItsDepartureAndIsDroppedOnAnother() throws Exception {
        serverClockAt(0, 10, 0); // 426 leaves Hallsberg at 11:35; its delay is not known yet
        final TrainDetailFragment f = openDetail("426", "Hpbg", null);
        // The spinner and the notification area become visible only once the detail has loaded, so
        // the test waits for both.
        waitFor(() -> f.getView().findViewById(R.id.notification_spinner).getVisibility() == View.VISIBLE
                && f.getView().findViewById(R.id.notification_area).getVisibility() == View.VISIBLE);
        Spinner spinner = f.getView().findViewById(R.id.notification_spinner);
        // Selects the entry tagged with state 1; subscribe saves recurring settings with state 2.
        spinner.setSelection(positionOfState(spinner, 1));
        shadowOf(Looper.getMainLooper()).idle();
        ((CheckBox) f.getView().findViewById(R.id.notification_delays)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is destroyed here, and controller is then set to null so stopServer does not
        // destroy it a second time.
        controller.pause().stop().destroy();
        controller = null;

        serverClockAt(0, 11, 0);
        deliver("426_Hpbg", false);
        boolean posted = false;
        for (Notification n : settle()) posted |= text(n).startsWith("Train to Stockholm now leaves at ");
        assertTrue(posted);
        // The one-time setting is still stored after a delivery that met its own departure.
        assertNotNull(app.getSharedPreferences("notifications", Context.MODE_PRIVATE).getString("426_Hpbg", null));

        // a day later the push meets tomorrow's departure: the one-time setting is removed
        serverClockAt(1, 11, 0);
        deliver("426_Hpbg", false);
        settle();
        // The push meeting another day's departure removed the stored setting.
        assertNull(app.getSharedPreferences("notifications", Context.MODE_PRIVATE).getString("426_Hpbg", null));
        NotificationsActivity list = Robolectric.setupActivity(NotificationsActivity.class);
        // The notifications list screen shows its empty view, so the removal is visible there too.
        assertEquals(View.VISIBLE, list.findViewById(R.id.notifications_empty).getVisibility());
    }

    /** Saved as the detail screen saves a recurring subscription for every weekday. */
    private void subscribe(String train, String at, String destination, boolean cancellations, boolean delays) {
        NotificationSettings s = new NotificationSettings();
        s.enabled = true;
        // State 2 is the recurring kind, matching the every-weekday flags set below.
        s.state = 2;
        s.check = "check";
        s.train = train;
        s.at = at;
        s.time = "2000-01-01T00:00:00.000+01:00";
        s.destination = destination;
        s.cancellations = cancellations;
        s.delays = delays;
        s.monday = s.tuesday = s.wednesday = s.thursday = s.friday = s.saturday = s.sunday = true;
        // Serialised with the app's own NotificationSettings adapter, so the stored JSON is in the
        // form the app reads back.
        app.getSharedPreferences("notifications", Context.MODE_PRIVATE).edit()
                .putString(train + "_" + at, new Moshi.Builder().build().adapter(NotificationSettings.class).toJson(s)).commit();
    }

    private void deliver(String topic, boolean back) {
        Bundle b = new Bundle();
        // Firebase sets "from" to "/topics/" plus the topic for topic messages, and that prefix is
        // copied here.
        b.putString("from", "/topics/" + topic);
        b.putLong("google.sent_time", System.currentTimeMillis());
        b.putString("back", String.valueOf(back));
        // A new service instance is set up for each delivery, and onMessageReceived is called
        // directly on the test thread.
        Robolectric.setupService(AppFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(b));
    }

    /** Waits for the checks the deliveries started (their worker threads) to end. */
    private List<Notification> settle() throws InterruptedException {
        // The loop polls every 50 ms for up to 400 rounds (about 20 s). Once a check has been seen
        // running, it stops at the first round where none is running. If none shows up in the
        // first 41 rounds (about 2 s), it stops anyway, which covers deliveries that start no
        // check. Example: busy is first seen at round 3 and gone at round 10, so the loop breaks
        // at round 10.
        boolean seen = false;
        for (int i = 0; i < 400; i++) {
            boolean busy = checking();
            if (seen && !busy) break;
            seen |= busy;
            if (!seen && i >= 40) break;
            Thread.sleep(50);
            // Idling runs whatever the worker threads posted to the main thread before the next
            // poll.
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static boolean checking() {
        for (StackTraceElement[] trace : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : trace) {
                // A prefix match also catches the receiver's nested and anonymous classes, whose
                // names continue after a '$'.
                if (e.getClassName().startsWith(NotificationAlarmReceiver.class.getName())) return true;
            }
        }
        return false;
    }

    private boolean estimateKnown(String train, String at) throws Exception {
        // Asks for departure announcements of the train at the station that have an estimated time
        // but no actual time, so a non-empty result means a delay is known and the train has not
        // left yet.
        TVDTO.Main m = DataFetcher.fetchTv(app, "<REQUEST><LOGIN authenticationkey=\"k\"/><QUERY objecttype=\"TrainAnnouncement\" schemaversion=\"1.4\">"
                + "<FILTER><AND><EQ name=\"AdvertisedTrainIdent\" value=\"" + train + "\"/><EQ name=\"LocationSignature\" value=\"" + at + "\"/>"
                + "<EQ name=\"ActivityType\" value=\"Avgang\"/><EXISTS name=\"EstimatedTimeAtLocation\" value=\"true\"/><EXISTS name=\"TimeAtLocation\" value=\"false\"/></AND></FILTER>"
                + "<INCLUDE>ActivityId</INCLUDE></QUERY></REQUEST>", false);
        return m.RESPONSE.RESULT[0].TrainAnnouncement != null && m.RESPONSE.RESULT[0].TrainAnnouncement.length > 0;
    }

    private static Notification withText(List<Notification> posted, String text) {
        // Exact match on the notification's main text; returns the first match, or null if there
        // is none.
        for (Notification n : posted) if (text.equals(text(n))) return n;
        return null;
    }

    private static String title(Notification n) {
        // String.valueOf turns a missing extra into "null", so callers never compare against a
        // null reference.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
