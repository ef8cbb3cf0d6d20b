/*
 * Runs DataFetcher and StationManager against the test server that StandInTest provides through
 * its server and context fields. Each test sends the same XML requests the app builds, mostly
 * through the departures helper, and checks what the parsers make of the replies: station lookups,
 * departure order and included fields, empty results, change-id updates, a network failure, and
 * the map, statistics, history and single-train replies. The failure test stops the server itself.
 */
package com.elvitra.tagtavlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;

/**
 * DataFetcher and StationManager against the stand-in server: the queries the app builds, the
 * replies its parsers read.
 */
@RunWith(RobolectricTestRunner.class)
public class DataFetcherServerTest extends StandInTest {
    /**
     * Opens every request; the departures query appends its QUERY element and closes the REQUEST.
     */
    private static final String LOGIN = "<REQUEST><LOGIN authenticationkey=\"YOUR_API_KEY\"/>";

    /** The list's departures query for a station (full load), with the given station and includes. */
    private static String departures(String station, String changeId, String includes) {
        // The query asks for departures at the station up to fourteen days ahead. A train counts
        // if its advertised time is after now, or if it has no actual time yet and its advertised,
        // estimated or valid planned time is within the last six minutes. A train that is not
        // cancelled, has the given deviation and is advertised within the last six hours also
        // counts. Passing "0" as changeId asks for a full load, and includes is inserted just
        // before the closing QUERY tag.
        return LOGIN + "<QUERY objecttype=\"TrainAnnouncement\" schemaversion=\"1.4\" limit=\"150\" changeid=\"" + changeId + "\""
                + " orderby=\"AdvertisedTimeAtLocation\"><FILTER><AND><EQ name=\"ActivityType\" value=\"Avgang\"/>"
                + "<EQ name=\"Advertised\" value=\"true\"/><EQ name=\"LocationSignature\" value=\"" + station + "\"/>"
                + "<LT name=\"AdvertisedTimeAtLocation\" value=\"$dateadd(14.00:00)\"/>"
                + "<OR><GT name=\"AdvertisedTimeAtLocation\" value=\"$now\"/><AND><EXISTS name=\"TimeAtLocation\" value=\"false\"/>"
                + "<OR><GT name=\"AdvertisedTimeAtLocation\" value=\"$dateadd(-0.00:06)\"/><GT name=\"EstimatedTimeAtLocation\" value=\"$dateadd(-0.00:06)\"/>"
                + "<AND><GT name=\"PlannedEstimatedTimeAtLocation\" value=\"$dateadd(-0.00:06)\"/><EQ name=\"PlannedEstimatedTimeAtLocationIsValid\" value=\"true\"/></AND>"
                + "<AND><GT name=\"AdvertisedTimeAtLocation\" value=\"$dateadd(-0.06:00)\"/><EQ name=\"Canceled\" value=\"false\"/><IN name=\"Deviation\" value=\"Inv\u00e4nta tid\"/></AND>"
                + "</OR></AND></OR></AND></FILTER>" + includes + "</QUERY></REQUEST>";
    }

    private static long millis(String time) {
        // Takes ISO timestamps that carry an offset; a time without one throws a parse exception.
        return OffsetDateTime.parse(time).toInstant().toEpochMilli();
    }

    @Test
    public void stationManagerLoadsTheStations() throws Exception {
        StationManager stations = StationManager.instance();
        assertTrue(stations.ensureLoaded(context));
        assertEquals("Stockholm C", stations.getFullName(context, "Cst"));
        assertEquals("G", stations.getSignatureByName(context, "Göteborg C"));
        // Only prognosticated stations get display names
        assertTrue(stations.getSignatures(context, false).contains("U"));
        assertFalse(stations.getSignatures(context, false).contains("Hgl"));
        assertTrue(stations.getSignatures(context, true).contains("Hgl"));
        LatLng g = stations.getLatLng("G");
        // The coordinates are compared to within 1e-4 degrees.
        assertEquals(57.7089, g.latitude, 1e-4);
        assertEquals(11.9734, g.longitude, 1e-4);
        assertTrue(Arrays.asList(stations.getOperators(context)).contains("SJ"));
        assertTrue(Arrays.asList(stations.getProductInformation(context)).contains("SJ Snabbtåg"));
    }

    @Test
    public void departuresComeForTheStationInTimeOrderWithOnlyTheIncludedFields() throws Exception {
        TVDTO.Main reply = DataFetcher.fetchTv(context, departures("Cst", "0", "<INCLUDE>ActivityType</INCLUDE>"
                + "<INCLUDE>LocationSignature</INCLUDE><INCLUDE>AdvertisedTrainIdent</INCLUDE><INCLUDE>AdvertisedTimeAtLocation</INCLUDE>"
                + "<INCLUDE>Canceled</INCLUDE><INCLUDE>ToLocation.LocationName</INCLUDE>"), true);
        TVDTO.TrainAnnouncement[] rows = reply.RESPONSE.RESULT[0].TrainAnnouncement;
        assertNotNull(reply.RESPONSE.RESULT[0].INFO.LASTCHANGEID);
        // Fourteen days hold more departures than one page
        assertEquals(150, rows.length);
        long previous = 0;
        for (TVDTO.TrainAnnouncement row : rows) {
            assertEquals("Avgang", row.ActivityType);
            assertEquals("Cst", row.LocationSignature);
            assertNotNull(row.AdvertisedTrainIdent);
            assertNotNull(row.ToLocation[0].LocationName);
            // Times must not decrease; equal times are allowed because previous is compared with
            // >=.
            assertTrue(millis(row.AdvertisedTimeAtLocation) >= previous);
            previous = millis(row.AdvertisedTimeAtLocation);
            // Fields not listed in an INCLUDE element must come back null.
            assertNull(row.ActivityId);
            assertNull(row.TrackAtLocation);
            assertNull(row.ProductInformation);
            assertNull(row.ScheduledDepartureDateTime);
        }
        // The data set's cancelled train is among them
        boolean cancelled = false;
        for (TVDTO.TrainAnnouncement row : rows)
            cancelled |= row.AdvertisedTrainIdent.equals("535") && row.Canceled;
        assertTrue(cancelled);
    }

