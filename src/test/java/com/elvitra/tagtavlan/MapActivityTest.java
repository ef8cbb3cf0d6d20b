/*
 * Runs MapActivity under Robolectric against the local test server and checks its train markers
 * against the server's own map.json reply. open starts the activity with a fixed position and
 * station, mapOf gets the GoogleMap through the map fragment's async callback, and each test waits
 * until markers exist and loading is clear. The tests cover the full marker set and its refresh a
 * minute later, marker colours, tapping a train to draw its route and open its detail, and the
 * error shown when the service cannot be reached.
 */
package com.elvitra.tagtavlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest extends StandInTest {
    /** Opens the map as the main drawer does: the station's position, signature and name. */
    private MapActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
                .putExtra("start_position", new LatLng(59.3306, 18.0575))
                .putExtra("station_signature", "Cst")
                .putExtra("station_name", "Stockholm C");
        // Kept in the inherited controller field; idling afterwards runs work posted during
        // startup.
        controller = Robolectric.buildActivity(MapActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return (MapActivity) controller.get();
    }

    private static GoogleMap mapOf(MapActivity activity) {
        final GoogleMap[] map = new GoogleMap[1];
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
        // The callback is delivered through the main looper, so the looper is idled before map[0]
        // is read.
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // Fails here if no map was ever delivered, rather than with a later null dereference.
        assertNotNull(map[0]);
        return map[0];
    }

    private List<String> runningTrainTitles() throws Exception {
        // Reads the server's map data directly to build the expected marker titles.
        JsonNode reply = new ObjectMapper().readTree(new URL(server.url() + "/map.json?lang=en"));
        List<String> titles = new ArrayList<>();
        for (JsonNode train : reply.get("trains"))
            if (train.get("rot").asDouble() >= 0)
                titles.add(train.get("name").asText() + " " + train.get("id").asText());
        return titles;
    }

    private static List<String> titles(List<Marker> markers) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : markers)
            titles.add(marker.getTitle());
        return titles;
    }

    @Test
    public void showsEveryRunningTrainAndRefreshesEachMinute() throws Exception {
        final MapActivity activity = open();
        final GoogleMap map = mapOf(activity);
        waitFor(() -> !map.getMarkers().isEmpty() && !activity.loading);

        List<String> expected = runningTrainTitles();
        assertFalse("the data set has trains under way", expected.isEmpty());
        List<String> shown = titles(map.getMarkers());
        // Containment both ways checks the same titles appear, with no extra or missing train.
        assertTrue(shown + " vs " + expected, shown.containsAll(expected) && expected.containsAll(shown));
        TextView info = activity.findViewById(R.id.map_info);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertTrue(info.getText().toString(), info.getText().toString().contains(activity.getString(R.string.updated) + ": "));
        assertEquals(View.GONE, activity.findViewById(R.id.map_loading).getVisibility());

        // One minute later the markers are fetched and placed again
        Marker first = map.getMarkers().get(0);
        // Advancing the looper clock 61 seconds runs the one-minute refresh timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitFor(() -> first.isRemoved() && !map.getMarkers().isEmpty() && !activity.loading);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eachTrainIsDrawnInItsLinesColour() throws Exception {
        final MapActivity activity = open();
        final GoogleMap map = mapOf(activity);
        waitFor(() -> !map.getMarkers().isEmpty() && !activity.loading);
        Map<String, String> colours = new HashMap<>();
        for (JsonNode train : new ObjectMapper().readTree(new URL(server.url() + "/map.json?lang=en")).get("trains"))
            colours.put(train.get("id").asText(), train.get("color").asText());
        for (Marker marker : map.getMarkers()) {
            // The expected colour is the server's color for the train id stored in the marker tag.
            int colour = Color.parseColor(colours.get(((MapActivity.MarkerTag) marker.getTag()).trainId));
            Bitmap icon = marker.getIcon().getBitmap();
            int opaque = 0;
            for (int x = 0; x < icon.getWidth(); x++)
                for (int y = 0; y < icon.getHeight(); y++)
                    if (Color.alpha(icon.getPixel(x, y)) == 255) {
                        opaque++;
                        assertEquals(marker.getTitle(), Integer.toHexString(colour), Integer.toHexString(icon.getPixel(x, y)));
                    }
            // An icon with no opaque pixel at all fails, so an empty bitmap cannot pass.
            assertTrue(opaque > 0);
        }
    }

    @Test
    public void tappingATrainDrawsItsRouteAndItsInfoWindowOpensTheDetail() throws Exception {
        final MapActivity activity = open();
        final GoogleMap map = mapOf(activity);
        waitFor(() -> !map.getMarkers().isEmpty() && !activity.loading);
        int trains = map.getMarkers().size();
        Marker train = map.getMarkers().get(0);
        MapActivity.MarkerTag tag = (MapActivity.MarkerTag) train.getTag();

        map.performMarkerClick(train);
        // Two polylines appear once the tapped train's route has loaded.
        waitFor(() -> map.getPolylines().size() == 2);
        // At least two station markers are added next to the train markers.
        assertTrue("station markers", map.getMarkers().size() >= trains + 2);
        assertEquals(train, map.getInfoWindowMarker());

        map.performInfoWindowClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TrainDetailActivity.class.getName(), started.intent.getComponent().getClassName());
        // The detail is started for a result with request code 1.
        assertEquals(1, started.requestCode);
        assertEquals(tag.trainId, started.intent.getStringExtra("item_train"));
        assertEquals(train.getTitle(), started.intent.getStringExtra("item_train_name"));
        assertEquals(tag.scheduledDate, started.intent.getStringExtra("item_train_time_sched"));
        assertEquals("Cst", started.intent.getStringExtra("item_station"));

        // Closing the info window takes the route away
        map.performMapClick();
        assertTrue(map.getPolylines().isEmpty());
    }

    @Test
    public void showsTheErrorWhenTheServiceCannotBeReached() throws Exception {
        // Port 0 takes any free port; stopping the server right after leaves an address that
        // refuses connections.
        StandInServer stopped = StandInServer.start(0);
        // The service url property is pointed at the stopped server before the activity starts.
        System.setProperty("tagtavlan.service.url", stopped.url());
        stopped.stop();
        final MapActivity activity = open();
        mapOf(activity);
        // A lastRefreshMillis above -1 marks a finished attempt, the failed one included.
        waitFor(() -> activity.lastRefreshMillis > -1 && !activity.loading);
        shadowOf(Looper.getMainLooper()).idle();
        // snackbar_text is the id of the Material Snackbar's message view, so finding it shows a
        // Snackbar is up.
        TextView message = activity.findViewById(R.id.snackbar_text);
        assertNotNull("a message is shown", message);
        assertFalse(message.getText().toString().isEmpty());
        assertEquals(View.GONE, activity.findViewById(R.id.map_loading).getVisibility());
    }
}
