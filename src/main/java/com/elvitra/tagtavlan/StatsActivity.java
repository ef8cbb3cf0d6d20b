/*
 * Shows the punctuality history of one train at one station: past and optionally upcoming arrivals
 * or departures, plus the share of runs at least five minutes late and the share canceled over the
 * last 30 days. onCreate gathers the train, station and options from saved state, the intent or a
 * link, wires the controls and calls loadData. loadData fetches on a background thread, turns
 * announcements into rows through toStatsItem and posts the results to the UI thread. Responses
 * stay cached in mainData and futureData, so filter changes only re-filter while a station change
 * refetches, and isLoading and isExporting allow one load and one export at a time.
 */
package com.elvitra.tagtavlan;

import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.time.FastDateFormat;

public class StatsActivity extends BaseActivity {
    /**
     * Train identity sent as AdvertisedTrainIdent in both queries and passed on to the detail
     * screen; it is read only from the intent, never from saved state.
     */
    String trainId;
    /**
     * Signature of the station whose announcements are shown; the spinner changes it, it is saved
     * across recreation, and it is matched against the location list to pick the spinner's
     * selection.
     */
    String stationSignature;
    String stationName;
    /**
     * Name of the train's end station; when it is null, loadData fills it from the first fetched
     * announcement. Unless showAllDestinations is set, toStatsItem keeps only announcements whose
     * first ToLocation name equals it.
     */
    String destination;
    private boolean isDepartures;
    boolean showAllDestinations;
    /**
     * When set, loadData merges the rows of futureData into the list ahead of the mainData rows.
     */
    boolean showFuture;
    /**
     * Passed to StationManager.getName to choose long station names for spinner entries, and
     * forwarded to the detail screen.
     */
    boolean longStationNames;
    /**
     * Station signatures from the intent's "locs" extra. When it is null, loadData asks the server
     * for the train's distinct location signatures instead.
     */
    List locations;

    /**
     * Cached result of DataFetcher.fetchStats; it is reused when loadData runs without refetch and
     * is read by the CSV export.
     */
    TVDTO.Main mainData;
    /**
     * Cached result of the announcement query in loadData, newest first. The list shows it only
     * with showFuture, but the export includes it whenever it is present.
     */
    TVDTO.Main futureData;

    /**
     * Set in onCreateOptionsMenu, so it is null until the menu exists; both uses in loadData check
     * for that.
     */
    Menu menu;

    Spinner locationSpinner;
    RadioButton departuresButton;
    RadioButton arrivalsButton;
    CheckBox showAllCheckBox;
    CheckBox showFutureCheckBox;
    /**
     * Container of the list; a non-reload hides it while the progress bar shows, and it fades back
     * in once rows arrive.
     */
    View listRefreshLayout;
    private View controlsContainer;

    /**
     * Parser for the server's timestamps, created lazily by whichever of loadData or formatTime
     * runs first. FastDateFormat instances are thread-safe, so the background load and the UI
     * thread can share it.
     */
    FastDateFormat timeFormat;
    /**
     * Output formats for formatTime, built lazily in the locale from LocaleUtils, or in the
     * default locale when that is null.
     */
    private FastDateFormat dateTimeFormat;
    private FastDateFormat timeOnlyFormat;

    /**
     * True when the layout has a detail container. A row click then shows the detail fragment
     * beside the list instead of starting a new activity.
     */
    private boolean twoPane;
    /**
     * Last snackbar shown by loadData or a failed export, kept so that a successful load can
     * dismiss it.
     */
    Snackbar snackbar = null;
    /**
     * Bound only when an ad is requested or hidden; it is passed to showSnackbar together with the
     * list view.
     */
    AdView adView = null;
    /**
     * Set after the first successful load. Error snackbars then last LENGTH_LONG instead of
     * staying until dismissed.
     */
    boolean dataLoaded = false;
    /**
     * Makes sure the ad is requested once, on the first successful load, not on every reload.
     */
    boolean adLoaded = false;
    /**
     * Read from the "ads_removed" preference; combined with the application's user override to
     * decide whether ads appear.
     */
    boolean adsRemoved = false;

    /**
     * Set while a load runs, so getAndSet in loadData turns a call made during a running load into
     * a no-op. It is cleared on the UI thread when the controls are enabled again.
     */
    final AtomicBoolean isLoading = new AtomicBoolean(false);
    /**
     * Lets one export thread write at a time; an export started while another runs returns at
     * once.
     */
    private final AtomicBoolean isExporting = new AtomicBoolean(false);
    /**
     * Keeps repeated taps on the export menu item from stacking confirmation dialogs; every way
     * out of the dialog clears it.
     */
    private boolean exportDialogOpen = false;

    /**
     * Request code for the create-document picker. It differs from code 1, used for the train
     * detail screen, so onActivityResult can tell the two results apart.
     */
    private static final int EXPORT_CSV_REQUEST_CODE = 184945;