    @Test
    public void aFilterMatchingNothingGivesAnEmptyResult() throws Exception {
        TVDTO.Main reply = DataFetcher.fetchTv(context, departures("Xyz", "0", "<INCLUDE>AdvertisedTrainIdent</INCLUDE>"), true);
        TVDTO.Result result = reply.RESPONSE.RESULT[0];
        // A filter that matches nothing gives an empty array rather than null, with no ERROR and
        // still a change id for the next query.
        assertEquals(0, result.TrainAnnouncement.length);
        assertNull(result.ERROR);
        assertNotNull(result.INFO.LASTCHANGEID);
    }

    @Test
    public void aChangeIdQueryReturnsOnlyTheChanges() throws Exception {
        String includes = "<INCLUDE>AdvertisedTrainIdent</INCLUDE><INCLUDE>Deleted</INCLUDE><INCLUDE>ModifiedTime</INCLUDE>";
        // Taken before the full load, so every change returned afterwards should be modified no
        // earlier than this.
        long asked = System.currentTimeMillis();
        TVDTO.Main full = DataFetcher.fetchTv(context, departures("Cst", "0", includes), true);
        String changeId = full.RESPONSE.RESULT[0].INFO.LASTCHANGEID;
        TVDTO.Main changes = DataFetcher.fetchTv(context, departures("Cst", changeId, includes)
                .replace(" changeid=", " includedeletedobjects=\"true\" changeid="), true);
        TVDTO.TrainAnnouncement[] rows = changes.RESPONSE.RESULT[0].TrainAnnouncement;
        assertTrue(rows.length < full.RESPONSE.RESULT[0].TrainAnnouncement.length);
        for (TVDTO.TrainAnnouncement row : rows)
            assertTrue(row.ModifiedTime, millis(row.ModifiedTime) >= asked - 1000);
        assertNotNull(changes.RESPONSE.RESULT[0].INFO.LASTCHANGEID);
    }

    @Test
    public void aFailedPostWithoutNetworkIsAnIOException() throws Exception {
        server.stop();
        // With the server stopped and no active network, the post must fail with an IOException;
        // reaching fail() means it returned normally.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        try {
            DataFetcher.postTvRequest(context, departures("Cst", "0", ""), false);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void theServiceRepliesParse() throws Exception {
        TSDTO.Map map = DataFetcher.fetchMap(context, "sv");
        assertTrue(map.timestamp > 0);
        assertTrue(map.trains.length > 0);
        for (TSDTO.Train train : map.trains)
            assertTrue(train.id, train.lat > 55 && train.lat < 61 && train.lng > 11 && train.lng < 19);

        // A train's past runs at a station, newest first
        TVDTO.TrainAnnouncement[] stats = DataFetcher.fetchStats(context, "426", "Cst").RESPONSE.RESULT[0].TrainAnnouncement;
        assertTrue(stats.length >= 28);
        for (int i = 0; i < stats.length; i++) {
            assertEquals("426", stats[i].AdvertisedTrainIdent);
            assertEquals("Cst", stats[i].LocationSignature);
            assertTrue(millis(stats[i].AdvertisedTimeAtLocation) < System.currentTimeMillis());
            if (i > 0)
                assertTrue(millis(stats[i].AdvertisedTimeAtLocation) < millis(stats[i - 1].AdvertisedTimeAtLocation));
        }

        // Yesterday's run of the delayed train, from its first stop to its last
        String yesterday = LocalDate.now(ZoneId.of("Europe/Stockholm")).minusDays(1).toString();
        TVDTO.TrainAnnouncement[] history = DataFetcher.fetchHistory(context, "426", yesterday, "Cst").RESPONSE.RESULT[0].TrainAnnouncement;
        // Rows run from the first stop, G, to the last, Cst, and each one must already have an
        // actual time.
        assertEquals("G", history[0].LocationSignature);
        assertEquals("Cst", history[history.length - 1].LocationSignature);
        for (TVDTO.TrainAnnouncement row : history) {
            assertTrue(row.ScheduledDepartureDateTime.startsWith(yesterday));
            assertNotNull(row.TimeAtLocation);
        }
        assertNotNull(history[history.length - 1].EstimatedTimeAtLocation);

        // The map's first train id is passed for both of the first two arguments, together with
        // that train's scheduled date.
        TSDTO.Train train = DataFetcher.fetchTrain(context, map.trains[0].id, map.trains[0].id, null, map.trains[0].schedDate);
        assertEquals(map.trains[0].id, train.id);
        List<String> stops = Arrays.asList("Cst", "U", "Arnc", "Hgl", "Sod", "Nk", "Lp", "Hpbg", "Sk", "G");
        // The next stop must be one of the listed stations; the failure message shows the value
        // received.
        assertTrue(train.next, stops.contains(train.next));
    }
}
