/*
 * Drives the train statistics screen under Robolectric and checks it against the announcement data
 * the test server returns for the same train and station. Each test builds the screen from an
 * intent, then runs the main looper with the clock moving until the screen's isLoading flag
 * clears. It then compares the list, the percentages, the menu export and the started intents with
 * values worked out here from the server's JSON. Two tests set the service URL system property to
 * a local socket that accepts connections and drops them, which drives the failure paths. The
 * controller field and the waitFor and server helpers come from the base class.
 */
package com.elvitra.tagtavlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class StatsActivityTest extends StandInTest {
    /**
     * Gives each test a fresh directory for the exported file, which JUnit deletes after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Opens the screen as the train detail's stats button does. */
    private StatsActivity open(String destination) throws Exception {
        return start(intent(destination));
    }

    /**
     * Train 421 at station Sod, departures, short station names and the given destination; locs is
     * put as null, so the extra exists but holds no list.
     */
    private static Intent intent(String destination) {
        return new Intent(RuntimeEnvironment.getApplication(), StatsActivity.class)
                .putExtra("train", "421")
                .putExtra("station_signature", "Sod")
                .putExtra("station_name", "Södertälje syd")
                .putExtra("is_departures", true)
                .putExtra("long_station_names", false)
                .putExtra("destination", destination)
                .putStringArrayListExtra("locs", null);
    }

    private StatsActivity start(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume before the looper is ticked
        // below.
        controller = Robolectric.buildActivity(StatsActivity.class, intent).setup();
        StatsActivity activity = (StatsActivity) controller.get();
        // The first frame, with the toolbar's menu, comes while the first load runs
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        waitLoaded(activity);
        return activity;
    }

    /** Waits with the clock moving on, as the screen's delayed steps need. */
    private static void waitTicking(BooleanSupplier condition) throws Exception {
        // Each try advances the main looper's clock by 50 ms before testing the condition, so
        // runnables posted with a delay get to run; waitFor decides how often it retries and when
        // it gives up.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    private static void waitLoaded(final StatsActivity activity) throws Exception {
        // isLoading is read after each tick, and the extra 300 ms afterwards lets anything posted
        // with up to that delay run before the caller asserts.
        waitTicking(() -> !activity.isLoading.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static RecyclerView.Adapter rows(Activity activity) {
        return ((RecyclerView) activity.findViewById(R.id.stats_list)).getAdapter();
    }

    /** The station's past announcements as the service gives them. */
    private JsonNode stats(String station) throws Exception {
        // Descends RESPONSE, then the first RESULT, then TrainAnnouncement; if a level is missing,
        // get returns null and the next get throws NullPointerException.
        return new ObjectMapper().readTree(new URL(server.url() + "/stats.json?id=421&loc=" + station))
                .get("RESPONSE").get("RESULT").get(0).get("TrainAnnouncement");
    }

    /**
     * Keeps rows of one activity type and, if a destination is given, only those whose first
     * ToLocation has that name. path() yields missing nodes rather than null, so a row without
     * ToLocation reads as empty text and is dropped whenever a destination is set.
     */
    private static List<JsonNode> filter(JsonNode rows, String activityType, String destination) {
        List<JsonNode> list = new ArrayList<>();
        for (JsonNode row : rows)
            if (row.path("ActivityType").asText().equals(activityType) && (destination == null
                    || row.path("ToLocation").path(0).path("LocationName").asText().equals(destination)))
                list.add(row);
        return list;
    }

    private static long millis(JsonNode time) {
        // Parses an offset date-time and reduces it to epoch milliseconds, so times written with
        // different offsets still compare correctly.
        return OffsetDateTime.parse(time.asText()).toInstant().toEpochMilli();
    }

    private static String share(int count, int total) {
        // For example, 1 of 3 is 33.33, which rounds to 33%, and 2 of 3 is 66.67, which rounds to
        // 67%; a zero total gives 0% instead of dividing by zero.
        return total > 0 ? Math.round(count / (float) total * 100.0f) + "%" : "0%";
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsThePastRunsWithTheSharesLateAndCanceled() throws Exception {
        StatsActivity activity = open("G");
        List<JsonNode> expected = filter(stats("Sod"), "Avgang", "G");
        // The percentages below only mean something if at least one departure at Sod goes towards
        // G.
        assertFalse(expected.isEmpty());
        assertEquals(expected.size(), rows(activity).getItemCount());

        int late = 0, canceled = 0;
        for (JsonNode row : expected) {
            // A run is canceled if its Canceled flag is true or if any Deviation entry is exactly
            // "Inställt". The quotes inside the contains check stop longer deviation texts that
            // merely include the word from matching.
            boolean isCanceled = row.path("Canceled").asBoolean() || row.path("Deviation").toString().contains("\"Inställt\"");
            if (isCanceled)
                canceled++;
            else if (row.has("TimeAtLocation") ? millis(row.get("TimeAtLocation")) >= millis(row.get("AdvertisedTimeAtLocation")) + 300000
                    : row.has("EstimatedTimeAtLocation"))
                late++;
        }
        assertEquals(share(late, expected.size()), text(activity, R.id.stats_5minlate_perc));
        assertEquals(share(canceled, expected.size()), text(activity, R.id.stats_canceled_perc));
        // After loading, the list's refresh layout is shown and the loading view is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stats_list_srl).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.stats_loading).getVisibility());
    }

    @Test
    public void theStationDirectionDestinationAndFutureChoicesRefilterTheRuns() throws Exception {
        // Not the train's destination: nothing matches until all destinations are shown
        StatsActivity activity = open("Hpbg");
        assertEquals(0, rows(activity).getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_stats).getVisibility());

        // Showing all destinations widens the list to every departure at Sod.
        activity.findViewById(R.id.stats_show_all_destinations).performClick();
        waitLoaded(activity);
        assertEquals(filter(stats("Sod"), "Avgang", null).size(), rows(activity).getItemCount());

        // Only the activity type changes here; the all-destinations choice stays, so the count
        // equals every arrival row.
        activity.findViewById(R.id.stats_arrivals).performClick();
        waitLoaded(activity);
        int arrivals = filter(stats("Sod"), "Ankomst", null).size();
        assertEquals(arrivals, rows(activity).getItemCount());

        // Coming runs are not in the stats JSON, so only a larger count is checked, not an exact
        // one.
        activity.findViewById(R.id.stats_show_future).performClick();
        waitLoaded(activity);
        assertTrue("future runs are added", rows(activity).getItemCount() > arrivals);

        // Another station of the train: it starts at Stockholm C, so it has no arrivals there
        Spinner spinner = activity.findViewById(R.id.stats_loc_spinner);
        // Finds the spinner entry tagged Cst; if several match, the last one wins, and -1 means
        // none does.
        int cst = -1;
        for (int i = 0; i < spinner.getAdapter().getCount(); i++)
            if (((TaggedStringStr) spinner.getAdapter().getItem(i)).tag.equals("Cst"))
                cst = i;
        assertTrue("the train's stations are offered", cst >= 0);
        spinner.setSelection(cst);
        // The listener is also called directly with the same position, so the station change is
        // handled whenever the spinner itself would report it.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, cst, cst);
        waitLoaded(activity);
        assertEquals("Cst", activity.stationSignature);
        // Still on arrivals, and the train starts at Cst, so no row matches.
        assertEquals(0, rows(activity).getItemCount());

        activity.findViewById(R.id.stats_departures).performClick();
        waitLoaded(activity);
        // Back on departures with coming runs still shown, the list is longer than the past
        // departures at Cst.
        assertTrue(rows(activity).getItemCount() > filter(stats("Cst"), "Avgang", null).size());
    }

    @Test
    public void tappingARunOpensThatDaysDetail() throws Exception {
        StatsActivity activity = open("G");
        RecyclerView list = activity.findViewById(R.id.stats_list);
        RecyclerView.Adapter adapter = list.getAdapter();
        // The first row is created and bound by hand rather than by laying out the list, so the
        // click goes through the row's own listener.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, 0);
        String time = ((TextView) holder.itemView.findViewById(R.id.stats_item_advtime)).getText().toString();
        holder.itemView.performClick();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TrainDetailActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);
        assertEquals("421", started.intent.getStringExtra("item_train"));
        assertEquals("Sod", started.intent.getStringExtra("item_station"));
        // The first ten characters of the shown advertised time, a yyyy-MM-dd prefix, become the
        // day the detail is opened with.
        assertEquals(time.substring(0, 10), started.intent.getStringExtra("force_history"));
        assertTrue(started.intent.getBooleanExtra("force_nostats", false));

        // A run without an advertised time has no day to open
        RecyclerView.Adapter undated = activity.new SimpleItemRecyclerViewAdapter(Collections.singletonList(new StatsItem("", "", "", false, false, false)));
        holder = undated.createViewHolder(list, 0);
        undated.bindViewHolder(holder, 0);
        holder.itemView.performClick();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /** Exports from the menu into a new file, as the user picks it; returns its lines. */
    private List<String> export(StatsActivity activity) throws Exception {
        Toolbar toolbar = activity.findViewById(R.id.stats_toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_export_csv).isEnabled());
        shadowOf(activity).clickMenuItem(R.id.action_export_csv);
        // The menu item opens a confirmation dialog, and its positive button leads on to the
        // document picker.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("text/csv", picker.intent.getType());
        final File file = folder.newFile();
        // The picker's result is faked with a file Uri in the temporary folder, so the screen
        // writes the export there.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        final String exported = activity.getString(R.string.data_exported);
        // The test ticks the clock until the snackbar shows the data_exported text, and only then
        // reads the file.
        waitTicking(() -> activity.findViewById(R.id.snackbar_text) != null && exported.equals(text(activity, R.id.snackbar_text)));

        List<String> lines = Files.readAllLines(file.toPath());
        // Only the leading header columns up to AdvertisedTimeAtLocation are checked; more may
        // follow.
        assertTrue(lines.toString(), !lines.isEmpty() && lines.get(0).startsWith(
                "AdvertisedTrainIdent,LocationSignature,LocationName,ActivityType,ProductInformation,AdvertisedTimeAtLocation,"));
        return lines;
    }

    @Test
    public void exportWritesTheRunsAsCsv() throws Exception {
        StatsActivity activity = open("G");
        List<String> lines = export(activity);
        String csv = String.join("\n", lines);
        // Every shown (past) run is a row; the cached coming runs follow them
        for (JsonNode row : stats("Sod"))
            assertTrue(row.toString(), csv.contains(row.get("AdvertisedTimeAtLocation").asText()));
        // After removing the header line, there are more data lines than past rows, which shows
        // the coming runs were appended.
        assertTrue(lines.size() - 1 > stats("Sod").size());
    }

    @Test
    public void exportAfterAFailedLoadWritesTheHeaderAlone() throws Exception {
        // A service that takes the first request and drops it once the screen shows its menu
        ServerSocket service = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // The property is set before the activity is built, so the first load already goes to this
        // socket.
        System.setProperty("tagtavlan.service.url", "http://127.0.0.1:" + service.getLocalPort());
        controller = Robolectric.buildActivity(StatsActivity.class, intent("G")).setup();
        StatsActivity activity = (StatsActivity) controller.get();
        // Ticks 20 ms before accepting, as the comment above describes, so the menu exists before
        // the load fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            // accept blocks until the screen connects, and the connection is closed without a
            // reply; the finally closes the listening socket, so any later connection is refused.
            service.accept().close();
        } finally {
            service.close();
        }
        waitLoaded(activity);
        assertEquals(0, rows(activity).getItemCount());
        // With no rows loaded, the exported file holds only the header line.
        assertEquals(1, export(activity).size());
    }

    @Test
    public void theHistoryLinkOpensTheSameScreen() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://railboard.example/historik/421"));
        Context context = RuntimeEnvironment.getApplication();
        // Querying the package manager with the VIEW intent checks that exactly one activity, the
        // stats screen, handles this link.
        List<ResolveInfo> handlers = context.getPackageManager().queryIntentActivities(link, 0);
        assertEquals(1, handlers.size());
        assertEquals(StatsActivity.class.getName(), handlers.get(0).activityInfo.name);

        // setClass keeps the link's action and data, so the screen starts from the link without
        // any of the usual extras.
        StatsActivity activity = start(link.setClass(context, StatsActivity.class));
        // No station in the link: the stored station, Stockholm C at first
        assertEquals("Cst", activity.stationSignature);
        // The count is past departures at Cst towards G, and the subtitle names G as the
        // destination, although the link carries neither.
        assertEquals(filter(stats("Cst"), "Avgang", "G").size(), rows(activity).getItemCount());
        assertEquals(activity.getString(R.string.train_without_name_to, "421",
                StationManager.instance().getName(activity, "G", false)),
                String.valueOf(((Toolbar) activity.findViewById(R.id.stats_toolbar)).getSubtitle()));
    }

    @Test
    public void losingTheNetworkDuringALoadShowsTheNetworkMessageAndAnEmptyList() throws Exception {
        // A service that takes the request and then drops the connection
        final ServerSocket hanging = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        System.setProperty("tagtavlan.service.url", "http://127.0.0.1:" + hanging.getLocalPort());
        // This intent carries only the train and the station, without the direction or destination
        // extras.
        controller = Robolectric.buildActivity(StatsActivity.class, new Intent(RuntimeEnvironment.getApplication(), StatsActivity.class)
                .putExtra("train", "421").putExtra("station_signature", "Sod").putExtra("station_name", "Södertälje syd")).setup();
        StatsActivity activity = (StatsActivity) controller.get();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network is reported, so the failed load should be shown as a network problem.
        shadowOf(cm).setActiveNetworkInfo(null);
        // The thread accepts and closes every connection in a loop, so retries fail as well.
        // Closing the server socket makes accept throw, which ends the thread.
        Thread dropper = new Thread(() -> {
            try {
                while (true) {
                    Socket s = hanging.accept();
                    s.close();
                }
            } catch (Exception e) {
                // closed at the end of the test
            }
        });
        dropper.start();
        try {
            waitLoaded(activity);
        } finally {
            hanging.close();
        }
        // The snackbar shows the no_network text, and the list stays empty.
        assertEquals(activity.getString(R.string.no_network), text(activity, R.id.snackbar_text));
        assertEquals(0, rows(activity).getItemCount());
    }
}