    // Escapes a value before it is placed inside the XML request
    private static String escapeXml(String value) {
        if (value == null)
            return null;
        // The ampersand is replaced first. Replacing it later would turn the entities produced by
        // the other replacements into &amp;lt; and the like.
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * Loads and shows the data for the current settings. reload keeps the current list visible
     * instead of swapping it for the progress bar. refetch forces both server queries; otherwise
     * cached responses are reused and only filtering and counting are redone. A call made while
     * another load runs has no effect, so a setting changed during a load shows only at the next
     * load.
     */
    private void loadData(final boolean reload, final boolean refetch) {
        if (isLoading.getAndSet(true))
            return;

        // Every control that could start another load is disabled, and so is export. The finally
        // block of the background thread enables them again on the UI thread.
        locationSpinner.setEnabled(false);
        departuresButton.setEnabled(false);
        arrivalsButton.setEnabled(false);
        showAllCheckBox.setEnabled(false);
        showFutureCheckBox.setEnabled(false);
        if (menu != null)
            menu.findItem(R.id.action_export_csv).setEnabled(false);

        final ProgressBar loadingBar = findViewById(R.id.stats_loading);

        if (!reload) {
            listRefreshLayout.setVisibility(View.GONE);
            loadingBar.setAlpha(1.0f);
            loadingBar.setVisibility(View.VISIBLE);
        }

        final RecyclerView listView = findViewById(R.id.stats_list);

        // Without a network connection nothing is fetched: the list is emptied and shown, and a
        // snackbar explains why. The controls are re-enabled here because the background thread
        // and its finally block never start. Until data has loaded once, the snackbar stays until
        // dismissed.
        if (!Common.isNetworkConnected(StatsActivity.this)) {
            findViewById(R.id.stats_loading).setVisibility(View.GONE);
            listRefreshLayout.setVisibility(View.VISIBLE);
            snackbar = Common.showSnackbar(
                    findViewById(R.id.stats_list),
                    adView,
                    getString(R.string.no_network),
                    dataLoaded ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_INDEFINITE, true);

            isLoading.set(false);

            locationSpinner.setEnabled(true);
            departuresButton.setEnabled(true);
            arrivalsButton.setEnabled(true);
            showAllCheckBox.setEnabled(true);
            showFutureCheckBox.setEnabled(true);

            // Replaces any rows from an earlier load with an empty list.
            listView.setAdapter(new StatsActivity.SimpleItemRecyclerViewAdapter(new ArrayList<StatsItem>()));

            return;
        }

        // Network calls and parsing run off the UI thread; every view change is posted back
        // through runOnUiThread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (timeFormat == null)
                        timeFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSS");

                    // Refetched when asked, or when nothing is cached yet, as on the first load.
                    if (refetch || mainData == null)
                        mainData = DataFetcher.fetchStats(StatsActivity.this, trainId, stationSignature);
                    final ArrayList<StatsItem> items = new ArrayList<>();
                    // Keys made of ActivityType followed by AdvertisedTimeAtLocation for the rows
                    // taken from futureData. A mainData entry with the same key is left out of the
                    // list, so each run appears once.
                    final Set<String> futureDupes = new HashSet<>();

                    // Asks for advertised announcements of this train at this station within a
                    // bounded window of advertised times, newest first. The train and station
                    // values are escaped so that quotes, ampersands or angle brackets in them
                    // cannot break the XML.
                    if (refetch || futureData == null)
                        futureData = DataFetcher.fetchTv(StatsActivity.this,
                                "<REQUEST><LOGIN authenticationkey=\"" +
                                        "YOUR_API_KEY" + "\"/>" +
                                        "<QUERY objecttype=\"TrainAnnouncement\" schemaversion=\"1.4\" orderby=\"AdvertisedTimeAtLocation desc\">" +
                                        "<FILTER>" +
                                        "<AND>" +
                                        "<EQ name=\"Advertised\" value=\"true\"/>" +
                                        "<EQ name=\"AdvertisedTrainIdent\" value=\"" + escapeXml(trainId) + "\"/>" +
                                        "<GTE name=\"AdvertisedTimeAtLocation\" value=\"$dateadd(-1.00:00)\"/>" +
                                        "<LT name=\"AdvertisedTimeAtLocation\" value=\"$dateadd(14.00:00)\"/>" +
                                        "<EQ name=\"LocationSignature\" value=\"" + escapeXml(stationSignature) + "\"/>" +
                                        "</AND>" +
                                        "</FILTER>" +
                                        "<INCLUDE>AdvertisedTrainIdent</INCLUDE>" +
                                        "<INCLUDE>LocationSignature</INCLUDE>" +
                                        "<INCLUDE>ActivityType</INCLUDE>" +
                                        "<INCLUDE>ProductInformation</INCLUDE>" +
                                        "<INCLUDE>AdvertisedTimeAtLocation</INCLUDE>" +
                                        "<INCLUDE>EstimatedTimeAtLocation</INCLUDE>" +
                                        "<INCLUDE>EstimatedTimeIsPreliminary</INCLUDE>" +
                                        "<INCLUDE>PlannedEstimatedTimeAtLocation</INCLUDE>" +
                                        "<INCLUDE>PlannedEstimatedTimeAtLocationIsValid</INCLUDE>" +
                                        "<INCLUDE>Canceled</INCLUDE>" +
                                        "<INCLUDE>TimeAtLocation</INCLUDE>" +
                                        "<INCLUDE>TrackAtLocation</INCLUDE>" +
                                        "<INCLUDE>Deviation</INCLUDE>" +
                                        "<INCLUDE>Service</INCLUDE>" +
                                        "<INCLUDE>TrainComposition</INCLUDE>" +
                                        "<INCLUDE>Booking</INCLUDE>" +
                                        "<INCLUDE>OtherInformation</INCLUDE>" +
                                        "<INCLUDE>ScheduledDepartureDateTime</INCLUDE>" +
                                        "<INCLUDE>FromLocation.LocationName</INCLUDE>" +
                                        "<INCLUDE>ViaFromLocation.LocationName</INCLUDE>" +
                                        "<INCLUDE>ViaToLocation.LocationName</INCLUDE>" +
                                        "<INCLUDE>ToLocation.LocationName</INCLUDE>" +
                                        "</QUERY>" +
                                        "</REQUEST>",
                                true);

                    // Upper bound on the row count: the lengths of both announcement arrays, with
                    // futureData counted only when showFuture is set. Filtering may drop entries,
                    // so the list can end up shorter.
                    int numItems;

                    if (!showFuture || futureData.RESPONSE.RESULT == null || futureData.RESPONSE.RESULT.length < 1 ||
                            futureData.RESPONSE.RESULT[0] == null ||
                            futureData.RESPONSE.RESULT[0].TrainAnnouncement == null)
                        numItems = 0;
                    else
                        numItems = futureData.RESPONSE.RESULT[0].TrainAnnouncement.length;

                    if (!(mainData.RESPONSE.RESULT == null || mainData.RESPONSE.RESULT.length < 1 ||
                            mainData.RESPONSE.RESULT[0] == null ||
                            mainData.RESPONSE.RESULT[0].TrainAnnouncement == null))
                        numItems += mainData.RESPONSE.RESULT[0].TrainAnnouncement.length;

                    items.ensureCapacity(numItems);

                    // Each futureData entry is marked as future when its advertised time is later
                    // than now. A run not yet made then shows a blank actual time instead of
                    // "unknown".
                    if (showFuture && futureData.RESPONSE.RESULT != null && futureData.RESPONSE.RESULT.length > 0 &&
                            futureData.RESPONSE.RESULT[0] != null &&
                            futureData.RESPONSE.RESULT[0].TrainAnnouncement != null) {
                        for (TVDTO.TrainAnnouncement announcement : futureData.RESPONSE.RESULT[0].TrainAnnouncement) {
                            final StatsItem item = toStatsItem(
                                    announcement,
                                    announcement.AdvertisedTimeAtLocation != null &&
                                            timeFormat.parse(announcement.AdvertisedTimeAtLocation).getTime() > System.currentTimeMillis());
                            if (item != null) {
                                items.add(item);
                                // Entries without an advertised time get no key, so they never
                                // hide a mainData entry.
                                if (announcement.AdvertisedTimeAtLocation != null)
                                    futureDupes.add(announcement.ActivityType + announcement.AdvertisedTimeAtLocation);
                            }
                        }
                    }

                    // Counters for the two percentages. Only mainData feeds them, and because
                    // canceled is tested first, a canceled run never also counts as late.
                    int totalCount = 0;
                    int fiveMinLateCount = 0;
                    int canceledCount = 0;

                    if (!(mainData.RESPONSE.RESULT == null || mainData.RESPONSE.RESULT.length < 1 ||
                            mainData.RESPONSE.RESULT[0] == null || mainData.RESPONSE.RESULT[0].TrainAnnouncement == null)) {
                        // When no destination was given, the first announcement's first ToLocation
                        // becomes the destination and the toolbar subtitle is updated on the UI
                        // thread to name it. toStatsItem filters by it from then on.
                        if (destination == null &&
                                mainData.RESPONSE.RESULT[0].TrainAnnouncement.length > 0 &&
                                mainData.RESPONSE.RESULT[0].TrainAnnouncement[0].ToLocation != null &&
                                mainData.RESPONSE.RESULT[0].TrainAnnouncement[0].ToLocation.length > 0) {
                            destination = mainData.RESPONSE.RESULT[0].TrainAnnouncement[0].ToLocation[0].LocationName;

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    ((Toolbar)findViewById(R.id.stats_toolbar)).setSubtitle(getString(R.string.train_without_name_to, trainId, StationManager.instance().getName(StatsActivity.this, destination, false)));
                                }
                            });
                        }

