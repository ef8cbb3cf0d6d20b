/*
 * Unit tests for helpers used by the train lists: reordering of announcements, the two
 * comparators, the two-way map, JSON round trips through Moshi, and one full fetch against the
 * test server. The reorder and comparator tests build announcements through the ann and main
 * helpers, which set only the fields those tests use. The fetch test starts its own server through
 * StandInTest and stops it in a finally block, so a failed assertion still shuts it down.
 */
package com.elvitra.tagtavlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.google.android.gms.internal.base.zaa;
import com.google.android.gms.internal.base.zab;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    private static TVDTO.TrainAnnouncement ann(String type, String sig, String time) {
        TVDTO.TrainAnnouncement a = new TVDTO.TrainAnnouncement();
        a.ActivityType = type;
        a.LocationSignature = sig;
        a.AdvertisedTimeAtLocation = time;
        return a;
    }

    /**
     * Wraps the announcements in a response with exactly one result, the shape
     * reorderTrainAnnouncements reads.
     */
    private static TVDTO.Main main(TVDTO.TrainAnnouncement... anns) {
        TVDTO.Main m = new TVDTO.Main();
        m.RESPONSE = new TVDTO.Response();
        m.RESPONSE.RESULT = new TVDTO.Result[]{new TVDTO.Result()};
        m.RESPONSE.RESULT[0].TrainAnnouncement = anns;
        return m;
    }

    @Test
    public void reorderMovesDepartureBehindItsArrival() {
        TVDTO.TrainAnnouncement anX = ann("Ankomst", "X", null), anY = ann("Ankomst", "Y", null),
                avX = ann("Avgang", "X", null), anZ = ann("Ankomst", "Z", null);
        TVDTO.Main m = main(anX, anY, avX);
        // The departure at X is moved to sit right behind the arrival at X, pushing the arrival at
        // Y back one place: (anX, anY, avX) becomes (anX, avX, anY).
        Common.reorderTrainAnnouncements(m);
        assertEquals(Arrays.asList(anX, avX, anY), Arrays.asList(m.RESPONSE.RESULT[0].TrainAnnouncement));

        // one move per departure: a second arrival at Y further back stays where it is
        TVDTO.TrainAnnouncement anY2 = ann("Ankomst", "Y", null);
        m = main(anY, anX, anY2, avX);
        Common.reorderTrainAnnouncements(m);
        // Trace: avX moves up behind anX, so anY2 ends up last while anY stays first, giving (anY,
        // anX, avX, anY2).
        assertEquals(Arrays.asList(anY, anX, avX, anY2), Arrays.asList(m.RESPONSE.RESULT[0].TrainAnnouncement));

        // already in order: unchanged
        m = main(anZ, anX, avX, anY);
        Common.reorderTrainAnnouncements(m);
        assertEquals(Arrays.asList(anZ, anX, avX, anY), Arrays.asList(m.RESPONSE.RESULT[0].TrainAnnouncement));

        // a failure half-way puts back the original order
        TVDTO.TrainAnnouncement broken = ann(null, "Q", null);
        m = main(anX, anY, avX, broken);
        Common.reorderTrainAnnouncements(m);
        assertEquals(Arrays.asList(anX, anY, avX, broken), Arrays.asList(m.RESPONSE.RESULT[0].TrainAnnouncement));

        // no result at all is left alone
        Common.reorderTrainAnnouncements(null);
        Common.reorderTrainAnnouncements(new TVDTO.Main());
    }

    @Test
    public void binderProxySendsTheCallersTransactionCode() throws Exception {
        final List<Integer> codes = new ArrayList<>();
        // The overridden X3 records each code it receives, so the list shows which codes reach the
        // stub and in what order.
        zab stub = new zab("descriptor") {
            @Override
            protected boolean X3(int code, Parcel data, Parcel reply, int flags) {
                codes.add(code);
                return true;
            }
        };
        new zaa(stub, "descriptor") {
            {
                H0(5, a()).recycle();
                X3(7, a());
            }
        };
        // Both codes must arrive unchanged and in call order, 5 from H0 and then 7 from X3.
        assertEquals(Arrays.asList(5, 7), codes);
    }

    @Test
    public void comparatorsOrderAsTheListsNeed() {
        // The first argument is null here, so these comparisons must not depend on it.
        AnnouncementComparator c = new AnnouncementComparator(null, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS"));
        TVDTO.TrainAnnouncement early = ann("Avgang", "A", "2026-01-01T10:00:00.000");
        TVDTO.TrainAnnouncement dep = ann("Avgang", "B", "2026-01-01T11:00:00.000");
        TVDTO.TrainAnnouncement arr = ann("Ankomst", "B", "2026-01-01T11:00:00.000");
        List<TVDTO.TrainAnnouncement> l = new ArrayList<>(Arrays.asList(dep, arr, early));
        Collections.sort(l, c);
        // Input (dep, arr, early) sorts to (early, arr, dep): 10:00 comes before 11:00, and at the
        // same 11:00 time the arrival comes before the departure.
        assertEquals(Arrays.asList(early, arr, dep), l);
        // A time that cannot be parsed makes the pair compare as equal rather than throwing.
        assertEquals(0, c.compare(ann("Avgang", "A", "bad"), early));

        IntStringComparator ic = new IntStringComparator();
        List<String> s = new ArrayList<>(Arrays.asList("A12", "B3", "X", "B1", "A1"));
        Collections.sort(s, ic);
        // "A12" sorts after "B3", so the digits are compared as numbers, not as text. "X" has no
        // number and comes first. "A1" lands before "B1" even though "B1" is earlier in the input,
        // so equal numbers are still told apart.
        assertEquals(Arrays.asList("X", "A1", "B1", "B3", "A12"), s);
    }

    @Test
    public void twoWayHashMapLooksUpBothWays() {
        TwoWayHashMap<String, String> m = new TwoWayHashMap<>(4);
        m.put("Cst", "Stockholm C");
        assertEquals("Stockholm C", m.getValueForKey("Cst"));
        assertEquals("Cst", m.getKeyForValue("Stockholm C"));
        // Null or unknown lookups return null in both directions instead of throwing.
        assertNull(m.getValueForKey(null));
        assertNull(m.getKeyForValue(null));
        assertNull(m.getValueForKey("U"));
        assertTrue(m.getKeys().contains("Cst") && m.getValues().contains("Stockholm C"));
    }

    @Test
    public void storedJsonRoundTrips() throws Exception {
        NotificationSettings n = new NotificationSettings();
        n.check = "check";
        n.enabled = true;
        n.state = 2;
        n.train = "421";
        n.at = "Cst";
        n.time = "2026-01-01T06:10:00.000";
        n.delays = true;
        n.friday = true;
        JsonAdapter<NotificationSettings> na = new Moshi.Builder().build().adapter(NotificationSettings.class);
        // Serializes and reads back through the same adapter.
        NotificationSettings back = na.fromJson(na.toJson(n));
        assertEquals("check", back.check);
        assertTrue(back.enabled && back.delays && back.friday);
        // Flags never set come back false.
        assertFalse(back.cancellations || back.monday);
        assertEquals(2, back.state);
        assertEquals("421", back.train);
        // The unset trainName reads back as an empty string, while the "{}" case below leaves
        // check null.
        assertEquals("", back.trainName);
        assertNull(na.fromJson("{}").check);

        Favourite f = new Favourite("Cst", "Stockholm C", "U", "Uppsala C",
                new ArrayList<>(Arrays.asList("421")), true, null, false, new ArrayList<>(Arrays.asList("SJ")), false);
        JsonAdapter<Favourite[]> fa = new Moshi.Builder().build().adapter(Favourite[].class);
        // An array of favourites is serialized, to match the adapter built for Favourite[].
        Favourite[] fs = fa.fromJson(fa.toJson(new Favourite[]{f}));
        assertEquals(1, fs.length);
        assertEquals("Cst", fs[0].signature);
        assertEquals("Uppsala C", fs[0].filterName);
        assertEquals(Arrays.asList("421"), fs[0].trains);
        assertTrue(fs[0].trainsInclude && fs[0].isExtfilter());
        // The extended-filter id is compared before and after the round trip, so it must depend
        // only on fields that survive JSON.
        assertEquals(f.getExtfilterId(), fs[0].getExtfilterId());
    }

    @Test
    public void fetchTvFullAnnotatesReplacedTrains() throws Exception {
        StandInServer server = StandInTest.serve();
        try {
            Context context = RuntimeEnvironment.getApplication();
            // Asks for up to five announcements of train 1057, with all three trailing flags
            // false.
            TVDTO.Main m = DataFetcher.fetchTvFull(context, "<REQUEST><LOGIN authenticationkey=\"YOUR_API_KEY\"/>"
                    + "<QUERY objecttype=\"TrainAnnouncement\" schemaversion=\"1.4\" limit=\"5\"><FILTER>"
                    + "<EQ name=\"AdvertisedTrainIdent\" value=\"1057\"/></FILTER></QUERY></REQUEST>", false, false, false);
            TVDTO.TrainAnnouncement[] anns = m.RESPONSE.RESULT[0].TrainAnnouncement;
            assertTrue(anns.length > 0);
            for (TVDTO.TrainAnnouncement a : anns) {
                // a cancelled train replaced by bus shows the bus's planned time as its estimate
                assertTrue(a.Canceled && a.checkReplacement() && a.isNotReallyCanceled());
                // assertSame checks identity: each estimate must be the very object held as the
                // planned estimate, not an equal copy.
                assertSame(a.PlannedEstimatedTimeAtLocation, a.EstimatedTimeAtLocation);
            }
        } finally {
            StandInTest.stop(server);
        }
    }
}
