/*
 * Shows one train's run as seen from one station. The class builds XML TrainAnnouncement queries
 * for DataFetcher and works out whether the train has passed the station. It keeps
 * per-train-and-station notification settings in the "notifications" preferences, with a matching
 * Firebase topic subscription, and draws the route and the train's position on a Google Map.
 * onCreate reads the train and station from the arguments or the saved state, and onCreateView
 * builds the notification spinner, restores its settings and calls refreshTrainData, which binds
 * the views and runs a TrainDetailLoader on a new thread. loadTrainInfo and loadTrainDetails pack
 * what they fetch into a ResultM. onMapReady usually stores the map on its first call and draws on
 * a later one, and 15-second background threads that compare against refreshCounter call it again
 * until onDestroyView bumps the counter.
 */
package com.elvitra.tagtavlan;

import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Implements OnMapReadyCallback so initMapFragment can hand this fragment to getMapAsync.
 * onMapReady is also called directly by restoreMapFragment and by the fragment's own delayed
 * threads through runOnUiThread.
 */
public class TrainDetailFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Immutable result of a load. The history result built in loadTrainInfo has false for
     * trainPassed and otherActivityNotified.
     */
    static class ResultM {
        /**
         * True when the scheduled departure came from the second, opposite-direction lookup in
         * loadTrainDetails. The history result of loadTrainInfo always passes true.
         */
        public final boolean usedFallbackDate;
        /**
         * ScheduledDepartureDateTime that keys the whole run. It is an empty string when
         * loadTrainDetails found none, and the first announcement's value in the history result.
         */
        public final String scheduledDate;
        /**
         * Every announcement of the run: the full-run query result in loadTrainDetails, or the raw
         * history response in loadTrainInfo.
         */
        public final TVDTO.Main mainResponse;
        /**
         * The announcement chosen for this station. In loadTrainDetails its first element has been
         * replaced by pickAnnouncement.
         */
        public final TVDTO.Main secondaryResponse;
        public final boolean trainPassed;
        public final boolean otherActivityNotified;
        public final boolean hasFromLocation;
        public final boolean hasToLocation;
        /**
         * Via-location announcements for the first and/or last entries of the run. It is null when
         * neither hasFromLocation nor hasToLocation is set.
         */
        public final TVDTO.Main viaResponse;

        public ResultM(boolean usedFallbackDate, String scheduledDate, TVDTO.Main mainResponse, TVDTO.Main secondaryResponse, boolean trainPassed, boolean otherActivityNotified, boolean hasFromLocation, boolean hasToLocation, TVDTO.Main viaResponse) {
            this.usedFallbackDate = usedFallbackDate;
            this.scheduledDate = scheduledDate;
            this.mainResponse = mainResponse;
            this.secondaryResponse = secondaryResponse;
            this.trainPassed = trainPassed;
            this.otherActivityNotified = otherActivityNotified;
            this.hasFromLocation = hasFromLocation;
            this.hasToLocation = hasToLocation;
            this.viaResponse = viaResponse;
        }
    }

    Context context;
    String trainId;
    String technicalTrainId;
    String trainName;
    /**
     * When set, it takes precedence over trainName as the name stored in saved notification
     * settings.
     */
    String trainNameOverride = null;
    /**
     * From "item_train_time". A value without a "$" is used as the station's advertised time as it
     * is. A null value makes onCreateView show the invalid-train message and skip loading.
     */
    private String timeArgument;
    /**
     * ScheduledDepartureDateTime of the run. It is filled in lazily by loadTrainDetails or
     * loadTrainInfo when missing, and kept across recreation through onSaveInstanceState.
     */
    private String scheduledTime;
    String stationSignature;
    String stationName;
    boolean longStationNames;
    private boolean showDepartures = true;
    /**
     * Chooses which lookup loadTrainDetails tries first: the past announcement when true, the
     * upcoming one when false.
     */
    private boolean isPast = false;
    boolean extraMode;
    private boolean advertisedOnly;
    private boolean forceStation;
    private boolean forceSlim;
    /**
     * A yyyy-MM-dd day for the history view, or null for live data. While it is set,
     * saveNotificationSettings returns at once and restored settings do not show the notification
     * area.
     */
    String forceHistory;
    boolean forceNoStats;
    boolean showExtendedDelays = false;
    private View rootView;
    SharedPreferences prefs = null;

    String activityId;
    String stationTime;
    String destinationName;
    String scheduledTimeText;
    /**
     * Spinner state last saved or restored. saveNotificationSettings compares against it, so a
     * permission request and a NotificationsActivity refresh happen only when the state actually
     * changes.
     */
    private int lastNotificationState = 0;
    boolean adsRemoved = false;
    AdView adView;
    DetailSwipeRefreshLayout refreshLayout;
    private FrameLayout scrollFrame;
    private View scrollWrapper;
    View mapLoadingView;
    TextView mapErrorText;
    private View mapWrapper;
    private View mapWrapperContainer;
    private TextView mapUpdatedText;
    View mapViews;
    View mapControls;
    private CheckBox followTrainCheckBox;
    private ImageButton followTrainInfoButton;
    /**
     * Set around the programmatic setChecked in refreshTrainData. A listener left by an earlier
     * refreshTrainData call is still attached at that moment, and the flag stops it from writing
     * the preference back.
     */
    private boolean suppressFollowListener = false;

    // layout elements for notifications
    LinearLayout notificationArea;
    TextView outsideSwedenText;
    TextView nonNotificationText;
    Spinner notificationSpinner;
    LinearLayout notificationSettingsView;
    LinearLayout notificationDaysView;
    private CheckBox
            notificationCancellations,
            notificationDelays,
            notificationTrackChanges,
            notificationMonday,
            notificationTuesday,
            notificationWednesday,
            notificationThursday,
            notificationFriday,
            notificationSaturday,
            notificationSunday;
    private View nonNotificationArea;

    /**
     * TaggedString entries whose state equals their position when built: 0 disables, 1 is
     * once-only, and 2 shows the weekday boxes. Items can be removed, so code looks entries up by
     * state rather than by position.
     */
    private ArrayList spinnerItems;

    boolean isTwoPane = true;
    private boolean isWideLayout = false;
    /**
     * Set in onPause and cleared in onResume. While set, refreshTrainData ignores automatic
     * refreshes but not manual ones.
     */
    private boolean isPaused = false;
    boolean firstLoad = true;
    boolean alwaysFetchPosition = false;
    boolean stationAdvertised = true;
    boolean adsLoaded = false;
    boolean dataChanged = false;

    /**
     * When set, onResume calls restoreMapFragment to redraw the map.
     */
    boolean pendingMapUpdate = false;

    Snackbar snackbar;

    ArrayList<MapLocation> mapLocations = new ArrayList<>();
    boolean showGpsStatus = true;
    String technicalId;
    String destination;
    String stationSignatureOverride;
    Date trainDate;
    SJDTO.Main trainDetails;
    /**
     * While true, onMapReady only stores the map on its first call instead of drawing.
     */
    boolean beforeMapDataLoad = true;
    boolean mapInitInProgress = false;
    /**
     * Set by the first deferred onMapReady call, so the next call draws even if beforeMapDataLoad
     * is still true.
     */
    private boolean mapPending = false;

    private AlertDialog activeDialog;
    private boolean isDialogShowing = false;
    /**
     * Loaded from "do_not_show_bevall_warning". Until it is true, picking spinner state 2 shows a
     * warning dialog.
     */
    private boolean bevallWarningSeen = false;
    private boolean followInfoSeen = false;

    private boolean hideMapHeader = false;

    /**
     * Location codes drawn before the first known station by addPlaceholderStations. A non-empty
     * list also relaxes the time thresholds in needsScheduleUpdate.
     */
    List prependedStations = new ArrayList<>();
    /**
     * Location codes drawn after the last known station by addPlaceholderStations.
     */
    List appendedStations = new ArrayList<>();

    /**
     * Built lazily on first use and then reused. FastDateFormat instances can be shared across
     * threads.
     */
    private FastDateFormat isoFormat = null,
            isoParseFormat = null,
            timeOnlyFormat = null,
            weekdayTimeFormat = null,
            dayMonthTimeFormat = null,
            fullDateTimeFormat = null;

    SupportMapFragment mapFragment;
    /**
     * Becomes true after the first full draw. Later onMapReady calls rebuild markers only while
     * showGpsStatus is set, and then move the camera instead of fitting the bounds.
     */
    private boolean mapInitialized = false;
    /**
     * When set, onMapReady starts neither the 15-second retry thread nor the position-polling
     * thread.
     */
    boolean skipAutoRefresh = false;
    boolean isLiveRefreshActive = false;
    /**
     * Generation counter for delayed map work. Each delayed thread takes a new value before
     * sleeping and gives up if the counter moved on meanwhile. onDestroyView bumps it to drop all of them.
     */
    private int refreshCounter = 0;
    /**
     * Set when adding the map fragment threw IllegalStateException. onResume retries
     * initMapFragment while it is true.
     */
    private boolean mapInitFailed = false;
    GoogleMap googleMap;
    /**
     * List of TVDTO.TrainAnnouncement. The first entry whose AdvertisedTimeAtLocation has at least
     * 23 characters is the timetable reference for needsScheduleUpdate and applyTrainPosition.
     */
    List announcements;

    /**
     * Epoch milliseconds that formatTime compares against to decide whether a time needs only
     * HH:mm.
     */
    long lastChangeTime = -1L;
    /**
     * Change id sent in incremental full-run queries in place of "0".
     */
    String changeId = null;
    /**
     * Station advertised time found by the last full load, reused by incremental loads that skip
     * the search.
     */
    private String cachedAdvertisedTime = null;
    TimedHandlerUtil refreshTimer = null;
    /**
     * -1 until a refresh time is recorded. onResume refreshes at once when it is more than 60000
     * ms old.
     */
    long lastRefreshTime = -1L;
    /**
     * Set by refreshTrainData just before the loader thread starts. While true, every
     * refreshTrainData call returns early.
     */
    boolean loadInProgress = false;
    boolean autoRefreshed = false;

    final void removeStaleSpinnerItem() {
        // Only the first item with state 1 is removed, and not while it is selected: the
        // selection would then point at state 2 and a once-only setting be saved as recurring.
        for (int i = 0; i < spinnerItems.size(); i++)
            if (((TaggedString) spinnerItems.get(i)).state == 1 && notificationSpinner.getSelectedItemPosition() != i) {
                int prevState = -1;
                // Only a selection after the removed item shifts.
                if (notificationSpinner.getSelectedItemPosition() > i)
                    prevState = ((TaggedString) spinnerItems.get(
                            notificationSpinner.getSelectedItemPosition())).state;

                // Removing an item shifts every later position down by one. The saved state is
                // therefore used to find the selection again: with states [0, 1, 2] and position 2
                // selected, removing position 1 gives [0, 2] and the selection moves to position
                // 1.
                spinnerItems.remove(i);
                ((ArrayAdapter) notificationSpinner.getAdapter()).notifyDataSetChanged();

                // prevState stays -1 when the selection was before the removed item; its position
                // did not change, so nothing is reselected.
                if (prevState > -1)
                    for (int ii = 0; ii < spinnerItems.size(); ii++)
                        if (((TaggedString) spinnerItems.get(ii)).state == prevState) {
                            notificationSpinner.setSelection(ii, false);
                            break;
                        }
                break;
            }
    }

    final void saveNotificationSettings() {
        // The history view never writes settings or changes subscriptions.
        if (forceHistory != null) return;
        SharedPreferences notificationSettings = context.getSharedPreferences("notifications",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = notificationSettings.edit();
        NotificationSettings settings = new NotificationSettings();
        // State 0, the first spinner item, means notifications are off. Any higher state enables
        // them.
        settings.enabled = ((TaggedString) notificationSpinner.getSelectedItem()).state > 0;
        settings.state = ((TaggedString) notificationSpinner.getSelectedItem()).state;

        if (settings.enabled) {
            settings.check = "check";
            settings.train = trainId;
            // When neither name is set, the default value of NotificationSettings.trainName is
            // kept.
            settings.trainName = trainNameOverride != null ? trainNameOverride : trainName != null ? trainName : settings.trainName;
            settings.at = stationSignature;
            settings.time = stationTime;
            settings.destination = destinationName;
            settings.activityId = activityId;
            settings.timeSched = scheduledTime;
            settings.cancellations = notificationCancellations.isChecked();
            settings.delays = notificationDelays.isChecked();
            settings.trackChanges = notificationTrackChanges.isChecked();
            settings.monday = notificationMonday.isChecked();
            settings.tuesday = notificationTuesday.isChecked();
            settings.wednesday = notificationWednesday.isChecked();
            settings.thursday = notificationThursday.isChecked();
            settings.friday = notificationFriday.isChecked();
            settings.saturday = notificationSaturday.isChecked();
            settings.sunday = notificationSunday.isChecked();

            // Stored as JSON under trainId_stationSignature, the same key
            // restoreNotificationSettings reads back.
            String settingsStr = new Moshi.Builder().build().adapter(NotificationSettings.class).toJson(settings);
            editor.putString(trainId + "_" + stationSignature, settingsStr);
            // The topic is the same key passed through Common.replaceSwedishLetters, so the
            // unsubscribe in the else branch targets exactly the topic subscribed here.
            FirebaseMessaging.getInstance().subscribeToTopic(Common.replaceSwedishLetters(trainId + "_"
                    + stationSignature));
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(Common.replaceSwedishLetters(trainId + "_"
                    + stationSignature));
            // Disabling removes the whole entry. A later restore then parses an empty object and
            // falls back to position 0.
            editor.remove(trainId + "_" + stationSignature);
        }

        // commit writes synchronously before the permission and refresh steps below, unlike apply.
        editor.commit();
        // The notification permission exists only from API 33 and is asked for only when
        // notifications are on and their state changed. Request code 33827 is matched in onRequestPermissionsResult.
        if (settings.enabled && settings.state != lastNotificationState && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            try {
                if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED)
                    requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 33827);
            } catch (Exception e) {
                Common.ignoreException(e);
            }
        // The NotificationsActivity host is refreshed only when the saved state differs from the
        // previous one.
        if (settings.state != lastNotificationState && getActivity() != null && getActivity() instanceof NotificationsActivity)
            ((NotificationsActivity) getActivity()).refreshNotifications();

        // Updated last, so both comparisons above see the previous state.
        lastNotificationState = settings.state;
    }

    final void finishRefresh(final View loadingView, boolean loadSucceeded) {
        // The refresh layout is disabled in onCreateView until the first load finishes, and is
        // turned on here.
        if (!refreshLayout.isEnabled()) refreshLayout.setEnabled(true);
        refreshLayout.setRefreshing(false);
        // While the refresh layout reports an active map touch, the content and the loading view
        // are left as they are.
        if (!refreshLayout.isMapTouchActive()) {
            // The wide layout shows its scroll wrapper; the narrow one shows the scroll frame
            // directly.
            final View content = isWideLayout ? scrollWrapper : scrollFrame;
            content.post(new Runnable() {
                @Override
                public void run() {
                    // The first reveal fades the content in from alpha 0 over 100 ms. Later calls
                    // only force full opacity, in case an earlier fade left it partly transparent.
                    if (content.getVisibility() != View.VISIBLE) {
                        content.setAlpha(0.0F);
                        content.setVisibility(View.VISIBLE);
                        content.animate().alpha(1.0F).setDuration(100L);
                    } else {
                        content.setAlpha(1.0F);
                    }
                    fadeOutView(loadingView);
                }
            });
        }
        // Only after a successful load. The map header stays hidden while hideMapHeader is set.
        if (loadSucceeded) {
            nonNotificationArea.setVisibility(View.VISIBLE);
            nonNotificationText.setVisibility(View.GONE);
            View container = mapWrapperContainer;
            if (container != null && !hideMapHeader) container.setVisibility(View.VISIBLE);
        }
    }

    private void showFollowTrainInfoDialog() {
        // Returns at once when the warning was acknowledged or another dialog is open, so dialogs
        // never stack.
        if (followInfoSeen || isDialogShowing) return;
        if (context == null) return;
        try {
            final SharedPreferences savedPrefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            // Auto-update defaults to "WIFI". The warning covers only "NEVER" and "WIFI", and any
            // other mode returns without a dialog.
            String refreshMode = prefs.getString("auto_update", "WIFI");
            String modeText;
            if (refreshMode.equals("NEVER")) modeText = getString(R.string.map_follow_train_refresh_never);
            else if (refreshMode.equals("WIFI")) modeText = getString(R.string.map_follow_train_refresh_wifi);
            else modeText = null;
            if (modeText == null) return;

            activeDialog = new MaterialAlertDialogBuilder(context)
                    .setTitle(getString(R.string.map_follow_train))
                    .setMessage(getString(R.string.map_follow_train_warning, modeText))
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Cancelling leaves the info button visible so the warning can be
                            // opened again. Only the positive button hides it and stores the seen
                            // flag.
                            followTrainInfoButton.setVisibility(View.VISIBLE);
                        }
                    })
                    .setPositiveButton(getString(R.string.ok_once), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isDialogShowing = false;
                            followInfoSeen = true;
                            followTrainInfoButton.setVisibility(View.GONE);
                            SharedPreferences.Editor editor = savedPrefs.edit();
                            editor.putBoolean("seen_map_follow_train_info", true);
                            editor.apply();
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            isDialogShowing = false;
                        }
                    }).show();
            // Set after show; the dismiss listener and the positive button clear it again.
            isDialogShowing = true;
        } catch (WindowManager.BadTokenException e) {
            Common.ignoreException(e);
        }
    }

    final void restoreMapFragment() {
        // The commit in initMapFragment is asynchronous. Executing pending transactions first
        // makes the "map" fragment findable by its tag.
        getChildFragmentManager().executePendingTransactions();
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag("map");
        // Redraws with the stored map, which lets onMapReady pick up the restored fragment.
        onMapReady(googleMap);
        pendingMapUpdate = false;
        mapErrorText.setVisibility(View.GONE);
    }

    // adds the stations before and after the known route, using the state of the first and last station
    final void addPlaceholderStations(SJDTO.Main main) {
        // Does nothing without at least one real station, since the placeholders copy their state
        // from the first or last one.
        if (main == null || main.Stations == null || main.Stations.length < 1) return;

        List<SJDTO.Station> stations = new ArrayList<>(Arrays.asList(main.Stations));
        // Walks the prepended codes from the end while inserting at index 0, which keeps their
        // order: ["A", "B"] inserts B, then A, giving A, B, then the first real station.
        for (int i = prependedStations.size() - 1; i >= 0; i--) {
            SJDTO.Station station = new SJDTO.Station();
            SJDTO.Station first = main.Stations[0];
            station.HasArrived = first.HasArrived;
            station.HasDeparted = first.HasArrived;
            station.IsCancelled = first.IsCancelled;
            station.LocationCode = (String) prependedStations.get(i);
            // Coordinates come from StationManager by location code.
            LatLng position = StationManager.instance().getLatLng(station.LocationCode);
            station.Latitude = position.latitude;
            station.Longitude = position.longitude;
            stations.add(0, station);
        }
        // Appended placeholders copy only the cancelled flag of the last real station, so their
        // arrival flags keep their defaults.
        for (int i = 0; i < appendedStations.size(); i++) {
            SJDTO.Station station = new SJDTO.Station();
            station.IsCancelled = main.Stations[main.Stations.length - 1].IsCancelled;
            station.LocationCode = (String) appendedStations.get(i);
            LatLng position = StationManager.instance().getLatLng(station.LocationCode);
            station.Latitude = position.latitude;
            station.Longitude = position.longitude;
            stations.add(station);
        }
        // Replaces the station array in place, so the caller's SJDTO.Main now contains the
        // placeholders.
        main.Stations = stations.toArray(new SJDTO.Station[stations.size()]);
    }

    /**
     * Builds "trainId trainName" and styles only the first trainId.length() characters. With "123"
     * and "X" the span covers 0 to 3. API 24 and later get the TdfSmallTitle appearance; older
     * versions get bold.
     */
    static SpannableStringBuilder buildStyledTitle(Context context, String trainId, String trainName) {
        String title = trainId + " " + trainName;
        SpannableStringBuilder ssb = new SpannableStringBuilder(title);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            ssb.setSpan(new TextAppearanceSpan(context, R.style.TdfSmallTitle), 0, trainId.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, trainId.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }

    /**
     * Binds the views on the calling thread and hands the network load to TrainDetailLoader on a new
     * thread.
     */
    final void refreshTrainData(final View view, final boolean reuseMap, final boolean isRefresh, final boolean isAutoRefresh) {
        // Precedence is (isAutoRefresh && isPaused) || loadInProgress. Automatic refreshes skip
        // while paused, and any refresh skips while a load is running.
        if (isAutoRefresh && isPaused || loadInProgress) return;
        try {
            // Any snackbar from a previous load is dismissed before a new load starts.
            Snackbar current = snackbar;
            if (current != null) current.dismiss();
        } catch (Exception e) {
            Common.ignoreException(e);
        }
        // With auto-update allowed (mode not "NEVER", Wi-Fi present when the mode is "WIFI", and a
        // network connected) the timer is cancelled. Otherwise it is restarted for 60000 ms, and
        // an automatic refresh stops here while a manual one goes on.
        if (refreshTimer != null) {
            try {
                String refreshMode = prefs.getString("auto_update", "WIFI");
                if (!refreshMode.equals("NEVER")
                        && (!refreshMode.equals("WIFI") || Common.isConnectedToWifi(context))
                        && Common.isNetworkConnected(context)) {
                    refreshTimer.cancel();
                } else {
                    refreshTimer.restart(60000L);
                    if (isAutoRefresh) return;
                }
            } catch (Exception e) {
                Common.ignoreException(e);
            }
        }

        // Views are looked up again on every call. Which ids exist depends on isWideLayout, and
        // mapWrapperContainer is only assigned in the wide layout, so it stays null in the narrow
        // one.
        refreshLayout = view.findViewById(R.id.train_detail_srl);
        if (isWideLayout) {
            scrollWrapper = view.findViewById(R.id.train_detail_scroll_wrapper);
            scrollFrame = view.findViewById(R.id.train_detail_scroll_nested);
        } else {
            scrollFrame = view.findViewById(R.id.train_detail_scroll);
        }
        mapLoadingView = view.findViewById(R.id.map_loading);
        mapErrorText = view.findViewById(R.id.map_error);
        mapWrapper = view.findViewById(R.id.map_wrapper);
        mapUpdatedText = view.findViewById(R.id.map_updated);
        mapViews = view.findViewById(R.id.map_views);
        if (isWideLayout) mapWrapperContainer = view.findViewById(R.id.map_wrapper_container);
        mapControls = view.findViewById(R.id.map_controls);
        followTrainCheckBox = view.findViewById(R.id.map_follow_train);
        followTrainInfoButton = view.findViewById(R.id.map_follow_train_info);

        final SharedPreferences savedPrefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String refreshMode = prefs.getString("auto_update", "WIFI");
        // Raised before setChecked so that a listener from an earlier call does not fire.
        suppressFollowListener = true;
        boolean followTrain = savedPrefs.getBoolean("map_follow_train", false);
        followTrainCheckBox.setChecked(followTrain);
        // The info button shows only when following is on, the warning has not been seen, and
        // auto-refresh would not run now: mode "NEVER", or mode "WIFI" without Wi-Fi.
        if (followTrain && !savedPrefs.getBoolean("seen_map_follow_train_info", false)
                && (refreshMode.equals("NEVER") || refreshMode.equals("WIFI") && !Common.isConnectedToWifi(context)))
            followTrainInfoButton.setVisibility(View.VISIBLE);
        else
            followTrainInfoButton.setVisibility(View.GONE);

        followTrainCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (suppressFollowListener) return;
                SharedPreferences.Editor editor = savedPrefs.edit();
                editor.putBoolean("map_follow_train", isChecked);
                editor.apply();
                // Turning following on may open the warning under the same mode test. Turning it
                // off only hides the info button.
                if (isChecked) {
                    if (!savedPrefs.getBoolean("seen_map_follow_train_info", false)) {
                        String mode = prefs.getString("auto_update", "WIFI");
                        if (mode.equals("NEVER") || mode.equals("WIFI") && !Common.isConnectedToWifi(context))
                            showFollowTrainInfoDialog();
                    }
                } else {
                    followTrainInfoButton.setVisibility(View.GONE);
                }
            }
        });
        suppressFollowListener = false;
        followTrainInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFollowTrainInfoDialog();
            }
        });

        nonNotificationArea = view.findViewById(R.id.non_notification_area);
        nonNotificationText = view.findViewById(R.id.non_notification_placeholder);
        try {
            // The placeholder string is formatted with the station name. A formatting failure
            // leaves the old text.
            nonNotificationText.setText(String.format(getString(R.string.non_notification_placeholder), stationName));
        } catch (Exception e) {
            Common.ignoreException(e);
        }

        ProgressBar loadingBar = view.findViewById(R.id.train_detail_loading);
        ImageButton statsButton = view.findViewById(R.id.train_detail_stats_button);
        TextView trainDetail0 = view.findViewById(R.id.train_detail0);
        TextView trainDetailInfo = view.findViewById(R.id.train_detail_info);
        TextView trainDetail1 = view.findViewById(R.id.train_detail1);
        TextView trainDetail2 = view.findViewById(R.id.train_detail2);
        TextView trainDetail3 = view.findViewById(R.id.train_detail3);
        TextView trainDetail4 = view.findViewById(R.id.train_detail4);
        TextView trainDetail5 = view.findViewById(R.id.train_detail5);
        TextView trainDetailStops = view.findViewById(R.id.train_detail_stops);

        // The stats button handler is wired only in two-pane hosts.
        if (isTwoPane) {
            statsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (extraMode) {
                        showSnackbarMessage(getString(R.string.not_available_extra_mode));
                        return;
                    }
                    // StatsActivity opens only when train id, station signature and station name
                    // are all non-empty. Extra mode is refused earlier with a snackbar.
                    if (trainId != null && !trainId.isEmpty()
                            && stationSignature != null && !stationSignature.isEmpty()
                            && stationName != null && !stationName.isEmpty()) {
                        Intent intent = new Intent(getContext(), StatsActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("train", trainId);
                        bundle.putString("station_signature", stationSignature);
                        bundle.putString("station_name", stationName);
                        bundle.putBoolean("is_departures", showDepartures);
                        bundle.putBoolean("long_station_names", longStationNames);
                        bundle.putString("destination", getDestination());
                        bundle.putStringArrayList("locs", getLocationCodes());
                        String signatureOverride = getStationSignatureOverride();
                        // A station signature override replaces both the signature and the
                        // looked-up station name in the bundle.
                        if (signatureOverride != null) {
                            bundle.putString("station_signature", signatureOverride);
                            bundle.putString("station_name",
                                    StationManager.instance().getName(getContext(), signatureOverride, longStationNames));
                        }
                        intent.putExtras(bundle);
                        // Started from the host activity with request code 1, so the result goes
                        // to the activity rather than to this fragment.
                        getActivity().startActivityForResult(intent, 1);
                    }
                }
            });
        }

        refreshLayout.setNotificationSpinner(notificationSpinner);
        refreshLayout.setMapWrapper(!isWideLayout ? mapWrapper : mapWrapperContainer);
        if (scrollFrame instanceof DetailScrollView)
            ((DetailScrollView) scrollFrame).setMapWrapper(!isWideLayout ? mapWrapper : mapWrapperContainer);

        // Set on the calling thread before the loader starts, so a second call made meanwhile
        // returns at the guard at the top.
        loadInProgress = true;
        TrainDetailLoader task = new TrainDetailLoader(this, isRefresh, trainDetail0, statsButton, trainDetail1,
                trainDetail2, trainDetail3, trainDetail4, trainDetail5, trainDetailInfo, trainDetailStops, view,
                reuseMap, loadingBar, isAutoRefresh);
        // The loader runs on a plain new thread. This method returns immediately.
        new Thread(task).start();
    }

    /**
     * The parts are joined with a marker and split on it again; String.split drops trailing empty
     * parts. The rest are joined with ", ", and a part ending in a period loses the comma:
     * ["Delayed.", "Track 3"] gives "Delayed. Track 3".
     */
    static String joinWithCommas(String[] parts) {
        return TextUtils.join(", ", TextUtils.join("\u00a4#!\u20ac", parts).split("\u00a4#!\u20ac")).replace("., ", ". ");
    }

    /**
     * Joins the parts as sentences with ". " and collapses a doubled period. It adds a final
     * period unless the text already ends in . , ! ? : or ;. ["Delayed", "Track 3"] gives
     * "Delayed. Track 3.".
     */
    static String joinAsSentences(String[] parts) {
        StringBuilder builder = new StringBuilder(TextUtils.join(". ",
                TextUtils.join("\u00a4#!\u20ac", parts).split("\u00a4#!\u20ac")).replace(".. ", ". "));
        char last = builder.charAt(builder.length() - 1);
        if (last != '.' && last != ',' && last != '!' && last != '?' && last != ':' && last != ';')
            builder.append('.');
        return builder.toString();
    }

    /**
     * Returns true when the loaded run seems to belong to another departure than the one wanted.
     * Any parse or access failure falls through to false.
     */
    final boolean needsScheduleUpdate(SJDTO.Main main, boolean noLatLng, TVDTO.Main tvMain, boolean usedFallbackDate) {
        if (main == null) return false;
        // With noLatLng set the answer is always false.
        if (!noLatLng) {
            // The reference time is the station announcement when tvMain is given, otherwise the
            // first station's departure.
            try {
                if (isoFormat == null)
                    isoFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSS");
                String advertisedTime = null;
                if (tvMain != null) {
                    advertisedTime = tvMain.RESPONSE.RESULT[0].TrainAnnouncement[0].AdvertisedTimeAtLocation;
                } else if (main.Stations != null && main.Stations.length > 0) {
                    SJDTO.StationEvent departure = main.Stations[0].Departure;
                    if (departure != null && departure.Date != null && departure.Time != null) {
                        // A 10-character date, "T", a 5-character HH:mm and ":00.000" give the 23
                        // characters the ISO pattern needs. Any other length means the parts were
                        // not in that shape, and the time is dropped.
                        advertisedTime = departure.Date + "T" + departure.Time + ":00.000";
                        if (advertisedTime.length() != 23) advertisedTime = null;
                    }
                }
                if (advertisedTime != null) {
                    Date date = isoFormat.parse(advertisedTime);
                    long untilDeparture = date.getTime() - System.currentTimeMillis();
                    // The limit is 1800000 ms (30 minutes) when there are no prepended stations
                    // and no fallback date, otherwise 14400000 ms (4 hours). A departure 45
                    // minutes away gives 2700000 ms, which passes the tighter limit and returns
                    // true.
                    if (untilDeparture > (prependedStations.size() < 1 && !usedFallbackDate ? 1800000L : 14400000L))
                        return true;
                    if (announcements != null && announcements.size() > 0) {
                        String listTime = null;
                        for (TVDTO.TrainAnnouncement announcement : (List<TVDTO.TrainAnnouncement>) announcements) {
                            // 23 characters is the length of yyyy-MM-ddTHH:mm:ss.SSS; other entries
                            // are skipped.
                            if (announcement.AdvertisedTimeAtLocation != null && announcement.AdvertisedTimeAtLocation.length() >= 23) {
                                // The first well-formed entry of the announcements list is the
                                // comparison time.
                                listTime = announcement.AdvertisedTimeAtLocation;
                                break;
                            }
                        }
                        if (listTime != null) {
                            Date listDate = isoFormat.parse(listTime);
                            // A gap of more than 7200000 ms (2 hours) between the two times, or 4
                            // hours in the relaxed case, means the run does not match the list.
                            if (Math.abs(date.getTime() - listDate.getTime())
                                    > (prependedStations.size() < 1 && !usedFallbackDate ? 7200000L : 14400000L))
                                return true;
                        }
                        // Once a non-empty announcements list exists, the answer is false here
                        // even when no entry had a usable time.
                        return false;
                    }
                }
            } catch (Exception e) {
                Common.ignoreException(e);
            }
        }
        return false;
    }

    /**
     * Copies arrived, departed and cancelled flags from the MapLocation whose signature matches
     * each station's LocationCode, ignoring case. Only the first match per station counts,
     * stations without a match are left as they are, and failures such as a null signature are
     * swallowed.
     */
    final void applyLocationStates(SJDTO.Main main, ArrayList locations) {
        try {
            if (main != null && main.Stations != null) {
                for (int i = 0; i < main.Stations.length; i++) {
                    for (MapLocation location : (ArrayList<MapLocation>) locations) {
                        if (!location.signature.equalsIgnoreCase(main.Stations[i].LocationCode)) continue;
                        SJDTO.Station station = main.Stations[i];
                        station.HasArrived = location.arrived;
                        station.HasDeparted = location.departed;
                        station.IsCancelled = location.canceled;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Common.ignoreException(e);
        }
    }

    final void markPassedStations(SJDTO.Main main) {
        if (main == null) return;
        try {
            if (main.Stations == null) return;
            // everything before the last reached station counts as passed
            for (int i = main.Stations.length - 1; i >= 0; i--) {
                SJDTO.Station station = main.Stations[i];
                if (station.HasDeparted) station.HasArrived = true;
                if (station.HasArrived) {
                    for (int j = 0; j < i; j++) {
                        main.Stations[j].HasArrived = true;
                        main.Stations[j].HasDeparted = true;
                    }
                    break;
                }
            }
            // the train is standing at a station if nothing after it has been reached
            for (int i = 0; i < main.Stations.length; i++) {
                SJDTO.Station station = main.Stations[i];
                if (station.HasArrived && !station.HasDeparted) {
                    boolean restUntouched = true;
                    for (int j = i + 1; j < main.Stations.length; j++) {
                        if (main.Stations[j].HasArrived || main.Stations[j].HasDeparted) {
                            restUntouched = false;
                            break;
                        }
                    }
                    if (restUntouched) {
                        main.__setPosition = true;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            Common.ignoreException(e);
        }
    }

    /**
     * Returns true when the position cannot be used: missing inputs, a timestamp of 1 or less, or
     * a position too stale. Returns false after stamping the update time, and also after any
     * exception.
     */
    final boolean applyTrainPosition(SJDTO.Main main, TSDTO.Train train) {
        try {
            if (main == null || train == null || train.timestamp <= 1L) return true;
            if (isoFormat == null)
                isoFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSS");
            if (announcements != null && announcements.size() > 0) {
                String advertisedTime = null;
                for (Object item : announcements) {
                    TVDTO.TrainAnnouncement announcement = (TVDTO.TrainAnnouncement) item;
                    if (announcement.AdvertisedTimeAtLocation != null && announcement.AdvertisedTimeAtLocation.length() >= 23) {
                        advertisedTime = announcement.AdvertisedTimeAtLocation;
                        break;
                    }
                }
                // position data far older than the timetable is discarded
                if (advertisedTime != null
                        && isoFormat.parse(advertisedTime).getTime() - train.timestamp * 1000L > 7200000L) {
                    // The coordinates are blanked to empty strings, so onMapReady draws no train
                    // marker.
                    if (main.GpsData == null) main.GpsData = new SJDTO.GpsData();
                    main.GpsData.Latitude = "";
                    main.GpsData.Longitude = "";
                    return true;
                }
            }

            // The time is formatted in the Europe/Stockholm zone as yyyy-MM-dd HH:mm, which
            // onMapReady shows in the GPS-updated line.
            Calendar timestamp = Calendar.getInstance(Locale.GERMANY);
            timestamp.setTimeZone(TimeZone.getTimeZone("Europe/Stockholm"));
            timestamp.setTimeInMillis(train.timestamp * 1000L);
            if (main.GpsData == null) main.GpsData = new SJDTO.GpsData();
            main.GpsData.LastUpdatedDateTime = DateFormat.format("yyyy-MM-dd HH:mm", timestamp).toString();
            return false;
        } catch (Exception e) {
            Common.ignoreException(e);
            return false;
        }
    }

    private TVDTO.TrainAnnouncement pickAnnouncement(TVDTO.Main main) {
        // Defaults to the first announcement. Extra mode always keeps it.
        TVDTO.TrainAnnouncement announcement = main.RESPONSE.RESULT[0].TrainAnnouncement[0];
        if (!extraMode) {
            TVDTO.TrainAnnouncement[] all = main.RESPONSE.RESULT[0].TrainAnnouncement;
            // Every entry whose ident differs from trainId moves the choice to the entry after it,
            // and the last such mismatch wins. With idents [999, 123, 123] and trainId 123 the
            // result is index 1. The last entry is never checked itself.
            for (int i = 0; i < all.length - 1; i++) {
                String ident = all[i].AdvertisedTrainIdent;
                if (ident != null && !ident.equalsIgnoreCase(trainId))
                    announcement = all[i + 1];
            }
        }
        return announcement;
    }

    /**
     * Lazily builds its own ISO parser, separate from isoFormat.
     */
    final Date parseIsoDate(String time) throws ParseException {
        if (isoParseFormat == null)
            isoParseFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSS");
        return isoParseFormat.parse(time);
    }

    /**
     * Returns "?" for null, passes "?" through unchanged, and returns "Error" when parsing or
     * formatting fails.
     */
    final String formatTime(String time) {
        if (time == null) return "?";
        if (time.equals("?")) return time;
        try {
            Date date = parseIsoDate(time);
            if (timeOnlyFormat == null) {
                Locale locale = LocaleUtils.locale;
                timeOnlyFormat = FastDateFormat.getInstance("HH:mm", locale == null ? Locale.getDefault() : locale);
            }
            if (weekdayTimeFormat == null) {
                Locale locale = LocaleUtils.locale;
                weekdayTimeFormat = FastDateFormat.getInstance("EEE HH:mm", locale == null ? Locale.getDefault() : locale);
            }
            if (dayMonthTimeFormat == null) {
                Locale locale = LocaleUtils.locale;
                dayMonthTimeFormat = FastDateFormat.getInstance("d MMM HH:mm", locale == null ? Locale.getDefault() : locale);
            }
            if (fullDateTimeFormat == null) {
                Locale locale = LocaleUtils.locale;
                fullDateTimeFormat = FastDateFormat.getInstance("yyyy-MM-dd\nHH:mm", locale == null ? Locale.getDefault() : locale);
            }
            // All four formats use LocaleUtils.locale when it is set, otherwise the device
            // default, and are created only once.
            FastDateFormat format;
            // A match with lastChangeTime in Common.isSameDay gives "HH:mm", and
            // Common.isMoreThanSixDaysAway false gives "EEE HH:mm". Otherwise the same year gives "d MMM
            // HH:mm", and anything else the full date on two lines.
            if (Common.isSameDay(date.getTime(), lastChangeTime))
                format = timeOnlyFormat;
            else if (!Common.isMoreThanSixDaysAway(time))
                format = weekdayTimeFormat;
            else if (date.getYear() == new Date().getYear())
                format = dayMonthTimeFormat;
            else
                format = fullDateTimeFormat;
            return format.format(date);
        } catch (Exception e) {
            Common.ignoreException(e);
            return "Error";
        }
    }

    /**
     * Asks for the single earliest announcement whose advertised or estimated time is at or after
     * the server's $now. Normal mode filters on the advertised flag and AdvertisedTrainIdent;
     * extra mode filters on TechnicalTrainIdent only. Only ScheduledDepartureDateTime is returned.
     */
    private TVDTO.Main fetchUpcomingAnnouncement() throws Exception {
        return DataFetcher.fetchTv(context,
                new StringBuilder()
                        .append("<REQUEST><LOGIN authenticationkey=\"YOUR_API_KEY\"/><QUERY objecttype=\"TrainAnnouncement\" schemaversion=\"1.4\" limit=\"1\" orderby=\"AdvertisedTimeAtLocation\"><FILTER><AND>")
                        .append(!extraMode ? "<EQ name=\"Advertised\" value=\"true\"/>" : "")
                        .append("<OR><GTE name=\"AdvertisedTimeAtLocation\" value=\"$now\"/><GTE name=\"EstimatedTimeAtLocation\" value=\"$now\"/></OR>")
                        .append(!extraMode ? "<EQ name=\"AdvertisedTrainIdent\" value=\"" + trainId + "\"/>" : "")
                        .append(extraMode ? "<EQ name=\"TechnicalTrainIdent\" value=\"" + technicalTrainId + "\"/>" : "")
                        .append("</AND></FILTER><INCLUDE>ScheduledDepartureDateTime</INCLUDE></QUERY></REQUEST>").toString(),
                true);
    }

    /**
     * Asks for the single latest announcement that already happened: either it has an actual time
     * before $now, or it has no actual time and its estimated time, or its advertised time when
     * there is no estimate, lies before the $dateadd offset from now. The filters by mode are the
     * same as in fetchUpcomingAnnouncement.
     */
    private TVDTO.Main fetchPastAnnouncement() throws Exception {
        return DataFetcher.fetchTv(context,
                new StringBuilder()
                        .append("<REQUEST><LOGIN authenticationkey=\"YOUR_API_KEY\"/><QUERY objecttype=\"TrainAnnouncement\" schemaversion=\"1.4\" limit=\"1\" orderby=\"AdvertisedTimeAtLocation desc\"><FILTER><AND>")
                        .append(!extraMode ? "<EQ name=\"Advertised\" value=\"true\"/>" : "")
                        .append("<OR><LT name=\"TimeAtLocation\" value=\"$now\"/><AND><OR><AND><LT name=\"AdvertisedTimeAtLocation\" value=\"$dateadd(0.00:06)\"/><EXISTS name=\"EstimatedTimeAtLocation\" value=\"false\"/></AND><LT name=\"EstimatedTimeAtLocation\" value=\"$dateadd(0.00:06)\"/></OR><EXISTS name=\"TimeAtLocation\" value=\"false\"/></AND></OR>")
                        .append(!extraMode ? "<EQ name=\"AdvertisedTrainIdent\" value=\"" + trainId + "\"/>" : "")
                        .append(extraMode ? "<EQ name=\"TechnicalTrainIdent\" value=\"" + technicalTrainId + "\"/>" : "")
                        .append("</AND></FILTER><INCLUDE>ScheduledDepartureDateTime</INCLUDE></QUERY></REQUEST>").toString(),
                true);
    }

    final ResultM loadTrainInfo(boolean isRefresh, boolean incremental) throws Exception {
        // History data for the train and station comes first. An empty response leads to a search
        // by day.
        TVDTO.Main main = DataFetcher.fetchHistory(context, trainId, forceHistory, stationSignature);
        if (main == null || main.RESPONSE == null || main.RESPONSE.RESULT == null
                || main.RESPONSE.RESULT.length <= 0 || main.RESPONSE.RESULT[0].TrainAnnouncement == null
                || main.RESPONSE.RESULT[0].TrainAnnouncement.length <= 0) {
            java.text.DateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
            java.text.DateFormat isoOutFormat;
            // The X pattern letter for an ISO offset is only accepted from API 24. Older versions
            // format the bounds without an offset.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                isoOutFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            else
                isoOutFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

            // The day from forceHistory is turned into 00:00:00.000 and 23:59:59.999 bounds in the
            // Europe/Stockholm zone for the query filters.
            Calendar dayStart = Calendar.getInstance();
            dayStart.setTimeZone(TimeZone.getTimeZone("Europe/Stockholm"));
            dayStart.setTime(dayFormat.parse(forceHistory));
            dayStart.set(Calendar.HOUR_OF_DAY, 0);
            dayStart.set(Calendar.MINUTE, 0);
            dayStart.set(Calendar.SECOND, 0);
            dayStart.set(Calendar.MILLISECOND, 0);
            String from = isoOutFormat.format(dayStart.getTime());

            Calendar dayEnd = Calendar.getInstance();
            dayEnd.setTimeZone(TimeZone.getTimeZone("Europe/Stockholm"));
            dayEnd.setTime(dayFormat.parse(forceHistory));
            dayEnd.set(Calendar.HOUR_OF_DAY, 23);
            dayEnd.set(Calendar.MINUTE, 59);
            dayEnd.set(Calendar.SECOND, 59);
            dayEnd.set(Calendar.MILLISECOND, 999);
            String to = isoOutFormat.format(dayEnd.getTime());

            // Latest announcement at this station within the day. ActivityType sorts descending
            // for departures, which puts "Avgang" before "Ankomst" at the same time, and ascending
            // for arrivals.
            TVDTO.Main found = DataFetcher.fetchTv(context,
                    new StringBuilder()
                            .append("<REQUEST><LOGIN authenticationkey=\"YOUR_API_KEY\"/><QUERY objecttype=\"TrainAnnouncement\" schemaversion=\"1.4\" limit=\"1\" orderby=\"AdvertisedTimeAtLocation desc, ActivityType ")
                            .append(showDepartures ? "desc" : "asc")
                            .append("\"><FILTER><AND><EQ name=\"Advertised\" value=\"true\"/><EQ name=\"AdvertisedTrainIdent\" value=\"")
                            .append(trainId).append("\"/><EQ name=\"LocationSignature\" value=\"").append(stationSignature)
                            .append("\"/><GTE name=\"AdvertisedTimeAtLocation\" value=\"").append(from)
                            .append("\"/><LT name=\"AdvertisedTimeAtLocation\" value=\"").append(to)
                            .append("\"/></AND></FILTER><INCLUDE>ScheduledDepartureDateTime</INCLUDE></QUERY></REQUEST>")
                            .toString(), true);
            // fall back to any station of the train on that day
            if (found == null || found.RESPONSE == null || found.RESPONSE.RESULT == null
                    || found.RESPONSE.RESULT.length <= 0 || found.RESPONSE.RESULT[0].TrainAnnouncement == null
                    || found.RESPONSE.RESULT[0].TrainAnnouncement.length <= 0) {
                // Same query without the station filter, so any announcement of the train that day
                // can supply the schedule.
                found = DataFetcher.fetchTv(context,
                        new StringBuilder()
                                .append("<REQUEST><LOGIN authenticationkey=\"YOUR_API_KEY\"/><QUERY objecttype=\"TrainAnnouncement\" schemaversion=\"1.4\" limit=\"1\" orderby=\"AdvertisedTimeAtLocation desc, ActivityType ")
                                .append(showDepartures ? "desc" : "asc")
                                .append("\"><FILTER><AND><EQ name=\"Advertised\" value=\"true\"/><EQ name=\"AdvertisedTrainIdent\" value=\"")
                                .append(trainId).append("\"/><GTE name=\"AdvertisedTimeAtLocation\" value=\"").append(from)
                                .append("\"/><LT name=\"AdvertisedTimeAtLocation\" value=\"").append(to)
                                .append("\"/></AND></FILTER><INCLUDE>ScheduledDepartureDateTime</INCLUDE></QUERY></REQUEST>")
                                .toString(), true);
            }
            if (found != null && found.RESPONSE != null && found.RESPONSE.RESULT != null
                    && found.RESPONSE.RESULT.length > 0 && found.RESPONSE.RESULT[0].TrainAnnouncement != null
                    && found.RESPONSE.RESULT[0].TrainAnnouncement.length > 0) {
                // With a schedule found, the live path in loadTrainDetails does the rest. If both
                // queries come back empty, the method ends at the exception below.
                scheduledTime = found.RESPONSE.RESULT[0].TrainAnnouncement[0].ScheduledDepartureDateTime;
                return loadTrainDetails(isRefresh, incremental);
            }
        }
        if (main != null && main.RESPONSE != null && main.RESPONSE.RESULT != null
                && main.RESPONSE.RESULT.length > 0 && main.RESPONSE.RESULT[0].TrainAnnouncement != null
                && main.RESPONSE.RESULT[0].TrainAnnouncement.length > 0) {
            // Builds a one-entry station response from the history data. The empty array marks
            // that no entry has been chosen yet.
            TVDTO.Main current = new TVDTO.Main();
            current.RESPONSE = new TVDTO.Response();
            current.RESPONSE.RESULT = new TVDTO.Result[1];
            current.RESPONSE.RESULT[0] = new TVDTO.Result();
            current.RESPONSE.RESULT[0].TrainAnnouncement = new TVDTO.TrainAnnouncement[0];
            // The scheduled departure comes from the first history entry.
            String scheduled = "";
            for (TVDTO.TrainAnnouncement announcement : main.RESPONSE.RESULT[0].TrainAnnouncement) {
                // Every history entry is marked as advertised.
                announcement.Advertised = true;
                if (scheduled.isEmpty()) scheduled = announcement.ScheduledDepartureDateTime;
                TVDTO.Result result = current.RESPONSE.RESULT[0];
                // The first entry seeds the choice, so the result is never empty even if no entry
                // is at this station.
                if (result.TrainAnnouncement.length == 0) {
                    result.TrainAnnouncement = new TVDTO.TrainAnnouncement[1];
                    result.TrainAnnouncement[0] = announcement;
                }
                // An entry at this station replaces the choice when the current choice is
                // elsewhere, or when its type matches the view. In the arrivals view an Ankomst
                // then Avgang pair keeps Ankomst; in the departures view Avgang replaces it.
                if (announcement.LocationSignature.equalsIgnoreCase(stationSignature)
                        && (!current.RESPONSE.RESULT[0].TrainAnnouncement[0].LocationSignature.equalsIgnoreCase(stationSignature)
                        || announcement.ActivityType.equalsIgnoreCase("Avgang") && showDepartures
                        || announcement.ActivityType.equalsIgnoreCase("Ankomst") && !showDepartures)) {
                    current.RESPONSE.RESULT[0].TrainAnnouncement[0] = announcement;
                }
            }
            // History results never report a passed train or a notification check.
            return new ResultM(true, scheduled, main, current, false, false, false, false, null);
        }
        throw new Exception(getString(R.string.invalid_train_id_specified_date));
    }

    /**
     * Live load. It finds the scheduled departure if none is known, fetches the whole run and the
     * announcement at this station, checks the stored notification, and fetches via locations for
     * the ends of the route. Returns null when isAdded() is false.
     */
    final ResultM loadTrainDetails(boolean isRefresh, boolean incremental) throws Exception {
        String scheduled = this.scheduledTime;
        boolean usedFallbackDate;
        // Without a known schedule, the preferred lookup is tried first: upcoming normally, past
        // when isPast. Then the opposite one, which marks usedFallbackDate. An empty string
        // remains when neither finds anything.
        if (scheduled == null) {
            TVDTO.TrainAnnouncement[] first = (!isPast ? fetchUpcomingAnnouncement() : fetchPastAnnouncement()).RESPONSE.RESULT[0].TrainAnnouncement;
            if (first != null && first.length > 0) {
                scheduled = first[0].ScheduledDepartureDateTime;
                this.scheduledTime = scheduled;
                usedFallbackDate = false;
            } else {
                TVDTO.TrainAnnouncement[] second = (!isPast ? fetchPastAnnouncement() : fetchUpcomingAnnouncement()).RESPONSE.RESULT[0].TrainAnnouncement;
                if (second != null && second.length > 0) {
                    scheduled = second[0].ScheduledDepartureDateTime;
                    this.scheduledTime = scheduled;
                    usedFallbackDate = true;
                } else {
                    scheduled = "";
                    usedFallbackDate = false;
                }
            }
        } else {
            usedFallbackDate = false;
        }

        // Loads the whole run, up to 500 announcements, ordered by time. Full loads send change id
        // 0; incremental loads send the stored changeId and also ask for deleted objects.
        TVDTO.Main main = DataFetcher.fetchTv(context,
                new StringBuilder()
                        .append("<REQUEST><LOGIN authenticationkey=\"YOUR_API_KEY\"/><QUERY objecttype=\"TrainAnnouncement\" schemaversion=\"1.4\" limit=\"500\" changeid=\"")
                        .append(incremental ? changeId : "0").append("\"").append(incremental ? " includedeletedobjects=\"true\"" : "")
                        .append(" orderby=\"AdvertisedTimeAtLocation, ActivityType\"><FILTER><AND>")
                        .append(!extraMode ? "<EQ name=\"Advertised\" value=\"true\"/>" : "")
                        .append(!extraMode ? "<EQ name=\"AdvertisedTrainIdent\" value=\"" + trainId + "\"/>" : "")
                        .append("<EQ name=\"ScheduledDepartureDateTime\" value=\"").append(scheduled).append("\"/>")
                        .append(extraMode ? "<EQ name=\"TechnicalTrainIdent\" value=\"" + technicalTrainId + "\"/>" : "")
                        .append("</AND></FILTER><INCLUDE>ActivityId</INCLUDE><INCLUDE>ActivityType</INCLUDE><INCLUDE>Advertised</INCLUDE><INCLUDE>AdvertisedTimeAtLocation</INCLUDE>")
                        .append(!extraMode ? "<INCLUDE>AdvertisedTrainIdent</INCLUDE>" : "").append("<INCLUDE>Canceled</INCLUDE>")
                        .append(incremental ? "<INCLUDE>Deleted</INCLUDE>" : "")
                        .append("<INCLUDE>Deviation</INCLUDE><INCLUDE>EstimatedTimeAtLocation</INCLUDE><INCLUDE>EstimatedTimeIsPreliminary</INCLUDE><INCLUDE>FromLocation.LocationName</INCLUDE><INCLUDE>LocationSignature</INCLUDE><INCLUDE>OtherInformation</INCLUDE><INCLUDE>PlannedEstimatedTimeAtLocation</INCLUDE><INCLUDE>PlannedEstimatedTimeAtLocationIsValid</INCLUDE><INCLUDE>TimeAtLocation</INCLUDE><INCLUDE>ToLocation.LocationName</INCLUDE><INCLUDE>TrackAtLocation</INCLUDE></QUERY></REQUEST>")
                        .toString(), true);
        TVDTO.TrainAnnouncement[] allAnnouncements = main.RESPONSE.RESULT[0].TrainAnnouncement;
        // An empty full load means the train id matched nothing. An empty incremental load just
        // means nothing changed.
        if ((allAnnouncements == null || allAnnouncements.length < 1) && !incremental)
            throw new Exception(getString(R.string.invalid_train_id));

        String stationAdvertisedTime;
        if (!incremental) {
            // A concrete time argument skips the search. One containing "$" is treated as unknown.
            if (timeArgument != null && !timeArgument.contains("$")) {
                stationAdvertisedTime = timeArgument;
            } else {
                stationAdvertisedTime = null;
                TVDTO.TrainAnnouncement[] candidates = main.RESPONSE.RESULT[0].TrainAnnouncement;
                // Scans forward when usedFallbackDate equals isPast, otherwise backward. In the
                // normal upcoming view a schedule found by the upcoming lookup takes the first
                // matching visit to the station, and one found by the fallback lookup takes the
                // last.
                if (usedFallbackDate == isPast) {
                    for (int i = 0; i < candidates.length; i++) {
                        TVDTO.TrainAnnouncement announcement = candidates[i];
                        if (!announcement.LocationSignature.equalsIgnoreCase(stationSignature)) continue;
                        if (!extraMode && announcement.AdvertisedTrainIdent != null
                                && !announcement.AdvertisedTrainIdent.equalsIgnoreCase(trainId)) continue;
                        // An ActivityType starting with "Av" matches the departures view and one
                        // starting with "An" matches the arrivals view. Entries with another train
                        // ident are skipped outside extra mode.
                        if (announcement.ActivityType.startsWith("Av") && showDepartures
                                || announcement.ActivityType.startsWith("An") && !showDepartures) {
                            stationAdvertisedTime = announcement.AdvertisedTimeAtLocation;
                            break;
                        }
                    }
                } else {
                    for (int i = candidates.length - 1; i >= 0; i--) {
                        TVDTO.TrainAnnouncement announcement = candidates[i];
                        if (!announcement.LocationSignature.equalsIgnoreCase(stationSignature)) continue;
                        if (!extraMode && announcement.AdvertisedTrainIdent != null
                                && !announcement.AdvertisedTrainIdent.equalsIgnoreCase(trainId)) continue;
                        if (announcement.ActivityType.startsWith("Av") && showDepartures
                                || announcement.ActivityType.startsWith("An") && !showDepartures) {
                            stationAdvertisedTime = announcement.AdvertisedTimeAtLocation;
                            break;
                        }
                    }
                }
            }
            // Cached so that incremental loads reuse the time without searching.
            cachedAdvertisedTime = stationAdvertisedTime;
        } else {
            stationAdvertisedTime = cachedAdvertisedTime;
        }
        if (forceStation && stationAdvertisedTime == null)
            throw new Exception("ERROR: cAT is null");

        // Fetches the station announcement. With a known time it filters on that exact advertised
        // time; otherwise it takes the whole run by schedule, sorted descending when the search
        // would have scanned backward, so the first entry is the same one.
        TVDTO.Main current = DataFetcher.fetchTv(context,
                new StringBuilder()
                        .append("<REQUEST><LOGIN authenticationkey=\"YOUR_API_KEY\"/><QUERY objecttype=\"TrainAnnouncement\" schemaversion=\"1.4\" orderby=\"AdvertisedTimeAtLocation ")
                        .append(stationAdvertisedTime == null && usedFallbackDate != isPast ? "desc" : "asc").append(", ActivityType ")
                        .append(showDepartures ? "desc" : "asc").append("\"><FILTER><AND>")
                        .append(!extraMode ? "<EQ name=\"Advertised\" value=\"true\"/>" : "")
                        .append(!extraMode ? "<EQ name=\"AdvertisedTrainIdent\" value=\"" + trainId + "\"/>" : "")
                        .append(stationAdvertisedTime != null ? "<EQ name=\"AdvertisedTimeAtLocation\" value=\"" + stationAdvertisedTime + "\"/>"
                                : "<EQ name=\"ScheduledDepartureDateTime\" value=\"" + scheduled + "\"/>")
                        .append(extraMode ? "<EQ name=\"TechnicalTrainIdent\" value=\"" + technicalTrainId + "\"/>" : "")
                        .append("</AND></FILTER><INCLUDE>ActivityId</INCLUDE><INCLUDE>Advertised</INCLUDE><INCLUDE>AdvertisedTimeAtLocation</INCLUDE>")
                        .append("<INCLUDE>AdvertisedTrainIdent</INCLUDE>")
                        .append("<INCLUDE>Booking</INCLUDE><INCLUDE>Canceled</INCLUDE><INCLUDE>Deviation</INCLUDE><INCLUDE>EstimatedTimeAtLocation</INCLUDE><INCLUDE>LocationSignature</INCLUDE><INCLUDE>OtherInformation</INCLUDE><INCLUDE>PlannedEstimatedTimeAtLocation</INCLUDE><INCLUDE>PlannedEstimatedTimeAtLocationIsValid</INCLUDE><INCLUDE>ProductInformation</INCLUDE><INCLUDE>Service</INCLUDE><INCLUDE>TechnicalTrainIdent</INCLUDE><INCLUDE>TimeAtLocation</INCLUDE><INCLUDE>ToLocation.LocationName</INCLUDE><INCLUDE>TrackAtLocation</INCLUDE><INCLUDE>TrainComposition</INCLUDE></QUERY></REQUEST>")
                        .toString(), true);

        TVDTO.TrainAnnouncement[] mainAnnouncements = main.RESPONSE.RESULT[0].TrainAnnouncement;
        TVDTO.TrainAnnouncement[] currentAnnouncements;
        // currentAnnouncements is assigned only when the run list is non-empty, because of
        // short-circuit evaluation. It is not read afterwards.
        if ((mainAnnouncements == null || mainAnnouncements.length < 1
                || (currentAnnouncements = current.RESPONSE.RESULT[0].TrainAnnouncement) == null || currentAnnouncements.length < 1)
                && !incremental) {
            // When the schedule did not come from the fallback, station data or a time argument at
            // this point means inconsistent data, and the load fails.
            if (!usedFallbackDate) {
                TVDTO.TrainAnnouncement[] found = current.RESPONSE.RESULT[0].TrainAnnouncement;
                if (found != null && found.length >= 1 || this.timeArgument != null)
                    throw new Exception("ERROR: m(Current0) is null");
            }
            // With a fallback schedule, the station announcement is fetched again as the latest
            // one of this train before $now, or after $now in the past view, without a limit.
            if (usedFallbackDate) {
                current = DataFetcher.fetchTv(context,
                        new StringBuilder()
                                .append("<REQUEST><LOGIN authenticationkey=\"YOUR_API_KEY\"/><QUERY objecttype=\"TrainAnnouncement\" schemaversion=\"1.4\" orderby=\"AdvertisedTimeAtLocation desc, ActivityType ")
                                .append(showDepartures ? "desc" : "asc").append("\"><FILTER><AND>")
                                .append(!extraMode ? "<EQ name=\"Advertised\" value=\"true\"/>" : "")
                                .append(!extraMode ? "<EQ name=\"AdvertisedTrainIdent\" value=\"" + trainId + "\"/>" : "").append("<")
                                .append(!isPast ? "LT" : "GT").append(" name=\"AdvertisedTimeAtLocation\" value=\"$now\"/>")
                                .append(extraMode ? "<EQ name=\"TechnicalTrainIdent\" value=\"" + technicalTrainId + "\"/>" : "")
                                .append("</AND></FILTER><INCLUDE>ActivityId</INCLUDE><INCLUDE>Advertised</INCLUDE><INCLUDE>AdvertisedTimeAtLocation</INCLUDE>")
                                .append("<INCLUDE>AdvertisedTrainIdent</INCLUDE>")
                                .append("<INCLUDE>Booking</INCLUDE><INCLUDE>Canceled</INCLUDE><INCLUDE>Deviation</INCLUDE><INCLUDE>EstimatedTimeAtLocation</INCLUDE><INCLUDE>LocationSignature</INCLUDE><INCLUDE>OtherInformation</INCLUDE><INCLUDE>PlannedEstimatedTimeAtLocation</INCLUDE><INCLUDE>PlannedEstimatedTimeAtLocationIsValid</INCLUDE><INCLUDE>ProductInformation</INCLUDE><INCLUDE>Service</INCLUDE><INCLUDE>TechnicalTrainIdent</INCLUDE><INCLUDE>TimeAtLocation</INCLUDE><INCLUDE>ToLocation.LocationName</INCLUDE><INCLUDE>TrackAtLocation</INCLUDE><INCLUDE>TrainComposition</INCLUDE></QUERY></REQUEST>")
                                .toString(), true);
            }
        }

        TVDTO.TrainAnnouncement[] currentList = current.RESPONSE.RESULT[0].TrainAnnouncement;
        // With no station announcement the notification option is hidden.
        boolean hideNotificationOption = !(currentList != null && currentList.length >= 1);
        TVDTO.TrainAnnouncement[] mainList = main.RESPONSE.RESULT[0].TrainAnnouncement;
        boolean otherActivityNotified = false;
        boolean trainPassed = false;
        if (mainList != null && mainList.length >= 1 && currentList != null && currentList.length >= 1
                || incremental) {
            // Notification checks need an attached fragment, a live or fallback view, and a
            // stationTime restored from saved settings.
            if (isAdded() && (!isPast || isPast && usedFallbackDate) && stationTime != null) {
                try {
                    trainPassed = false;
                    otherActivityNotified = false;
                    current.RESPONSE.RESULT[0].TrainAnnouncement[0] = pickAnnouncement(current);
                    // A once-only notification that points at another activity than the one shown
                    // is checked separately, by its ActivityId.
                    if (((TaggedString) notificationSpinner.getSelectedItem()).state == 1
                            && !TextUtils.equals(activityId, current.RESPONSE.RESULT[0].TrainAnnouncement[0].ActivityId)) {
                        // the notification belongs to another activity, check that one
                        TVDTO.Main notified = DataFetcher.fetchTv(context,
                                "<REQUEST><LOGIN authenticationkey=\"YOUR_API_KEY\"/><QUERY objecttype=\"TrainAnnouncement\" schemaversion=\"1.4\" limit=\"1\"><FILTER><EQ name=\"ActivityId\" value=\""
                                        + activityId
                                        + "\"/></FILTER><INCLUDE>AdvertisedTimeAtLocation</INCLUDE><INCLUDE>Canceled</INCLUDE><INCLUDE>EstimatedTimeAtLocation</INCLUDE><INCLUDE>PlannedEstimatedTimeAtLocation</INCLUDE><INCLUDE>PlannedEstimatedTimeAtLocationIsValid</INCLUDE><INCLUDE>TimeAtLocation</INCLUDE></QUERY></REQUEST>",
                                true);
                        // Every path through this branch leaves trainPassed true. An empty result,
                        // or a notified activity that already happened or was cancelled, also
                        // resets the spinner to off and saves.
                        TVDTO.TrainAnnouncement[] notifiedList = notified.RESPONSE.RESULT[0].TrainAnnouncement;
                        if (notifiedList != null && notifiedList.length > 0) {
                            otherActivityNotified = true;
                            TVDTO.TrainAnnouncement announcement = notifiedList[0];
                            // A notified activity that is still pending counts as passed when its
                            // advertised time is over 600000 ms (10 minutes) old and it has either
                            // no estimate or an advertised time over 43200000 ms (12 hours) old,
                            // and any estimate is also over 10 minutes old.
                            if (announcement.TimeAtLocation == null && !announcement.Canceled) {
                                if (((TaggedString) notificationSpinner.getSelectedItem()).state == 1) {
                                    java.text.DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                                    Date advertised = format.parse(announcement.AdvertisedTimeAtLocation);
                                    String estimatedTime = announcement.EstimatedTimeAtLocation;
                                    Date estimated = estimatedTime != null ? format.parse(estimatedTime) : null;
                                    if ((announcement.EstimatedTimeAtLocation == null
                                            || advertised.getTime() < System.currentTimeMillis() - 43200000L)
                                            && advertised.getTime() < System.currentTimeMillis() - 600000L
                                            && (estimated == null || estimated.getTime() < System.currentTimeMillis() - 600000L)) {
                                        trainPassed = true;
                                        hideNotificationOption = true;
                                        // Spinner changes are posted to the spinner's thread, and
                                        // saving runs there after the selection changes to off.
                                        notificationSpinner.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                notificationSpinner.setSelection(0, false);
                                                saveNotificationSettings();
                                            }
                                        });
                                    } else {
                                        trainPassed = false;
                                    }
                                } else {
                                    trainPassed = false;
                                }
                                otherActivityNotified = true;
                            } else {
                                notificationSpinner.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        notificationSpinner.setSelection(0, false);
                                        saveNotificationSettings();
                                    }
                                });
                                trainPassed = true;
                                otherActivityNotified = false;
                            }
                            // A pending notification for another activity hides the whole
                            // notification area rather than resetting it.
                            if (otherActivityNotified) {
                                trainPassed = true;
                                notificationSpinner.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        notificationArea.setVisibility(View.GONE);
                                    }
                                });
                            }
                        } else {
                            trainPassed = true;
                            notificationSpinner.post(new Runnable() {
                                @Override
                                public void run() {
                                    notificationSpinner.setSelection(0, false);
                                    saveNotificationSettings();
                                }
                            });
                            otherActivityNotified = false;
                        }
                    } else {
                        trainPassed = false;
                        otherActivityNotified = false;
                    }
                    // Without a result yet, the shown announcement decides. An actual time means
                    // passed, and the user's once-only notification for that same activity is
                    // reset.
                    if (!trainPassed) {
                        TVDTO.TrainAnnouncement announcement = current.RESPONSE.RESULT[0].TrainAnnouncement[0];
                        if (announcement.TimeAtLocation != null) {
                            trainPassed = true;
                            hideNotificationOption = true;
                            if (((TaggedString) notificationSpinner.getSelectedItem()).state == 1
                                    && TextUtils.equals(activityId, announcement.ActivityId)) {
                                notificationSpinner.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        notificationSpinner.setSelection(0, false);
                                        saveNotificationSettings();
                                    }
                                });
                            }
                        } else if (((TaggedString) notificationSpinner.getSelectedItem()).state == 1
                                && TextUtils.equals(activityId, announcement.ActivityId)) {
                            java.text.DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                            Date advertised = format.parse(announcement.AdvertisedTimeAtLocation);
                            String estimatedTime = announcement.EstimatedTimeAtLocation;
                            Date estimated = estimatedTime != null ? format.parse(estimatedTime) : null;
                            // The staleness rule for another activity, applied to the user's own
                            // once-only notification. An advertised time 20 minutes ago with no
                            // estimate counts as passed.
                            if ((announcement.EstimatedTimeAtLocation == null
                                    || advertised.getTime() < System.currentTimeMillis() - 43200000L)
                                    && advertised.getTime() < System.currentTimeMillis() - 600000L
                                    && (estimated == null || estimated.getTime() < System.currentTimeMillis() - 600000L)) {
                                trainPassed = true;
                                hideNotificationOption = true;
                                notificationSpinner.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        notificationSpinner.setSelection(0, false);
                                        saveNotificationSettings();
                                    }
                                });
                            }
                        }
                    }
                } catch (ParseException e) {
                    // A parse failure keeps the flags as they were when it happened.
                    Common.ignoreException(e);
                }
            } else {
                // Without the checks the shown announcement is still chosen by pickAnnouncement.
                current.RESPONSE.RESULT[0].TrainAnnouncement[0] = pickAnnouncement(current);
                otherActivityNotified = false;
                trainPassed = false;
            }
        } else {
            // Reached when the run or the station list is empty on a full load. Only a null
            // station list without a time argument continues, with the notification option hidden.
            if (currentList != null || this.timeArgument != null)
                throw new Exception("ERROR: m(Current1) is null");
            otherActivityNotified = false;
            hideNotificationOption = true;
            trainPassed = false;
        }

        // On the UI thread an active once-only notification hides the area. Otherwise the
        // once-only item is removed from the spinner.
        if (isAdded() && (hideNotificationOption || isPast || !isPast && usedFallbackDate)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (((TaggedString) notificationSpinner.getSelectedItem()).state == 1)
                        notificationArea.setVisibility(View.GONE);
                    else
                        removeStaleSpinnerItem();
                }
            });
        }
        // Returns null once the fragment is detached, after the posts above.
        if (!isAdded()) return null;

        TVDTO.TrainAnnouncement[] list = main.RESPONSE.RESULT[0].TrainAnnouncement;
        boolean hasFromLocation = false;
        // Only full loads check the ends. The start of the run lies before its first listed stop
        // when the first entry is a non-cancelled arrival whose FromLocation names a location
        // other than its own signature.
        if (!isRefresh && list.length > 0) {
            TVDTO.TrainAnnouncement first = list[0];
            hasFromLocation = first.ActivityType.startsWith("An")
                    && !first.Canceled
                    && first.FromLocation != null
                    && first.FromLocation[0].LocationName != null
                    && !first.FromLocation[0].LocationName.equalsIgnoreCase(first.LocationSignature);
        }
        boolean hasToLocation = false;
        if (!isRefresh && list.length > 0) {
            TVDTO.TrainAnnouncement last = list[list.length - 1];
            // Likewise, the end lies beyond the last listed stop when the last entry is a
            // non-cancelled departure whose ToLocation names a location other than its own
            // signature.
            hasToLocation = last.ActivityType.startsWith("Av")
                    && !last.Canceled
                    && last.ToLocation != null
                    && last.ToLocation[0].LocationName != null
                    && !last.ToLocation[0].LocationName.equalsIgnoreCase(last.LocationSignature);
        }

        TVDTO.Main viaResponse;
        if (!hasFromLocation && !hasToLocation) {
            viaResponse = null;
        } else {
            // One or both end ActivityIds, comma-separated, for the IN filter of the via query.
            String activityIds;
            if (hasFromLocation && hasToLocation)
                activityIds = list[0].ActivityId + "," + list[list.length - 1].ActivityId;
            else if (hasFromLocation)
                activityIds = list[0].ActivityId;
            else
                activityIds = list[list.length - 1].ActivityId;
            // Fetches up to 50 announcements for those ids, with only their via-from and via-to
            // names.
            viaResponse = DataFetcher.fetchTv(context,
                    "<REQUEST><LOGIN authenticationkey=\"YOUR_API_KEY\"/><QUERY objecttype=\"TrainAnnouncement\" schemaversion=\"1.4\" limit=\"50\" orderby=\"AdvertisedTimeAtLocation\"><FILTER><IN name=\"ActivityId\" value=\""
                            + activityIds
                            + "\"/></FILTER><INCLUDE>ActivityId</INCLUDE><INCLUDE>ViaFromLocation.LocationName</INCLUDE><INCLUDE>ViaToLocation.LocationName</INCLUDE></QUERY></REQUEST>",
                    true);
        }
        return new ResultM(usedFallbackDate, scheduled, main, current, trainPassed, otherActivityNotified,
                hasFromLocation, hasToLocation, viaResponse);
    }

    final void fadeOutView(final View view) {
        // Only a visible view is faded. Over 100 ms it goes to alpha 0 and then to GONE, also when
        // the animation is cancelled. Its alpha stays at 0 afterwards.
        if (view.getVisibility() == View.VISIBLE) {
            view.animate().alpha(0.0F).setDuration(100L).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationStart(Animator animation) {
                }
            });
        }
    }

    /**
     * Adds a new map fragment under the tag "map". The getMapAsync call is posted to the UI thread unless
     * onUiThread is set.
     */
    final void initMapFragment(boolean onUiThread) {
        try {
            final SupportMapFragment fragment = SupportMapFragment.newInstance();
            // commit only schedules the transaction. restoreMapFragment executes it before looking
            // the fragment up by tag.
            getChildFragmentManager().beginTransaction().add(R.id.map_wrapper, fragment, "map").commit();
            if (!onUiThread) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.getMapAsync(TrainDetailFragment.this);
                    }
                });
            } else {
                fragment.getMapAsync(this);
            }
            mapInitFailed = false;
        } catch (IllegalStateException e) {
            Common.ignoreException(e);
            // onResume retries while this flag is set.
            mapInitFailed = true;
        }
    }

    private void restoreNotificationSettings() {
        SharedPreferences notificationSettings = context.getSharedPreferences("notifications",
                Context.MODE_PRIVATE);
        SharedPreferences savedPrefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        // Also loads the default preferences used by refreshTrainData and onMapReady, so this must
        // run before them. onCreateView calls it before its first refreshTrainData.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        showExtendedDelays = prefs.getBoolean("show_extended_delays", false);
        bevallWarningSeen = savedPrefs.getBoolean("do_not_show_bevall_warning", false);
        adsRemoved = savedPrefs.getBoolean("ads_removed", false);

        NotificationSettings settings;
        try {
            // A missing entry parses from an empty JSON object. A parse IOException is rethrown
            // unchecked.
            settings = new Moshi.Builder().build().adapter(NotificationSettings.class)
                    .fromJson(notificationSettings.getString(trainId + "_" + stationSignature, "{}"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Without the check field the entry counts as absent and the spinner goes to off.
        if (settings.check == null) {
            notificationSpinner.setSelection(0, false);
            return;
        }

        // An enabled entry with a state below 1 is treated as the recurring state 2.
        if (settings.enabled && settings.state < 1)
            settings.state = 2;

        // The saved state is looked up by value because positions can shift once the once-only
        // item is removed.
        for (int i = 0; i < spinnerItems.size(); i++)
            if (((TaggedString) spinnerItems.get(i)).state == settings.state) {
                notificationSpinner.setSelection(i, false);
                break;
            }
        notificationCancellations.setChecked(settings.cancellations);
        notificationDelays.setChecked(settings.delays);
        notificationTrackChanges.setChecked(settings.trackChanges);
        notificationMonday.setChecked(settings.monday);
        notificationTuesday.setChecked(settings.tuesday);
        notificationWednesday.setChecked(settings.wednesday);
        notificationThursday.setChecked(settings.thursday);
        notificationFriday.setChecked(settings.friday);
        notificationSaturday.setChecked(settings.saturday);
        notificationSunday.setChecked(settings.sunday);

        // Only enabled entries outside the history view show the settings. Their activity id,
        // times and destination feed the passed checks in loadTrainDetails, which need
        // stationTime.
        if (settings.enabled && forceHistory == null) {
            notificationArea.setVisibility(View.VISIBLE);
            notificationSpinner.setVisibility(View.VISIBLE);
            notificationSettingsView.setVisibility(settings.state > 0 ? View.VISIBLE : View.GONE);
            notificationDaysView.setVisibility(settings.state == 2 ? View.VISIBLE : View.GONE);

            activityId = settings.activityId;
            stationTime = settings.time;
            destinationName = settings.destination;
            scheduledTimeText = settings.timeSched;
            // Recording the restored state means that re-saving the same state does not ask for
            // the permission again.
            lastNotificationState = settings.state;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are used only when they contain the train name, time and station. Otherwise
        // the saved instance state is read.
        if (getArguments().containsKey("item_train_name")
                && getArguments().containsKey("item_train_time")
                && getArguments().containsKey("item_station")) {
            trainId = getArguments().getString("item_train");
            technicalTrainId = getArguments().getString("item_train_technical");
            trainName = getArguments().getString("item_train_name");
            timeArgument = getArguments().getString("item_train_time");
            scheduledTime = getArguments().getString("item_train_time_sched");
            stationSignature = getArguments().getString("item_station");
            stationName = getArguments().getString("item_station_name");
            longStationNames = getArguments().getBoolean("long_station_names");
            showDepartures = getArguments().getBoolean("is_departures");
            isPast = getArguments().getBoolean("is_past");
            extraMode = getArguments().getBoolean("extra_mode");
            advertisedOnly = getArguments().getBoolean("advertised");
            forceStation = getArguments().getBoolean("force_station");
            forceSlim = getArguments().getBoolean("force_slim", false);
            forceHistory = getArguments().getString("force_history", null);
            forceNoStats = getArguments().getBoolean("force_nostats", false);
        } else if (savedInstanceState != null) {
            trainId = savedInstanceState.getString("item_train");
            technicalTrainId = savedInstanceState.getString("item_train_technical");
            trainName = savedInstanceState.getString("item_train_name");
            timeArgument = savedInstanceState.getString("item_train_time");
            scheduledTime = savedInstanceState.getString("item_train_time_sched");
            stationSignature = savedInstanceState.getString("item_station");
            stationName = savedInstanceState.getString("item_station_name");
            longStationNames = savedInstanceState.getBoolean("long_station_names");
            showDepartures = savedInstanceState.getBoolean("is_departures");
            isPast = savedInstanceState.getBoolean("is_past");
            extraMode = savedInstanceState.getBoolean("extra_mode");
            advertisedOnly = savedInstanceState.getBoolean("advertised");
            forceStation = savedInstanceState.getBoolean("force_station");
            forceSlim = savedInstanceState.getBoolean("force_slim");
            forceHistory = savedInstanceState.getString("force_history");
            forceNoStats = savedInstanceState.getBoolean("force_nostats");
        }
        // The host activity decides isTwoPane when the arguments lack "twopane" or set it false,
        // or when the saved state sets it true. Only TrainListActivity, NotificationsActivity and
        // StatsActivity hosts give true. In the remaining case isTwoPane keeps its default of
        // true.
        if (!getArguments().containsKey("twopane") || !getArguments().getBoolean("twopane")
                || savedInstanceState != null && savedInstanceState.containsKey("twopane")
                && savedInstanceState.getBoolean("twopane"))
            if (getActivity() instanceof TrainListActivity
                    || getActivity() instanceof NotificationsActivity
                    || getActivity() instanceof StatsActivity)
                isTwoPane = true;
            else isTwoPane = false;
    }

    /**
     * Stored so that refreshTrainData can dismiss it before the next load.
     */
    public void showSnackbarMessage(final String message) {
        snackbar = Common.showSnackbar(refreshLayout, adView, message, Snackbar.LENGTH_LONG, true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // onAttach normally sets the context; getContext is the fallback.
        if (context == null) context = getContext();

        final View view = inflater.inflate(forceSlim
                        ? R.layout.train_detail_slim
                        : R.layout.train_detail,
                container, false);

        // The wide layout is recognised by the id of the inflated root view.
        isWideLayout = view.getId() == R.id.train_detail_wide;

        rootView = view;
        notificationArea = view.findViewById(R.id.notification_area);
        outsideSwedenText = view.findViewById(R.id.notification_outside_sweden);
        notificationSpinner = view.findViewById(R.id.notification_spinner);
        notificationSettingsView = view.findViewById(R.id.notification_settings);
        notificationDaysView = view.findViewById(R.id.notification_days);
        notificationCancellations = view.findViewById(R.id.notification_cancellations);
        notificationDelays = view.findViewById(R.id.notification_delays);
        notificationTrackChanges = view.findViewById(R.id.notification_trackchanges);
        notificationMonday = view.findViewById(R.id.notification_monday);
        notificationTuesday = view.findViewById(R.id.notification_tuesday);
        notificationWednesday = view.findViewById(R.id.notification_wednesday);
        notificationThursday = view.findViewById(R.id.notification_thursday);
        notificationFriday = view.findViewById(R.id.notification_friday);
        notificationSaturday = view.findViewById(R.id.notification_saturday);
        notificationSunday = view.findViewById(R.id.notification_sunday);

        String[] spinnerLabels = getResources().getStringArray(R.array.notification_spinner_entries);
        spinnerItems = new ArrayList();
        // Each item's state is its index in the string array. Item 0 is replaced by a text naming
        // the station.
        for (int i = 0; i < spinnerLabels.length; i++)
            if (i == 0)
                spinnerItems.add(new TaggedString(String.format(getString(R.string.disable_notifications_station), stationName), i));
            else
                spinnerItems.add(new TaggedString(spinnerLabels[i], i));
        ArrayAdapter adapter = new StableArrayAdapter<>(context,
                R.layout.tdf_simple_spinner_item, spinnerItems);

        adapter.setDropDownViewResource(R.layout.tdf_simple_spinner_dropdown_item);
        notificationSpinner.setAdapter(adapter);

        TextView notificationsInfoPre = view.findViewById(R.id.notifications_info_pre);
        notificationsInfoPre.setText(String.format(getString(R.string.notifications_info_pre), stationName));
        // Runs before the selection listener is attached further down, so restoring the selection
        // does not call saveNotificationSettings through that listener.
        restoreNotificationSettings();

        final SwipeRefreshLayout srl = view.findViewById(R.id.train_detail_srl);

        // Ads are initialised only in TrainDetailActivity, and only when the user override is set
        // and false, or is unset and ads were not removed. Every other case hides the ad view.
        if ((((Tagtavlan) getActivity().getApplication()).isUserOverrideSet() && !((Tagtavlan) getActivity().getApplication()).isUserOverride()
                || !((Tagtavlan) getActivity().getApplication()).isUserOverrideSet() && !adsRemoved)
                && getActivity() instanceof TrainDetailActivity) {
            MobileAds.initialize(context);
        } else {
            adView = view.findViewById(R.id.ad_view_detail);
            adView.setVisibility(View.GONE);
        }

        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe refresh reuses the map and counts as a manual refresh, so it is not
                // skipped while paused.
                refreshTrainData(view, true, true, false);
            }
        });
        srl.setColorSchemeResources(R.color.colorPrimary);

        // Read as (!extraMode && trainId == null) || timeArgument == null. The invalid-train
        // message shows indefinitely in single-pane hosts, and the method returns before any
        // listener or load is set up.
        if (!extraMode && trainId == null || timeArgument == null) {
            srl.post(new Runnable() {
                @Override
                public void run() {
                    snackbar = Common.showSnackbar(srl, adView,
                            getString(R.string.invalid_train_id),
                            isTwoPane ? Snackbar.LENGTH_LONG
                                    : Snackbar.LENGTH_INDEFINITE, true);
                    fadeOutView(view.findViewById(R.id.train_detail_loading));
                }
            });
            return view;
        }

        notificationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, final View itemView, int position, long id) {
                // State 0 hides the settings, and only state 2 shows the weekday boxes.
                final int state = ((TaggedString) notificationSpinner.getItemAtPosition(position)).state;
                notificationSettingsView.setVisibility(state > 0 ? View.VISIBLE : View.GONE);
                notificationDaysView.setVisibility(state == 2 ? View.VISIBLE : View.GONE);

                // The warning appears only for state 2 and only until its OK button stores the
                // seen flag. It is posted so it opens after the selection change.
                if (!bevallWarningSeen && state == 2)
                    notificationArea.post(new Runnable() {
                        @Override
                        public void run() {
                            if (context == null) return;
                            try {
                                final SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

                                activeDialog = new MaterialAlertDialogBuilder(context)
                                        .setTitle(getString(R.string.warning))
                                        .setMessage(getString(R.string.bevall_warning))
                                        .setPositiveButton(getString(R.string.ok_once), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                isDialogShowing = false;
                                                bevallWarningSeen = true;
                                                SharedPreferences.Editor editor = prefs.edit();
                                                editor.putBoolean("do_not_show_bevall_warning", true);
                                                editor.apply();
                                            }
                                        })
                                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialogInterface) {
                                                isDialogShowing = false;
                                            }
                                        }).show();
                                isDialogShowing = true;
                            } catch (WindowManager.BadTokenException e) {
                                Common.ignoreException(e);
                            }
                        }
                    });

                // Every selection change is saved, including changes made through setSelection
                // after the listener is attached.
                saveNotificationSettings();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        LinearLayout notificationTypes = view.findViewById(R.id.notification_types);

        // Every checkbox in the type and day groups saves the full settings when toggled.
        for (int i = 0; i < notificationTypes.getChildCount(); i++) {
            View child = notificationTypes.getChildAt(i);
            if (child instanceof CheckBox)
                ((CheckBox) child)
                        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                saveNotificationSettings();
                            }
                        });
        }

        LinearLayout notificationDays = view.findViewById(R.id.notification_days);

        for (int i = 0; i < notificationDays.getChildCount(); i++) {
            View child = notificationDays.getChildAt(i);
            if (child instanceof CheckBox)
                ((CheckBox) child)
                        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                saveNotificationSettings();
                            }
                        });
        }

        refreshLayout = view.findViewById(R.id.train_detail_srl);
        // Pull-to-refresh stays off until finishRefresh enables it after a load.
        refreshLayout.setEnabled(false);

        final ImageButton roadButton = view.findViewById(R.id.map_set_road),
                satelliteButton = view.findViewById(R.id.map_set_satellite);

        // Switching map type stores "ROAD" or "HYBRID" and swaps the two button tints. Pressing
        // the active type does nothing.
        roadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (googleMap == null || getContext() == null) return;
                try {
                    if (googleMap.getMapType() != GoogleMap.MAP_TYPE_NORMAL) {
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        prefs.edit().putString("detail_map_type", "ROAD").apply();
                        ImageViewCompat.setImageTintList(roadButton, ContextCompat.getColorStateList(getContext(),
                                R.color.colorMapTranslucentSelected));
                        ImageViewCompat.setImageTintList(satelliteButton, ContextCompat.getColorStateList(getContext(),
                                R.color.colorMapTranslucentDeselected));
                    }
                } catch (Exception e) {
                    Common.ignoreException(e);
                }
            }
        });

        satelliteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (googleMap == null || getContext() == null) return;
                try {
                    if (googleMap.getMapType() != GoogleMap.MAP_TYPE_HYBRID) {
                        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        prefs.edit().putString("detail_map_type", "HYBRID").apply();
                        ImageViewCompat.setImageTintList(roadButton, ContextCompat.getColorStateList(getContext(),
                                R.color.colorMapTranslucentDeselected));
                        ImageViewCompat.setImageTintList(satelliteButton, ContextCompat.getColorStateList(getContext(),
                                R.color.colorMapTranslucentSelected));
                    }
                } catch (Exception e) {
                    Common.ignoreException(e);
                }
            }
        });

        // The initial tints follow the stored map type, which defaults to "ROAD".
        if (getContext() != null) {
            if (prefs.getString("detail_map_type", "ROAD").equals("HYBRID")) {
                ImageViewCompat.setImageTintList(roadButton, ContextCompat.getColorStateList(getContext(),
                        R.color.colorMapTranslucentDeselected));
                ImageViewCompat.setImageTintList(satelliteButton, ContextCompat.getColorStateList(getContext(),
                        R.color.colorMapTranslucentSelected));
            } else {
                ImageViewCompat.setImageTintList(roadButton, ContextCompat.getColorStateList(getContext(),
                        R.color.colorMapTranslucentSelected));
                ImageViewCompat.setImageTintList(satelliteButton, ContextCompat.getColorStateList(getContext(),
                        R.color.colorMapTranslucentDeselected));
            }
        }
        // The first load does not reuse the map and counts as neither a refresh nor an automatic
        // refresh.
        refreshTrainData(view, false, false, false);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Bumping the generation makes every sleeping map thread return when it wakes.
        refreshCounter++;
        // An open dialog is dismissed together with the view it belongs to.
        if (isDialogShowing && activeDialog != null) activeDialog.dismiss();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        isPaused = true;
        // The timer is cancelled here and restarted or replaced by a refresh in onResume.
        if (refreshTimer != null) refreshTimer.cancel();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Matches the request code used in saveNotificationSettings. A denial shows the
        // explanation dialog.
        if (requestCode == 33827 && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED)
            Common.showNotificationPermissionDialog(context, prefs);
    }

    @Override
    public void onResume() {
        final View view = rootView;

        super.onResume();
        isPaused = false;
        // A failed map setup is retried with the getMapAsync call made directly, and the map is
        // restored when the retry succeeds.
        if (mapInitFailed) {
            initMapFragment(true);
            if (!mapInitFailed) restoreMapFragment();
        } else if (pendingMapUpdate)
            try {
                restoreMapFragment();
            } catch (Exception e) {
                Common.ignoreException(e);
            }
        // Unless auto-update is "NEVER", data more than 60000 ms old is refreshed at once.
        // Otherwise the timer restarts, including when lastRefreshTime is still -1.
        if (prefs != null && !prefs.getString("auto_update", "WIFI").equals("NEVER")) {
            if (lastRefreshTime > -1L && System.currentTimeMillis() - lastRefreshTime > 60000L)
                refreshTrainData(view, true, true, false);
            else if (refreshTimer != null) refreshTimer.restart(60000L);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys mirror those read in onCreate.
        outState.putString("item_train", trainId);
        outState.putString("item_train_technical", technicalTrainId);
        outState.putString("item_train_name", trainName);
        outState.putString("item_train_time", timeArgument);
        outState.putString("item_train_time_sched", scheduledTime);
        outState.putString("item_station", stationSignature);
        outState.putString("item_station_name", stationName);
        outState.putBoolean("twopane", isTwoPane);
        outState.putBoolean("long_station_names", longStationNames);
        outState.putBoolean("is_departures", showDepartures);
        outState.putBoolean("is_past", isPast);
        outState.putBoolean("extra_mode", extraMode);
        outState.putBoolean("advertised", advertisedOnly);
        outState.putBoolean("force_station", forceStation);
        outState.putBoolean("force_slim", forceSlim);
        outState.putString("force_history", forceHistory);
        outState.putBoolean("force_nostats", forceNoStats);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        try {
            if (mapWrapperContainer != null) mapWrapperContainer.setVisibility(View.VISIBLE);
            // The first call normally only stores the map and sets mapPending, and drawing starts
            // on the next call. It starts right away when a map and fragment exist and
            // beforeMapDataLoad is false.
            if (!(map != null && mapFragment != null && !beforeMapDataLoad || mapPending)) {
                // A null map never replaces a stored one.
                if (map != null) googleMap = map;
                mapPending = true;
                return;
            }
            if (map == null) return;

            // The stored map type is applied only when it differs from the current one.
            if (!prefs.getString("detail_map_type", "ROAD").equals("HYBRID")) {
                if (map.getMapType() != GoogleMap.MAP_TYPE_NORMAL)
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            } else if (map.getMapType() != GoogleMap.MAP_TYPE_HYBRID)
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);

            // Without stations the no-data message is shown once, only when the map views are
            // hidden and no error text is set yet, and a retry follows.
            if (trainDetails == null || trainDetails.Stations == null || trainDetails.Stations.length < 1) {
                if (mapViews.getVisibility() != View.VISIBLE && TextUtils.isEmpty(mapErrorText.getText())) {
                    try {
                        mapErrorText.setText(getString(R.string.map_error_no_data));
                        mapErrorText.setVisibility(View.VISIBLE);
                        mapLoadingView.setVisibility(View.GONE);
                    } catch (Exception e) {
                        Common.ignoreException(e);
                    }
                }

                // try again later
                if (!skipAutoRefresh) new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                            // The thread takes a new generation before sleeping. Any later thread
                            // or onDestroyView changes it, and this thread then returns without
                            // redrawing.
                            int prevCounter = ++refreshCounter;
                            Thread.sleep(15000L);
                            if (refreshCounter != prevCounter) return;
                            if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onMapReady(googleMap);
                                }
                            });
                        } catch (Exception e) {
                            Common.ignoreException(e);
                        }
                    }
                }).start();

                return;
            }

            // Points before the train form the solid polyline and points after it the dashed one.
            // The builder collects everything the camera must show.
            final List<LatLng> passedPoints = new ArrayList<>(trainDetails.Stations.length + 1),
                    upcomingPoints = new ArrayList<>(trainDetails.Stations.length + 1);
            final LatLngBounds.Builder builder = new LatLngBounds.Builder();

            // A train position exists only when both coordinate strings are non-empty.
            final LatLng trainPos = trainDetails.getLatitude() != null && trainDetails.getLatitude().length() > 0
                    && trainDetails.getLongitude() != null && trainDetails.getLongitude().length() > 0
                    ? new LatLng(Double.parseDouble(trainDetails.getLatitude()),
                    Double.parseDouble(trainDetails.getLongitude()))
                    : null;

            if (trainDetails.getSpeed() != null && trainDetails.getSpeed().length() > 0)
                try {
                    Double.parseDouble(trainDetails.getSpeed());
                } catch (Exception ex) {
                    Common.ignoreException(ex);
                }

            LatLng lastStopPos = null;
            boolean isMidRoute = false;
            // Markers and lines are rebuilt on the first draw, and later only while showGpsStatus
            // is set.
            if (!mapInitialized || showGpsStatus) {
                map.clear();

                // the first station that is neither cancelled nor reached yet
                try {
                    // The loop only looks at the first non-cancelled station and then breaks. Only
                    // when the train has not arrived there does isMidRoute start true, which makes
                    // every station upcoming.
                    for (int i = 0; i < trainDetails.Stations.length; i++) {
                        SJDTO.Station station = trainDetails.Stations[i];
                        if (station.IsCancelled) continue;
                        if (!station.HasArrived) {
                            // The train point is used only when neither that station nor the next
                            // one is in a region that Common.isRestrictedRegion flags.
                            if (trainPos != null
                                    && !Common.isRestrictedRegion(station.LocationCode)
                                    && (trainDetails.Stations.length <= i + 1
                                    || !Common.isRestrictedRegion(trainDetails.Stations[i + 1].LocationCode))) {
                                // Inside the enclosing test the region check on the same station
                                // is always false, so the train point starts the solid line only
                                // when i > 0 and the train is not standing at a station.
                                if (!trainDetails.__setPosition
                                        && (i > 0 || Common.isRestrictedRegion(trainDetails.Stations[i].LocationCode)))
                                    passedPoints.add(trainPos);
                                builder.include(trainPos);
                            }
                            lastStopPos = new LatLng(
                                    trainDetails.Stations[i].Latitude,
                                    trainDetails.Stations[i].Longitude);
                            isMidRoute = true;
                        }
                        break;
                    }
                } catch (Exception ee) {
                    Common.ignoreException(ee);
                }

                BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker_station);
                BitmapDescriptor markerIconPassed = BitmapDescriptorFactory.fromResource(R.drawable.marker_station_visited);

                for (int i = 0; i < trainDetails.Stations.length; i++) {
                    SJDTO.Station stop = trainDetails.Stations[i];
                    LatLng stationPos = new LatLng(stop.Latitude, stop.Longitude);

                    // Stations before the train are passed, get the visited marker and join the
                    // solid line. The rest are upcoming.
                    if (!isMidRoute)
                        passedPoints.add(stationPos);
                    else
                        upcomingPoints.add(stationPos);
                    builder.include(stationPos);

                    map.addMarker(new MarkerOptions()
                            .anchor(0.5F, 0.5F)
                            .position(stationPos)
                            .icon(!isMidRoute ? markerIconPassed : markerIcon)
                    ).setFlat(true);

                    // the train is between this stop and the next one
                    if (!isMidRoute
                            && (i + 1 >= trainDetails.Stations.length
                            || (stop.HasArrived || stop.HasDeparted || !stop.IsBoarding && stop.MiocHasDeparted)
                            && !(trainDetails.Stations[i + 1].HasArrived
                            || trainDetails.Stations[i + 1].HasDeparted
                            && (trainDetails.Stations[i + 1].IsBoarding || !trainDetails.Stations[i + 1].MiocHasDeparted)))) {
                        // Reached for the last stop, or for the first stop that has been reached
                        // while the next one has not. MiocHasDeparted and IsBoarding also count in
                        // both tests. From here on the remaining stops are upcoming.
                        if (trainPos != null
                                && !Common.isRestrictedRegion(stop.LocationCode)
                                && (trainDetails.Stations.length <= i + 1
                                || !Common.isRestrictedRegion(trainDetails.Stations[i + 1].LocationCode))) {
                            if (!trainDetails.__setPosition)
                                passedPoints.add(trainPos);
                            builder.include(trainPos);
                        }
                        lastStopPos = stationPos;
                        isMidRoute = true;
                    }
                }

                // With no stop chosen, the first station is used as the camera fallback.
                if (lastStopPos == null && trainDetails.Stations.length > 0)
                    lastStopPos = new LatLng(
                            trainDetails.Stations[0].Latitude,
                            trainDetails.Stations[0].Longitude);

                // The last passed point is copied to the front of the upcoming points, so the
                // dashed line starts where the solid one ends.
                if (passedPoints.size() > 0 && upcomingPoints.size() > 0)
                    upcomingPoints.add(0, passedPoints.get(passedPoints.size() - 1));

                map.addPolyline(new PolylineOptions()
                        .addAll(passedPoints)
                        .width(6.0F)
                        .color(ContextCompat.getColor(context, R.color.colorMap)));

                map.addPolyline(new PolylineOptions()
                        .addAll(upcomingPoints)
                        .width(6.0F)
                        .color(ContextCompat.getColor(context, R.color.colorMap))
                        .pattern(Common.dashPattern));

                if (trainPos != null) {
                    map.addMarker(new MarkerOptions()
                            .position(trainPos)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_train)));
                }

                map.getUiSettings().setZoomControlsEnabled(true);
                map.getUiSettings().setMapToolbarEnabled(false);
                map.getUiSettings().setCompassEnabled(false);
                map.setMinZoomPreference(3.0F);

                // The camera target is kept inside a fixed rectangle, given by its south-west and
                // north-east corners.
                map.setLatLngBoundsForCameraTarget(new LatLngBounds(
                        new LatLng(50.08843246814637, 0.5052483826875687), // SW bounds
                        new LatLng(71.11476590701808, 32.14585795998573))); // NE bounds

                // Without the map fragment's view the map stays drawn, but no polling or camera
                // move starts.
                if (mapFragment == null || mapFragment.getView() == null) return;
                mapFragment.getView().setElevation(
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0F, context.getResources()
                                .getDisplayMetrics()));
                // In the narrow layout the map takes two thirds of the scroll frame's height: a
                // 900 px frame gives a 600 px map.
                if (!isWideLayout)
                    mapFragment.getView().setLayoutParams(new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            Math.round(scrollFrame.getHeight() / 3.0F * 2.0F)));
            }

            // Captured once, so the later posts use the value of this draw.
            final boolean gpsWorked = showGpsStatus;

            // poll the train position
            if (!skipAutoRefresh) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        try {
                            // When trainPos is null, building initPos throws and the catch ends
                            // the thread, so polling runs only after a position has been drawn.
                            LatLng initPos = new LatLng(trainPos.latitude, trainPos.longitude);
                            int prevCounter = ++refreshCounter;
                            Thread.sleep(15000L);

                            if (refreshCounter != prevCounter) return;
                            String refreshMode = prefs.getString("auto_update", "WIFI");

                            // Polling needs live refresh active, visible map controls, and an
                            // auto-update mode that allows the current network.
                            if (isLiveRefreshActive
                                    && mapControls.getVisibility() == View.VISIBLE
                                    && !refreshMode.equals("NEVER")
                                    && (!refreshMode.equals("WIFI") || Common.isConnectedToWifi(context))) {
                                try {
                                    TSDTO.Train trainPosition = DataFetcher.fetchTrain(context, trainId,
                                            technicalId, trainDate, scheduledTime);
                                    // Only positive coordinates replace the stored position.
                                    // Socket errors keep the old one.
                                    if (trainPosition.lat > 0.0F && trainPosition.lng > 0.0F) {
                                        if (trainDetails.GpsData == null)
                                            trainDetails.GpsData = new SJDTO.GpsData();
                                        trainDetails.GpsData.Latitude = String.valueOf(trainPosition.lat);
                                        trainDetails.GpsData.Longitude = String.valueOf(trainPosition.lng);
                                        applyTrainPosition(trainDetails, trainPosition);
                                    }
                                } catch (SocketTimeoutException | SocketException ee) {
                                    Common.ignoreException(ee);
                                }

                                if (trainDetails.getLatitude() == null || trainDetails.getLatitude().length() <= 0
                                        || trainDetails.getLongitude() == null || trainDetails.getLongitude().length() <= 0)
                                    return;

                                LatLng newPos = new LatLng(Double.parseDouble(trainDetails.getLatitude()),
                                        Double.parseDouble(trainDetails.getLongitude()));
                                // The map is redrawn only when the fetched position differs from
                                // the one drawn.
                                if (getActivity() != null && !newPos.equals(initPos))
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            onMapReady(googleMap);
                                        }
                                    });
                            }
                        } catch (Exception ex) {
                            Common.ignoreException(ex);
                        }
                    }
                }).start();
            }

            if (gpsWorked) {
                // The update time is shown only when the train is between stations and has
                // coordinates. Otherwise the line reports that no data is available.
                final boolean hasPosition = isMidRoute
                        && trainDetails.getLatitude() != null
                        && trainDetails.getLongitude() != null
                        && trainDetails.getLatitude().length() > 0
                        && trainDetails.getLongitude().length() > 0;
                mapFragment.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            try {
                                if (hasPosition) {
                                    if (trainDetails.getLastUpdatedDateTime() != null
                                            && trainDetails.getLastUpdatedDateTime().length() > 0
                                            && !trainDetails.getLastUpdatedDateTime().equals("0001-01-01 00:00")) {
                                        mapUpdatedText.setText(getString(R.string.gps_updated, trainDetails.getLastUpdatedDateTime()));
                                        mapUpdatedText.setVisibility(View.VISIBLE);
                                    } else mapUpdatedText.setVisibility(View.GONE);
                                } else {
                                    mapUpdatedText.setText(getString(R.string.map_error_no_data));
                                    mapUpdatedText.setVisibility(View.VISIBLE);
                                }
                            } catch (IllegalStateException ex) {
                                Common.ignoreException(ex);
                            }
                        }
                    }
                });
            }

            if (mapInitialized) {
                // After the first draw, the camera moves only when markers were rebuilt.
                if (!gpsWorked) return;
                // The camera position is read from the previously stored map before it is
                // replaced.
                final CameraPosition cameraPosition = googleMap.getCameraPosition();
                googleMap = map;

                if (trainPos != null)
                    mapFragment.getView().post(new Runnable() {
                        @Override
                        public void run() {
                            // While following is checked and the controls are visible, the camera
                            // centres on the train, or else on the chosen stop. Otherwise it
                            // returns to where it was.
                            map.animateCamera(
                                    mapControls.getVisibility() == View.VISIBLE &&
                                            followTrainCheckBox.isChecked() ?
                                            CameraUpdateFactory.newLatLng(trainPos)
                                            : CameraUpdateFactory.newCameraPosition(cameraPosition));
                        }
                    });
                else if (lastStopPos != null) {
                    final LatLng lastStopPosFinal = lastStopPos;
                    mapFragment.getView().post(new Runnable() {
                        @Override
                        public void run() {
                            map.animateCamera(
                                    mapControls.getVisibility() == View.VISIBLE &&
                                            followTrainCheckBox.isChecked() ?
                                            CameraUpdateFactory.newLatLng(lastStopPosFinal)
                                            : CameraUpdateFactory.newCameraPosition(cameraPosition));
                        }
                    });
                }
                return;
            }

            // The first full draw hands the bounds to FitMapRunnable.
            googleMap = map;
            // Later calls take the redraw path above instead of fitting the bounds again.
            mapInitialized = true;

            // The map wrappers are set again because the map view now exists.
            refreshLayout.setMapWrapper(!isWideLayout ? mapWrapper : mapWrapperContainer);
            if (scrollFrame instanceof DetailScrollView)
                ((DetailScrollView) scrollFrame).setMapWrapper(!isWideLayout ? mapWrapper : mapWrapperContainer);
            mapFragment.getView().post(new FitMapRunnable(this, trainPos, map, lastStopPos, builder));
        } catch (Exception e) {
            Common.ignoreException(e);
            if (getActivity() == null) return;
            try {
                // The error text shows the exception's message, or the unknown-error string when
                // the exception has none.
                mapErrorText.setText(String.format(getString(R.string.map_error_other), e.getMessage() != null ? e.getMessage() : getString(R.string.unknown_error)));
            } catch (IllegalStateException ex) {
                Common.ignoreException(ex);
            }
        }
    }

    public String getStationSignatureOverride() {
        return stationSignatureOverride;
    }

    public String getDestination() {
        return destination;
    }

    /**
     * Returns the signatures of mapLocations in order, or null when there are none, and is used
     * for the stats bundle.
     */
    public ArrayList<String> getLocationCodes() {
        ArrayList locations = this.mapLocations;
        if (locations != null && !locations.isEmpty()) {
            ArrayList<String> codes = new ArrayList<>(this.mapLocations.size());
            for (MapLocation location : this.mapLocations)
                codes.add(location.signature);
            return codes;
        }
        return null;
    }
}