                        items.ensureCapacity(mainData.RESPONSE.RESULT[0].TrainAnnouncement.length);

                        // Percentages only cover the last 30 days
                        boolean done = false;
                        for (TVDTO.TrainAnnouncement announcement : mainData.RESPONSE.RESULT[0].TrainAnnouncement) {
                            final StatsItem item = toStatsItem(announcement, false);
                            if (item != null) {
                                // Duplicate removal affects only which rows are shown. The
                                // counting below still uses every matching mainData entry,
                                // including entries hidden here.
                                if (futureDupes.isEmpty() || announcement.AdvertisedTimeAtLocation == null ||
                                        !futureDupes.contains(announcement.ActivityType + announcement.AdvertisedTimeAtLocation))
                                    items.add(item);

                                // Counting ends at the first counted announcement older than 30
                                // days, which assumes the entries run newest first. Example:
                                // entries 2, 10, 31 and 5 days old count only the first two.
                                // Entries that toStatsItem rejects are skipped before this test
                                // and never end the counting.
                                if (!done && announcement.AdvertisedTimeAtLocation != null) {
                                    // 1000 * 60 * 60 * 24 * 30 ms is 2,592,000,000, more than an
                                    // int can hold. The leading 1000L makes the whole product a
                                    // long, so it does not overflow.
                                    if (timeFormat.parse(announcement.AdvertisedTimeAtLocation).getTime() > System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 30) {
                                        ++totalCount;
                                        if (item.canceled)
                                            ++canceledCount;
                                        else if (item.late)
                                            ++fiveMinLateCount;
                                    } else {
                                        done = true;
                                    }
                                }
                            }
                        }
                    }

                    // Copied into final locals so the UI-thread Runnable can capture them.
                    final int flTotalCount = totalCount;
                    final int flFiveMinLateCount = fiveMinLateCount;
                    final int flCanceledCount = canceledCount;

                    // Entries for the station spinner, each holding a display name and the station
                    // signature as its tag. curIndex tracks which entry is the current station.
                    final List<TaggedStringStr> locationItems = new ArrayList<>();
                    int curIndex = -1;
                    // A list passed in the intent is used as given. Otherwise the server is asked
                    // for the distinct LocationSignature values of this train, restricted to its
                    // destination unless all destinations are shown.
                    if (locations != null) {
                        for (int i = 0; i < locations.size(); ++i) {
                            String locationSig = (String) locations.get(i);
                            if (locationSig.equals(stationSignature))
                                curIndex = i;
                            locationItems.add(new TaggedStringStr(StationManager.instance().getName(StatsActivity.this,
                                    locationSig, longStationNames), locationSig));
                        }
                    } else {
                        try {
                            final String locationJson = DataFetcher.fetchTvRaw(StatsActivity.this,
                                    "<REQUEST><LOGIN authenticationkey=\"" +
                                            "YOUR_API_KEY" + "\"/>" +
                                            "<QUERY objecttype=\"TrainAnnouncement\" schemaversion=\"1.4\">" +
                                            "<FILTER>" +
                                            "<AND>" +
                                            "<EQ name=\"Advertised\" value=\"true\"/>" +
                                            "<EQ name=\"AdvertisedTrainIdent\" value=\"" + escapeXml(trainId) + "\"/>" +
                                            (destination != null && !showAllDestinations ?
                                                    "<EQ name=\"ToLocation.LocationName\" value=\"" + escapeXml(destination) + "\"/>" : "") +
                                            "</AND>" +
                                            "</FILTER>" +
                                            "<DISTINCT>LocationSignature</DISTINCT>" +
                                            "</QUERY>" +
                                            "</REQUEST>");
                            // Moshi reads the distinct query's JSON into TVDistinctDTO; the
                            // signatures sit in the first announcement's LocationSignature array.
                            Moshi moshi = new Moshi.Builder().build();
                            JsonAdapter<TVDistinctDTO.Main> adapter = moshi.adapter(TVDistinctDTO.Main.class);
                            TVDistinctDTO.Main locationData = adapter.fromJson(locationJson);
                            if (!(locationData == null || locationData.RESPONSE == null || locationData.RESPONSE.RESULT == null ||
                                    locationData.RESPONSE.RESULT.length < 1 ||
                                    locationData.RESPONSE.RESULT[0].TrainAnnouncement == null ||
                                    locationData.RESPONSE.RESULT[0].TrainAnnouncement.length < 1 ||
                                    locationData.RESPONSE.RESULT[0].TrainAnnouncement[0].LocationSignature == null)) {
                                for (int i = 0; i < locationData.RESPONSE.RESULT[0].TrainAnnouncement[0].LocationSignature.length; ++i) {
                                    String locationSig = locationData.RESPONSE.RESULT[0].TrainAnnouncement[0].LocationSignature[i];
                                    if (locationSig.equals(stationSignature))
                                        curIndex = i;
                                    locationItems.add(new TaggedStringStr(StationManager.instance().getName(StatsActivity.this,
                                            locationSig, longStationNames), locationSig));
                                }
                            }
                        } catch (Exception e) {
                            // A failed location query is ignored and leaves the entries empty, so
                            // the fallback below applies.
                            Common.ignoreException(e);
                        }
                    }
                    // With no locations at all, the spinner still shows the current station. A
                    // current station missing from the list falls back to the first entry.
                    if (locationItems.isEmpty()) {
                        locationItems.add(new TaggedStringStr(stationName, stationSignature));
                        curIndex = 0;
                    }
                    if (curIndex < 0)
                        curIndex = 0;

                    final int flCurIndex = curIndex;

                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The spinner gets a new adapter with the full list and is set to the
                            // current station. The spinner listener ignores a selection whose
                            // signature equals the current one, so reselecting the current station
                            // starts no further load.
                            ArrayAdapter<TaggedStringStr> adapter = new StableArrayAdapter<TaggedStringStr>(
                                    StatsActivity.this,
                                    R.layout.stats_simple_spinner_item,
                                    locationItems);
                            adapter.setDropDownViewResource(
                                    R.layout.stats_simple_spinner_dropdown_item);
                            locationSpinner.setAdapter(adapter);
                            locationSpinner.setSelection(flCurIndex);

                            listView.setAdapter(new StatsActivity.SimpleItemRecyclerViewAdapter(items));

                            TextView textView;
                            textView = StatsActivity.this.findViewById(R.id.stats_5minlate_perc);
                            // Percentages are rounded to whole numbers, and with no counted runs
                            // both show 0%. Example: 3 late out of 40 counted gives 3 / 40 * 100 =
                            // 7.5, which rounds to 8%.
                            if (textView != null)
                                textView.setText(flTotalCount > 0 ? (Integer.toString(Math.round(flFiveMinLateCount / (float)flTotalCount * 100.0f)) + "%") : "0%");
                            textView = StatsActivity.this.findViewById(R.id.stats_canceled_perc);
                            if (textView != null)
                                textView.setText(flTotalCount > 0 ? (Integer.toString(Math.round(flCanceledCount / (float)flTotalCount * 100.0f)) + "%") : "0%");

                            StatsActivity.this.dataLoaded = true;

                            if (snackbar != null)
                                snackbar.dismiss();

                            // An empty result swaps the list for the no-stats view instead of
                            // showing an empty list.
                            if (items.isEmpty()) {
                                findViewById(R.id.stats_list_container).setVisibility(View.GONE);
                                findViewById(R.id.no_stats).setVisibility(View.VISIBLE);
                            } else {
                                findViewById(R.id.no_stats).setVisibility(View.GONE);
                                findViewById(R.id.stats_list_container).setVisibility(View.VISIBLE);
                            }

                            // The list fades in over 100 ms while the progress bar fades out. The
                            // bar is hidden whether its animation ends or is canceled, so it is
                            // gone either way.
                            listRefreshLayout.setAlpha(0.0f);
                            listRefreshLayout.setVisibility(View.VISIBLE);
                            listRefreshLayout.animate().alpha(1.0f).setDuration(100);
                            loadingBar.animate().alpha(0.0f).setDuration(100).setListener(new Animator.AnimatorListener() {
                                public void onAnimationStart(Animator animation) {

                                }

                                public void onAnimationEnd(Animator animation) {
                                    loadingBar.setVisibility(View.GONE);
                                }

                                public void onAnimationCancel(Animator animation) {
                                    loadingBar.setVisibility(View.GONE);
                                }

                                public void onAnimationRepeat(Animator animation) {

                                }
                            });

                            // An ad is requested when a user override is set and is false, or when
                            // no override is set and ads have not been removed. This is the same
                            // condition onCreate uses to initialize the ads library. adLoaded
                            // limits this to one request per activity.
                            if ( !adLoaded && (((((Tagtavlan)getApplication()).isUserOverrideSet() && !((Tagtavlan)getApplication()).isUserOverride()) ||
                                    (!((Tagtavlan)getApplication()).isUserOverrideSet() && !adsRemoved)))) {
                                adLoaded = true;
                                adView = findViewById(R.id.ad_view_stats);
                                // The request carries Common's non-personalized ads bundle as
                                // AdMob network extras.
                                AdRequest adRequest = new AdRequest.Builder()
                                        .addNetworkExtrasBundle(AdMobAdapter.class, Common.createNonPersonalizedAdsBundle())
                                        .build();
                                adView.loadAd(adRequest);
                            }
                        }});
                } catch (final Exception e) {
                    // Any failure ends the whole load, including a ParseException thrown from
                    // toStatsItem. The message chosen below depends first on the network state and
                    // then on the exception text.
                    Common.ignoreException(e);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                // A lost connection takes precedence over every other cause. The
                                // null check must come before the text tests, which call methods
                                // on getMessage(). Example: a message "connect timed out" shows
                                // the timeout text, while one containing "to resolve" shows the
                                // connection error.
                                if (!Common.isNetworkConnected(getApplicationContext())) {
                                    snackbar = Common.showSnackbar(
                                            findViewById(R.id.stats_list),
                                            adView,
                                            getString(R.string.no_network),
                                            dataLoaded ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_INDEFINITE, true);
                                } else if (e.getMessage() == null) {
                                    snackbar = Common.showSnackbar(
                                            findViewById(R.id.stats_list),
                                            adView,
                                            getString(R.string.unknown_error),
                                            dataLoaded ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_INDEFINITE, true);
                                } else if (e.getMessage().contains("timeout") || e.getMessage().contains("timed out")) {
                                    snackbar = Common.showSnackbar(
                                            findViewById(R.id.stats_list),
                                            adView,
                                            getString(R.string.timeout),
                                            dataLoaded ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_INDEFINITE, true);
                                } else if (e.getMessage().contains("to resolve")) {
                                    snackbar = Common.showSnackbar(
                                            findViewById(R.id.stats_list),
                                            adView,
                                            getString(R.string.connection_error),
                                            dataLoaded ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_INDEFINITE, true);
                                } else if (e.getMessage().equals("No/invalid response.")) {
                                    snackbar = Common.showSnackbar(
                                            findViewById(R.id.stats_list),
                                            adView,
                                            getString(R.string.no_response),
                                            dataLoaded ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_INDEFINITE, true);
                                } else {
                                    snackbar = Common.showSnackbar(
                                            findViewById(R.id.stats_list),
                                            adView,
                                            e.getMessage(),
                                            dataLoaded ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_INDEFINITE, true);
                                }

                                // The list is emptied so that no rows from an earlier load stay
                                // next to the error.
                                listView.setAdapter(new StatsActivity.SimpleItemRecyclerViewAdapter(new ArrayList<StatsItem>()));
                            } catch (Exception e) {
                                Common.ignoreException(e);
                            }
                        }});
                } finally {
                    // Runs on success and on failure alike. It clears isLoading on the UI thread,
                    // the same thread where the control listeners that call loadData run.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            isLoading.set(false);

                            locationSpinner.setEnabled(true);
                            departuresButton.setEnabled(true);
                            arrivalsButton.setEnabled(true);
                            showAllCheckBox.setEnabled(true);
                            showFutureCheckBox.setEnabled(true);

                            // The export item, disabled when the menu is created, becomes usable
                            // after the first finished load, whether that load succeeded or not.
                            if (menu != null)
                                menu.findItem(R.id.action_export_csv).setEnabled(true);
                        }});
                }
            }
        }).start();
    }

    /**
     * Reformats a server timestamp for display, as "yyyy-MM-dd HH:mm" or, with onlyTime, as
     * "HH:mm". Example: a value ending in T14:05:00.000 gives 14:05 with onlyTime. Text that does
     * not parse yields the localized error string instead of throwing.
     */
    private String formatTime(String timeStr, boolean onlyTime) {
        String timeString = getString(R.string.error);

        try {
            if (timeFormat == null)
                timeFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSS");

            Date date = timeFormat.parse(timeStr);

            // Each output format is created once and then cached for this activity, so a later
            // change to LocaleUtils.locale does not reach it.
            if (dateTimeFormat == null) {
                Locale locale = LocaleUtils.locale;
                if (locale == null)
                    locale = Locale.getDefault();
                dateTimeFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm", locale);
            }

            if (timeOnlyFormat == null) {
                Locale locale = LocaleUtils.locale;
                if (locale == null)
                    locale = Locale.getDefault();
                timeOnlyFormat = FastDateFormat.getInstance("HH:mm", locale);
            }

            timeString = (onlyTime ? timeOnlyFormat : dateTimeFormat).format(date);
        } catch (ParseException e) {
            Common.ignoreException(e);
        }

        return timeString;
    }

    /**
     * Turns one announcement into a list row. It returns null when the announcement fails the
     * current filters: a first destination other than the chosen one (unless all destinations are
     * shown), or an activity type that does not match the chosen direction. A ParseException from
     * the lateness check propagates to the caller.
     */
    final StatsItem toStatsItem(
            TVDTO.TrainAnnouncement announcement,
            boolean isFuture) throws ParseException {
        // While destinations are filtered, an announcement without any ToLocation is dropped.
        if (!showAllDestinations) {
            if (announcement.ToLocation == null || announcement.ToLocation.length < 1 ||
                    !announcement.ToLocation[0].LocationName.equals(destination))
                return null;
        }

        // With isDepartures set, only "Avgang" entries pass; otherwise only "Ankomst" entries
        // pass.
        if ((isDepartures && !announcement.ActivityType.equals("Avgang")) ||
                (!isDepartures && !announcement.ActivityType.equals("Ankomst"))) {
            return null;
        }

        String infoText;

        StringBuilder stringBuilder = new StringBuilder();
        // Deviation texts become the info column, joined by ", ". "Inställt" marks the
        // announcement canceled instead, and the three texts listed next are dropped. Spaces
        // become non-breaking, so a line wraps only between entries. Example: deviations
        // "Inställt", "A b" and "C" give a canceled row with info "A b, C", where the space inside
        // "A b" is non-breaking.
        if (announcement.Deviation != null) {
            for (String dev : announcement.Deviation) {
                if (dev.equals("Inställt")) {
                    // Sets the flag on the announcement DTO itself, not only on the row.
                    announcement.Canceled = true;
                } else if (dev.equals("Prel. tid") ||
                        dev.equals("Invänta tid") ||
                        dev.equals("Invänta info")) {
                    // Don't show
                } else {
                    if (stringBuilder.length() > 0)
                        stringBuilder.append(", ");
                    stringBuilder.append(dev.replace(' ', '\u00A0'));
                }
            }
        }

        String advTime;
        if (announcement.AdvertisedTimeAtLocation != null) {
            advTime = formatTime(announcement.AdvertisedTimeAtLocation, false);
        } else {
            advTime = "";
        }

        String actualTime;
        // A canceled run shows the canceled text in place of a time. This also keeps actualTime
        // non-empty, so the list colors the row as canceled.
        if (announcement.Canceled) {
            actualTime = getString(R.string.canceled);
        } else if (announcement.TimeAtLocation != null) {
            actualTime = formatTime(announcement.TimeAtLocation, true);
        } else {
            actualTime = "";
        }

        infoText = stringBuilder.toString();

        // Late means the actual time is at least five minutes after the advertised one. Example:
        // advertised 10:00:00.000 and actual 10:05:00.000 is late, while 10:04:59.999 is not.
        // Without both times, the mere presence of an estimated time counts as late.
        boolean isLate;
        if (announcement.TimeAtLocation != null &&
                announcement.AdvertisedTimeAtLocation != null)
            isLate = timeFormat.parse(announcement.TimeAtLocation).getTime() >=
                    timeFormat.parse(announcement.AdvertisedTimeAtLocation).getTime() + 5 * 60 * 1000;
        else
            isLate = announcement.EstimatedTimeAtLocation != null;

        return new StatsItem(advTime, actualTime, infoText, isLate,
                announcement.Canceled, isFuture);
    }

    /**
     * The flag lives in the private "prefs" file and defaults to false, so ads show when it was
     * never written and no override applies.
     */
    private void readAdsRemoved() {
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        adsRemoved = prefs.getBoolean("ads_removed", false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1 && resultCode == RESULT_OK) {
            setResult(resultCode, data);
            finish();
        } else if (requestCode == EXPORT_CSV_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            final Uri uri = data.getData();
            final Context context = this;
            new Thread(new Runnable() {
                public void run() {
                    // One export writes at a time; a second one returns at once without writing.
                    if (isExporting.getAndSet(true))
                        return;

                    try {
                        // The fields are read once into locals, so the export uses one pair of
                        // responses even if a load assigns new ones in the meantime.
                        TVDTO.Main mainDataCopy = mainData;
                        TVDTO.Main futureDataCopy = futureData;
                        // A failed load leaves no response, and a station without runs one without
                        // announcements; either adds no rows.
                        boolean hasMain = !(mainDataCopy == null || mainDataCopy.RESPONSE.RESULT == null || mainDataCopy.RESPONSE.RESULT.length < 1 ||
                                mainDataCopy.RESPONSE.RESULT[0] == null || mainDataCopy.RESPONSE.RESULT[0].TrainAnnouncement == null);
                        if (futureDataCopy != null && (futureDataCopy.RESPONSE.RESULT == null || futureDataCopy.RESPONSE.RESULT.length < 1 ||
                                futureDataCopy.RESPONSE.RESULT[0] == null || futureDataCopy.RESPONSE.RESULT[0].TrainAnnouncement == null))
                            futureDataCopy = null;

                        // Unlike the list, the export ignores direction, destination and
                        // showFuture. Every cached announcement is written, future ones first,
                        // with the same key-based duplicate removal as in loadData.
                        int numItems = hasMain ? mainDataCopy.RESPONSE.RESULT[0].TrainAnnouncement.length : 0;

                        if (futureDataCopy != null)
                            numItems += futureDataCopy.RESPONSE.RESULT[0].TrainAnnouncement.length;

                        List<TVStatsExportDTO.TrainAnnouncement> items =
                                new ArrayList<>(numItems);
                        Set<String> futureDupes = new HashSet<>();

                        if (futureDataCopy != null) {
                            for (int i = 0; i < futureDataCopy.RESPONSE.RESULT[0].TrainAnnouncement.length; ++i) {
                                items.add(TVStatsExportDTO.TrainAnnouncement.fromDto(
                                        futureDataCopy.RESPONSE.RESULT[0].TrainAnnouncement[i], context));

                                if (futureDataCopy.RESPONSE.RESULT[0].TrainAnnouncement[i].AdvertisedTimeAtLocation != null)
                                    futureDupes.add(futureDataCopy.RESPONSE.RESULT[0].TrainAnnouncement[i].ActivityType +
                                            futureDataCopy.RESPONSE.RESULT[0].TrainAnnouncement[i].AdvertisedTimeAtLocation);
                            }
                        }

                        for (int i = 0; hasMain && i < mainDataCopy.RESPONSE.RESULT[0].TrainAnnouncement.length; ++i) {
                            if (futureDupes.isEmpty() ||
                                    mainDataCopy.RESPONSE.RESULT[0].TrainAnnouncement[i].AdvertisedTimeAtLocation == null ||
                                    !futureDupes.contains(mainDataCopy.RESPONSE.RESULT[0].TrainAnnouncement[i].ActivityType +
                                            mainDataCopy.RESPONSE.RESULT[0].TrainAnnouncement[i].AdvertisedTimeAtLocation))
                                items.add(TVStatsExportDTO.TrainAnnouncement.fromDto(
                                        mainDataCopy.RESPONSE.RESULT[0].TrainAnnouncement[i], context));
                        }

                        // Field visibility ANY lets Jackson read every field of the export DTO,
                        // whatever its access modifier, without getters. The rows are first turned
                        // into a JSON array tree.
                        ObjectMapper jsonMapper = new ObjectMapper();
                        jsonMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
                        JsonNode jsonTree = jsonMapper.valueToTree(items);
                        CsvSchema.Builder csvSchemaBuilder = CsvSchema.builder();
                        // The CSV columns are the field names of the first exported row, written
                        // as a header line. All rows share one type, so they share these columns.
                        // With no rows, an empty row of that type gives them.
                        JsonNode firstObject = jsonTree.size() > 0 ? jsonTree.get(0) : jsonMapper.valueToTree(new TVStatsExportDTO.TrainAnnouncement());
                        Iterator<String> fieldIterator = firstObject.fieldNames();
                        while (fieldIterator.hasNext()) {
                            csvSchemaBuilder.addColumn(fieldIterator.next());
                        }
                        CsvSchema csvSchema = csvSchemaBuilder.build().withHeader();
                        CsvMapper csvMapper = new CsvMapper();
                        // The document is opened for writing through the content resolver, and the
                        // descriptor is closed in finally even when writing fails.
                        ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "w");
                        try {
                            FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                            // Each object in the array becomes one CSV row after the header line,
                            // with its values in the schema's column order.
                            csvMapper.writerFor(JsonNode.class).with(csvSchema)
                                    .writeValue(fileOutputStream, jsonTree);
                            fileOutputStream.close();
                        } finally {
                            pfd.close();
                        }

                        // Success and failure are both reported on the UI thread; a failure shows
                        // the exception message.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Common.showSnackbar(
                                        StatsActivity.this.findViewById(R.id.stats_list),
                                        adView,
                                        StatsActivity.this.getString(R.string.data_exported),
                                        Snackbar.LENGTH_SHORT, true);
                            }
                        });
                    } catch (final Exception e) {
                        Common.ignoreException(e);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                snackbar = Common.showSnackbar(
                                        findViewById(R.id.stats_list),
                                        adView,
                                        e.getMessage(),
                                        dataLoaded ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_INDEFINITE, true);
                            }
                        });
                    } finally {
                        // Cleared in every case so the next export can run.
                        isExporting.set(false);
                    }
                }
            }).start();
        }
    }

    @Override
    public void onBackPressed() {
        // Before API 34 the exit animation is set after the back press. From API 34 on, onCreate
        // registers the same animation once through overrideActivityTransition.
        super.onBackPressed();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            overridePendingTransition(R.anim.fade_in, R.anim.scale_out_top_right);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Link handling must come before the extras are read below, because it writes the extras
        // those reads rely on.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stats);

        if (findViewById(R.id.stats_detail_container) != null)
            twoPane = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE,
                    R.anim.fade_in, R.anim.scale_out_top_right);
        }

        // Must run before the ad check at the end of onCreate, which reads adsRemoved.
        readAdsRemoved();

        // A link to one of the two accepted hosts, with "historik" as its first path segment and
        // no train extra, is turned into extras. The second segment is the train, an optional
        // third segment is the destination station, and the "vid" query parameter names the
        // station. Example: path segments historik, 123 and X give train 123, and destination X if
        // X resolves to a station.
        if (!getIntent().hasExtra("train") && getIntent().getData() != null &&
                getIntent().getData().getScheme() != null && getIntent().getData().getHost() != null &&
                (getIntent().getData().getHost().equalsIgnoreCase("railboard.example") ||
                        getIntent().getData().getHost().equalsIgnoreCase("xn--railboard-x8a.example")) &&
                getIntent().getData().getPathSegments().size() > 1 &&
                getIntent().getData().getPathSegments().get(0).equals("historik")) {
            try {
                getIntent().putExtra("train", getIntent().getData().getPathSegments().get(1));
                final boolean longStationNames = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("always_use_long_station_names", false);
                getIntent().putExtra("long_station_names", longStationNames);
                // Station codes are resolved only once StationManager has loaded: first as a short
                // name, then as a signature when a name exists for it. A code that resolves to
                // neither is ignored.
                if (StationManager.instance().isLoaded() && getIntent().getData().getPathSegments().size() > 2) {
                    String stationCode = getIntent().getData().getPathSegments().get(2);
                    if (stationCode != null) {
                        String signature = StationManager.instance().getSignatureByShortName(this, stationCode);
                        if (signature == null && StationManager.instance().getName(this, stationCode, false) != null)
                            signature = stationCode;
                        if (signature != null)
                            getIntent().putExtra("destination", signature);
                    }
                }
                String signature = null;
                String stationCode;
                if (StationManager.instance().isLoaded() && (stationCode = getIntent().getData().getQueryParameter("vid")) != null) {
                    signature = StationManager.instance().getSignatureByShortName(this, stationCode);
                    String stationName;
                    if (signature == null) {
                        stationName = StationManager.instance().getName(this, stationCode, false);
                        if (stationName != null)
                            signature = stationCode;
                    } else {
                        // When the code was found as a short name, the code itself serves as the
                        // display name, unless long names are preferred, in which case the long
                        // name replaces it.
                        stationName = stationCode;
                    }
                    if (signature != null) {
                        if (longStationNames)
                            stationName = StationManager.instance().getName(this, signature, true);
                        getIntent().putExtra("station_signature", signature);
                        getIntent().putExtra("station_name", stationName);
                    }
                }

                // Without a resolvable station, the station stored in preferences is used, with a
                // built-in default.
                if (signature == null) {
                    SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
                    getIntent().putExtra("station_signature", prefs.getString("station_signature", "Cst"));
                    getIntent().putExtra("station_name", prefs.getString("station_name", "Stockholm C"));
                }
            } catch (Exception e) {
                // An error leaves the extras that were set before it.
                Common.ignoreException(e);
            }
        }

        // Saved instance state takes precedence for the station and the three options, so the
        // user's choices survive recreation. Train, long names, destination and location list
        // always come from the intent. Direction defaults to departures.
        trainId = getIntent().getExtras().getString("train");
        stationSignature = savedInstanceState != null && savedInstanceState.containsKey("station_signature") ?
                savedInstanceState.getString("station_signature") : getIntent().getExtras().getString("station_signature");
        stationName = savedInstanceState != null && savedInstanceState.containsKey("station_name") ?
                savedInstanceState.getString("station_name") : getIntent().getExtras().getString("station_name");
        isDepartures = savedInstanceState != null && savedInstanceState.containsKey("is_departures") ?
                savedInstanceState.getBoolean("is_departures") : getIntent().getExtras().getBoolean("is_departures", true);
        showAllDestinations = savedInstanceState != null && savedInstanceState.containsKey("show_all_destinations") ?
                savedInstanceState.getBoolean("show_all_destinations") : getIntent().getExtras().getBoolean("show_all_destinations", false);
        showFuture = savedInstanceState != null && savedInstanceState.containsKey("show_future") ?
                savedInstanceState.getBoolean("show_future") : getIntent().getExtras().getBoolean("show_future", false);
        longStationNames = getIntent().getExtras().getBoolean("long_station_names", false);
        destination = getIntent().getExtras().getString("destination");
        locations = getIntent().getExtras().getStringArrayList("locs");

        listRefreshLayout = findViewById(R.id.stats_list_srl);
        controlsContainer = findViewById(R.id.stats_controls_container);

        locationSpinner = findViewById(R.id.stats_loc_spinner);
        // Programmatic selections also call this listener, so an unchanged signature returns
        // early. Only a real change of station refetches both responses.
        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String oldSignature = stationSignature;

                stationSignature = ((TaggedStringStr)locationSpinner.getAdapter().getItem(pos)).tag;

                if (stationSignature.equals(oldSignature))
                    return;

                stationName = ((TaggedStringStr)locationSpinner.getAdapter().getItem(pos)).text;
                loadData(false, true);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Until the first load finishes, the spinner holds only the current station.
        ArrayAdapter<TaggedStringStr> adapter = new StableArrayAdapter<TaggedStringStr>(
                this,
                R.layout.stats_simple_spinner_item,
                Collections.singletonList(new TaggedStringStr(stationName, stationSignature)));
        adapter.setDropDownViewResource(
                R.layout.stats_simple_spinner_dropdown_item);
        locationSpinner.setAdapter(adapter);

        departuresButton = findViewById(R.id.stats_departures);
        // The radio state is set before its listener is attached, so restoring it does not start a
        // load.
        if (isDepartures)
            departuresButton.setChecked(true);
        // Both radio buttons fire on a change, the one being unchecked too, and only the newly
        // checked one acts. These changes re-filter the cached data without refetching.
        departuresButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    isDepartures = true;
                    loadData(false, false);
                }
            }
        });

        arrivalsButton = findViewById(R.id.stats_arrivals);
        if (!isDepartures)
            arrivalsButton.setChecked(true);
        arrivalsButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    isDepartures = false;
                    loadData(false, false);
                }
            }
        });

        showAllCheckBox = findViewById(R.id.stats_show_all_destinations);
        // Checkbox changes reload from the cached responses. Showing all destinations drops the
        // destination filter, and showing future rows merges futureData into the list.
        showAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                showAllDestinations = isChecked;
                loadData(false, false);
            }
        });

        showFutureCheckBox = findViewById(R.id.stats_show_future);
        showFutureCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                showFuture = isChecked;
                loadData(false, false);
            }
        });

        Toolbar toolbar = findViewById(R.id.stats_toolbar);

        final String toolbarTitleText;
        if (destination == null || destination.isEmpty())
            toolbarTitleText = getString(R.string.train_without_name, trainId);
        else
            toolbarTitleText = getString(R.string.train_without_name_to, trainId,
                    StationManager.instance().getName(this, destination, false));

        // In landscape, the title and the train text share one line. Otherwise the train text
        // becomes the subtitle, and font scales above 1.0 get the toolbar height adjusted to fit
        // it.
        int rotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            toolbar.setTitle(getString(R.string.action_stats) + ": " + toolbarTitleText);
            toolbar.setSubtitle(null);
        } else {
            toolbar.setTitle(getString(R.string.action_stats));
            toolbar.setSubtitle(toolbarTitleText);

            if (getResources().getConfiguration().fontScale > 1.0f)
                Common.fitToolbarHeight(toolbar);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        setSupportActionBar(toolbar);

        TextView textView = findViewById(R.id.stats_header_advtime);
        Rect bounds = new Rect();
        Paint textPaint = textView.getPaint();
        // Measures a 16-character sample shaped like the "yyyy-MM-dd HH:mm" output, so the
        // advertised-time header is at least as wide as the times beneath it.
        textPaint.getTextBounds("2222-22-22 22:22", 0, 16, bounds);
        textView.setMinWidth(bounds.width());

        // Same ad condition as in loadData. When ads are off, the ad view is hidden and no request
        // is ever made.
        if ((((Tagtavlan)getApplication()).isUserOverrideSet() && !((Tagtavlan)getApplication()).isUserOverride()) ||
                (!((Tagtavlan)getApplication()).isUserOverrideSet() && !adsRemoved)) {
            MobileAds.initialize(this);
        } else {
            adView = findViewById(R.id.ad_view_stats);
            adView.setVisibility(View.GONE);
        }

        // reload is true here, so the list and the progress bar keep the visibility the layout
        // gives them.
        loadData(true, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so loadData can disable and enable the export item, which starts disabled until a
        // load finishes.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_stats, this.menu);
        menu.findItem(R.id.action_export_csv).setEnabled(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's home action closes the screen with the same exit animation as back.
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.scale_out_top_right);
            return true;
        }

        if (id == R.id.action_export_csv) {
            // A confirmation dialog names the train and the station. Confirming opens the system
            // picker to create a CSV document, whose result arrives in onActivityResult with the
            // export request code.
            if (!exportDialogOpen) {
                exportDialogOpen = true;
                new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.action_export_csv)
                        .setMessage(getString(R.string.data_export_info, trainId, stationName))
                        .setPositiveButton(getString(R.string.export),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which){
                                        exportDialogOpen = false;
                                        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                                        intent.setType("text/csv");
                                        // The suggested file name joins a fixed prefix, the train,
                                        // the station signature and a yyyyMMddHHmm time stamp.
                                        // Example: train 123 at signature Cst gives the prefix,
                                        // then _123_Cst_export, twelve digits and .csv.
                                        intent.putExtra(Intent.EXTRA_TITLE,
                                                "Tågstationen_" +
                                                        trainId + "_" +
                                                        stationSignature + "_export" +
                                                        new SimpleDateFormat("yyyyMMddHHmm").format(new Date()) +
                                                        ".csv");
                                        startActivityForResult(intent, EXPORT_CSV_REQUEST_CODE);
                                    }
                                })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                exportDialogOpen = false;
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                exportDialogOpen = false;
                            }
                        })
                        .show();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onCreate. Train, destination and location list
        // are not saved, because the intent brings them back.
        outState.putString("station_signature", stationSignature);
        outState.putString("station_name", stationName);
        outState.putBoolean("is_departures", isDepartures);
        outState.putBoolean("show_all_destinations", showAllDestinations);
        outState.putBoolean("show_future", showFuture);

        super.onSaveInstanceState(outState);
    }

    /**
     * Shows StatsItem rows. Each load installs a new instance with its own list rather than
     * updating the old one.
     */
    public class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        /**
         * Holds StatsItem entries; onBindViewHolder casts each one.
         */
        private final List mValues;

        public SimpleItemRecyclerViewAdapter(List items) {
            mValues = items;
        }

        @Override
        public SimpleItemRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                           int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.stats_content, parent, false);
            return new SimpleItemRecyclerViewAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SimpleItemRecyclerViewAdapter.ViewHolder holder, final int position) {
            // Rows alternate colors by position: positions 0, 2 and so on get the odd-row
            // resources, counting rows from one.
            final StatsItem statsItem = (StatsItem)mValues.get(position);
            holder.statsItem = statsItem;
            holder.rootView.setBackgroundColor(ContextCompat.getColor(holder.rootView.getContext(), position % 2 == 0 ? R.color.colorRowOdd : R.color.colorRowEven));

            holder.advTimeView.setText(statsItem.advertisedTime);
            holder.atTimeView.setText(statsItem.actualTime);
            holder.infoView.setText(statsItem.info);
            // Actual-time color: a missing time shows "unknown" for past runs and stays blank for
            // upcoming ones. A canceled run, which carries the canceled text, is tested before
            // lateness, because a canceled row may also be flagged late through an estimated time.
            if (statsItem.actualTime.isEmpty()) {
                if (!statsItem.future)
                    holder.atTimeView.setText(getString(R.string.unknown));
                holder.atTimeView.setTextColor(getResources().getColor(R.color.colorDone));
            } else if (statsItem.canceled) {
                holder.atTimeView.setTextColor(getResources().getColor(R.color.colorImportant));
            } else if (statsItem.late) {
                holder.atTimeView.setTextColor(getResources().getColor(R.color.colorNote));
            } else {
                holder.atTimeView.setTextColor(getResources().getColor(R.color.colorGood));
            }

            // Set correct background on click
            holder.rootView.setBackground(AppCompatResources.getDrawable(holder.rootView.getContext(), position % 2 == 0 ? R.drawable.clickable_background_row_odd : R.drawable.clickable_background_row_even));

            // Opens the train's detail for the day of this row. force_history gets the first ten
            // characters of the advertised time, which are the date part of "yyyy-MM-dd HH:mm";
            // example: a row for date D at 14:05 passes D.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row without an advertised time has no day to open.
                    if (statsItem.advertisedTime.isEmpty())
                        return;
                    // In two-pane layouts the detail fragment replaces whatever the detail
                    // container holds. Single-pane layouts start the detail activity with request
                    // code 1, and an OK result from it also closes this screen in
                    // onActivityResult.
                    if (twoPane) {
                        Bundle arguments = new Bundle();
                        arguments.putString("item_train", trainId);
                        arguments.putString("item_train_technical", null);
                        arguments.putString("item_train_name", null);
                        arguments.putString("item_train_time", "$now");
                        arguments.putString("item_train_time_sched", null);
                        arguments.putString("item_station", stationSignature);
                        arguments.putString("item_station_name", stationName);
                        arguments.putBoolean("twopane", true);
                        arguments.putBoolean("long_station_names", longStationNames);
                        arguments.putBoolean("is_departures", isDepartures);
                        arguments.putBoolean("is_past", false);
                        arguments.putBoolean("extra_mode", false);
                        arguments.putBoolean("advertised", true);
                        arguments.putBoolean("force_station", false);
                        // Slim mode applies when the detail pane is narrower than 1000 dp.
                        // Example: 1800 px at density 2.0 is 900 dp, so slim is true.
                        arguments.putBoolean("force_slim", findViewById(R.id.stats_detail_container).getWidth() / getResources().getDisplayMetrics().density < 1000);
                        arguments.putString("force_history", statsItem.advertisedTime.substring(0, 10));
                        arguments.putBoolean("force_nostats", true);
                        Fragment fragment = new TrainDetailFragment();
                        fragment.setArguments(arguments);
                        getSupportFragmentManager().beginTransaction().replace(R.id.stats_detail_container, fragment).commit();
                    } else {
                        Context context = holder.rootView.getContext();
                        Intent intent = new Intent(context, TrainDetailActivity.class);
                        intent.putExtra("item_train", trainId);
                        intent.putExtra("item_train_technical", (String)null);
                        intent.putExtra("item_train_name", (String)null);
                        intent.putExtra("item_train_time", "$now");
                        intent.putExtra("item_train_time_sched", (String)null);
                        intent.putExtra("item_station", stationSignature);
                        intent.putExtra("item_station_name", stationName);
                        intent.putExtra("twopane", false);
                        intent.putExtra("long_station_names", longStationNames);
                        intent.putExtra("is_departures", isDepartures);
                        intent.putExtra("is_past", false);
                        intent.putExtra("extra_mode", false);
                        intent.putExtra("advertised", true);
                        intent.putExtra("force_station", false);
                        intent.putExtra("force_history", statsItem.advertisedTime.substring(0, 10));
                        intent.putExtra("force_nostats", true);
                        startActivityForResult(intent, 1);
                        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_out_left);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // The row count equals the size of the list passed in, with no header or footer rows.
            return mValues.size();
        }

        /**
         * Caches a row's views so binding does not look them up again; statsItem holds the row's
         * current data.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View rootView;
            public final TextView advTimeView;
            public final TextView atTimeView;
            public final TextView infoView;
            public StatsItem statsItem;

            public ViewHolder(View view) {
                super(view);
                rootView = view;
                advTimeView = view.findViewById(R.id.stats_item_advtime);
                atTimeView = view.findViewById(R.id.stats_item_attime);
                infoView = view.findViewById(R.id.stats_item_info);
            }

            @Override
            public String toString() {
                // The debug text includes the advertised time shown in the row.
                return super.toString() + " '" + advTimeView.getText() + "'";
            }
        }
    }
}
