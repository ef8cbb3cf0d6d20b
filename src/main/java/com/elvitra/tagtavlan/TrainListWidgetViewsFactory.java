/*
 * Feeds a home-screen collection widget with one row per train announced at a station. The rows
 * come from XML queries for TrainAnnouncement objects sent through DataFetcher. The constructor
 * reads station, filter, direction and via settings from the creating intent and registers the
 * object for refresh and item-click broadcasts, and onDestroy removes that registration.
 * onDataSetChanged, called by the widget host or by a refresh broadcast, makes loadTrains start a
 * background thread that runs one query, or three when a filter station is set, builds TrainItem
 * rows, stores them in trainItems and notifies the host. The host then calls onDataSetChanged
 * again, which the dataReady flag absorbs, and reads rows through getCount and getViewAt, which
 * draws either a train row or a single error row from errorMessage.
 */
package com.elvitra.tagtavlan;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as both the row source for the widget's list and a broadcast receiver, so a refresh
 * broadcast can restart loading on the same instance that holds the rows. Each instance serves the
 * one widget named by appWidgetId.
 */
public class TrainListWidgetViewsFactory extends BroadcastReceiver implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Resolves destination location names for display in getViewAt; the loader thread calls
     * ensureLoaded on it before any row is built.
     */
    private final StationManager stationManager;
    private Context context;
    private int appWidgetId;
    /**
     * Station whose departures or arrivals are listed. The signature goes into every query; the
     * name is only passed on in the click extras.
     */
    private String stationSignature, stationName;
    /**
     * Optional second station: when filterSignature is neither null nor the text "null", only runs
     * that also serve it are listed. filterName is only passed on in the click extras.
     */
    private String filterSignature, filterName;
    /**
     * When false, every row hides its via line whatever the data holds.
     */
    private boolean showVia;
    /**
     * Chooses departures or arrivals. It flips the ActivityType values, the To/From location
     * fields, the cancel and no-data texts, and the time-order test between the two stations.
     */
    private boolean isDepartures;
    /**
     * Rows read by getCount and getViewAt. The loader thread never edits this list; it builds a
     * new one and assigns it in a single step.
     */
    private ArrayList<TrainItem> trainItems;
    /**
     * Set by the loader thread just before it notifies the host; the next onDataSetChanged
     * consumes it instead of starting another fetch.
     */
    private boolean dataReady;
    /**
     * True while a loader thread runs. It is checked and set under this object's lock, so a second
     * thread started meanwhile returns at once.
     */
    private boolean loading;
    /**
     * Text for the single error row shown when there are no rows; null means no error. Each load
     * clears it before fetching.
     */
    private String errorMessage;

    public TrainListWidgetViewsFactory(Context context, Intent intent) {
        this.stationManager = new StationManager();
        this.trainItems = new ArrayList<>();
        this.dataReady = false;
        this.loading = false;
        this.errorMessage = null;
        this.context = context;
        // A missing widget id defaults to 0, and missing showVia and isDepartures extras default
        // to true.
        this.appWidgetId = intent.getIntExtra("appWidgetId", 0);
        this.stationSignature = intent.getStringExtra("stationSignature");
        this.stationName = intent.getStringExtra("stationName");
        this.filterSignature = intent.getStringExtra("filterSignature");
        this.filterName = intent.getStringExtra("filterName");
        this.showVia = intent.getBooleanExtra("showVia", true);
        this.isDepartures = intent.getBooleanExtra("isDepartures", true);
        // Both actions are handled in onReceive, and the receiver stays registered until
        // onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.elvitra.tagtavlan.action.W_ITEM_CLICK");
        intentFilter.addAction("com.elvitra.tagtavlan.action.W_REFRESH");
        // On Android O and later the overload taking flags is used, with RECEIVER_EXPORTED, so
        // broadcasts from other apps are delivered as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            this.context.registerReceiver(this, intentFilter, Context.RECEIVER_EXPORTED);
        }
        else
        {
            this.context.registerReceiver(this, intentFilter);
        }
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
        // Removes the registration made in the constructor, so the receiver no longer holds this
        // instance after the host releases it.
        context.unregisterReceiver(this);
    }

    @Override
    public int getCount() {
        // With an error and no rows, one row is reported, so the host asks getViewAt for position
        // 0 and gets the error layout. When rows exist, the error is not shown and the old rows
        // stay.
        if (errorMessage != null && (trainItems == null || trainItems.size() < 1))
        {
            return 1;
        }

        return trainItems.size();
    }

    private String formatTime(String time, Resources res)
    {
        // Uses the long form by default; only the estimated time in getViewAt asks for the short
        // form.
        return formatTime(time, res, false);
    }
    private String formatTime(String time, Resources res, boolean shortFormat)
    {
        return Common.formatDisplayTimeWithFlag(res, time, shortFormat);
    }

    /**
     * Builds a broadcast to TrainListWidget that carries the action and the widget id. The request
     * code is appWidgetId * 3, for example 21 for widget 7, so widgets with different ids get
     * separate PendingIntents instead of overwriting one another's extras.
     */
    public static PendingIntent createPendingIntent(Context context, String action, int appWidgetId)
    {
        Intent intent = new Intent(context, TrainListWidget.class);
        intent.setAction(action);
        intent.putExtra("appWidgetId", appWidgetId);
        return PendingIntent.getBroadcast(context, appWidgetId * 3, intent, Common.getMutableFlag());
    }

    /**
     * Builds one list row. It first applies the language chosen in preferences and returns the
     * error layout when there are no rows. Otherwise it fills the row layout from trainItems at
     * this position: times with their colours, destination, via stations, track, train name,
     * cancellation and deviation notes, and the click extras.
     */
    @Override
    public RemoteViews getViewAt(int position) {
        // Traduce
        Resources localizedResources = context.getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try
        {
            // A "locale" preference other than "DEFAULT" overrides the resource language, for
            // example "SV" becomes new Locale("sv"). Lowercasing with Locale.US keeps the result
            // independent of the device's own locale. Any failure leaves the current language in
            // place.
            String locale = prefs.getString("locale", "DEFAULT");
            if (locale.equals("DEFAULT")) {}       // Nothing
            else {
                Configuration conf = localizedResources.getConfiguration();
                conf.locale = new Locale(locale.toLowerCase(Locale.US));
                // updateConfiguration changes this context's Resources object itself, so later
                // getString calls on it use the chosen language too.
                localizedResources.updateConfiguration(conf, null);
            }
        }
        catch (Exception e) { Common.ignoreException(e); }

        // Same test as getCount, so the single row that getCount reported for an error gets the
        // error layout here.
        if(errorMessage != null && (trainItems == null || trainItems.size() < 1))
        {
            RemoteViews error = new RemoteViews(context.getPackageName(), R.layout.train_list_widget_error);
            error.setTextViewText(R.id.w_error, errorMessage);
            return error;
        }

        // A position outside the list returns this layout with nothing set on it.
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.train_list_content_widget);

        if(position < trainItems.size() && trainItems.size() >= 1)
        {
            final TrainItem item = trainItems.get(position);
            // With "switch_new_time" set to "LEFT" the two time views swap roles. By default
            // train_item_time shows the advertised time and train_item_time_delay shows the new
            // time; "LEFT" reverses that.
            boolean switchNewTime = prefs.getString("switch_new_time", "RIGHT").equals("LEFT");
            int oldTime = switchNewTime ? R.id.train_item_time_delay : R.id.train_item_time;
            int newTime = !switchNewTime ? R.id.train_item_time_delay : R.id.train_item_time;

            // Copy of the deviation texts. Entries already shown in a dedicated view are removed
            // below, and the rest are listed in the info view.
            ArrayList<String> infos;
            if(item.deviations != null)
                infos = new ArrayList<>(Arrays.asList(item.deviations));
            else
                infos = new ArrayList<>();


            // make sure items are readable
            view.setTextViewTextSize(R.id.train_item_destination, TypedValue.COMPLEX_UNIT_SP, (float) 16.0);
            // oldTime always holds the advertised time; the branches below only change its colour
            // and strike-through.
            view.setTextViewTextSize(oldTime, TypedValue.COMPLEX_UNIT_SP, (float) 14.0);

            view.setTextViewText(oldTime, formatTime(item.advertisedTime, localizedResources));
            view.setViewVisibility(oldTime, View.VISIBLE);

            view.setTextViewText(R.id.train_item_destination, stationManager.getName(context, item.destination, false));

            if(showVia)
            {
                // The via line is hidden when the row has no via stations.
                if(item.via == null || (item.via.length == 0))
                {
                    view.setViewVisibility(R.id.train_item_via, View.GONE);
                }
                else
                {
                    // Names are joined with ", " and every space inside a name becomes a no-break
                    // space. For example, stops "A B" and "C" give "A B, C" with a no-break space
                    // inside "A B", so the line can wrap only between stations.
                    String via = "";
                    // A failure while resolving names is ignored: names joined before it are still
                    // shown, and an empty result hides the line.
                    try
                    {
                        for (int z = 0; z < item.via.length; ++z)
                        {
                            if(z == 0)
                            {
                                via = StationManager.instance().getName(context, item.via[z].LocationName, false).replace(' ', '\u00a0');
                            }
                            else
                            {
                                via += ", " + StationManager.instance().getName(context, item.via[z].LocationName, false).replace(' ', '\u00a0');
                            }
                        }
                    }
                    catch (Exception e) { Common.ignoreException(e); }

                    if (via.length() > 0) {
                        view.setTextViewTextSize(R.id.train_item_via, TypedValue.COMPLEX_UNIT_SP, (float) 12.0);
                        view.setTextViewText(R.id.train_item_via, via);
                        view.setViewVisibility(R.id.train_item_via, View.VISIBLE);
                    } else
                        view.setViewVisibility(R.id.train_item_via, View.GONE);
                }
            }
            else
                view.setViewVisibility(R.id.train_item_via, View.GONE);

            view.setTextViewTextSize(R.id.train_item_track, TypedValue.COMPLEX_UNIT_SP, (float) 11.0);
            // The localized track label is followed by ": " and the item's track value as it
            // stands.
            view.setTextViewText(R.id.train_item_track,
                    localizedResources.getString(R.string.track) + ": " + item.track);

            String trainNameString = null;
            // With product information, its words are joined by spaces and passed to the
            // train_with_name pattern along with the train ident; otherwise train_without_name
            // takes only the ident. The same text goes into the click extras as train_name.
            if(item.productInformation != null)
                trainNameString = String.format(localizedResources.getString(R.string.train_with_name), TextUtils.join(" ", item.productInformation), item.trainIdent);
            else
                trainNameString = String.format(localizedResources.getString(R.string.train_without_name), item.trainIdent);

            view.setTextViewTextSize(R.id.train_item_train, TypedValue.COMPLEX_UNIT_SP, (float) 11.0);
            view.setTextViewText(R.id.train_item_train, trainNameString);

            // Three time states are checked in order. A valid estimate flagged as having no
            // estimated time strikes the advertised time and shows dashes as the new time. A valid
            // estimated time strikes the advertised time and shows the estimate in short form.
            // Anything else hides both new-time views.
            if(item.noEstimatedTime && item.estimateValid) {
                view.setInt(oldTime, "setTextColor", ContextCompat.getColor(context, R.color.colorAccentDark));
                view.setInt(oldTime, "setPaintFlags", Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                view.setTextViewTextSize(newTime, TypedValue.COMPLEX_UNIT_SP, (float) 14.0);
                // Two figure dashes, a colon and two more figure dashes, laid out like a clock
                // time.
                view.setTextViewText(newTime, "\u2012\u2012" + ':' + "\u2012\u2012");
                view.setTextColor(newTime, ContextCompat.getColor(context, R.color.colorNote));
                view.setViewVisibility(newTime, View.VISIBLE);
                view.setViewVisibility(R.id.train_item_newtime, View.GONE);
            }
            else if(item.estimatedTime != null && item.estimateValid)
            {
                view.setInt(oldTime, "setTextColor", ContextCompat.getColor(context, R.color.colorAccentDark));
                view.setInt(oldTime, "setPaintFlags", Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                view.setTextViewTextSize(newTime, TypedValue.COMPLEX_UNIT_SP, (float) 14.0);
                view.setTextViewText(newTime, formatTime(item.estimatedTime, localizedResources, true));
                view.setTextColor(newTime, ContextCompat.getColor(context, R.color.colorNote));
                view.setViewVisibility(newTime, View.VISIBLE);

                // A preliminary estimate gets the short label, and the "Prel. tid" deviation text
                // is removed from infos so it is not shown twice.
                if(item.estimatePreliminary)
                {
                    view.setTextViewText(R.id.train_item_newtime, localizedResources.getString(R.string.time_is_preliminary_short));
                    view.setViewVisibility(R.id.train_item_newtime, View.VISIBLE);
                    int prel = infos.indexOf("Prel. tid");
                    if(prel > -1)
                        infos.remove(prel);
                }
                else
                    view.setViewVisibility(R.id.train_item_newtime, View.GONE);
            }
            else
            {
                view.setViewVisibility(newTime, View.GONE);
                view.setViewVisibility(R.id.train_item_newtime, View.GONE);
            }

            // A cancelled train always gets the cancel text for the chosen direction; the
            // advertised time is struck through only when there is no replacement. The "Inställt"
            // deviation text is removed so the info block does not repeat it.
            if(item.canceled)
            {
                if(!item.hasReplacement) {
                    view.setInt(oldTime, "setTextColor", ContextCompat.getColor(context, R.color.colorAccentDark));
                    view.setInt(oldTime, "setPaintFlags", Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                }

                view.setTextViewTextSize(R.id.train_item_canceled, TypedValue.COMPLEX_UNIT_SP, (float) 12.0);
                view.setTextViewText(R.id.train_item_canceled, localizedResources.getString(isDepartures ? R.string.departure_canceled : R.string.arrival_canceled));
                view.setViewVisibility(R.id.train_item_canceled, View.VISIBLE);
                int inst = infos.indexOf("Inst\u00e4llt");
                if(inst > -1)
                    infos.remove(inst);
            }
            else
                view.setViewVisibility(R.id.train_item_canceled, View.GONE);

            // A valid estimate with no estimated time and no no-estimate flag, on a train that is
            // not cancelled without replacement, draws the advertised time in the accent colour.
            // Setting only ANTI_ALIAS_FLAG leaves it without strike-through.
            if(item.estimateValid && item.estimatedTime == null && !item.noEstimatedTime && !(item.canceled && !item.hasReplacement))
            {
                view.setInt(oldTime, "setTextColor", ContextCompat.getColor(context, R.color.colorAccent));
                view.setInt(oldTime, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
            }

            // The remaining deviation texts are shown one per line, so two entries give
            // "first\nsecond". With none left, the info view is hidden.
            if(infos.size() > 0)
            {
                StringBuilder sb = new StringBuilder();
                for (int z = 0; z < infos.size(); ++z)
                {
                    if (z > 0)
                        sb.append("\n");
                    sb.append(infos.get(z));
                }

                view.setTextViewTextSize(R.id.train_item_info, TypedValue.COMPLEX_UNIT_SP, (float) 11.0);
                view.setTextViewText(R.id.train_item_info, sb);
                view.setViewVisibility(R.id.train_item_info, View.VISIBLE);
            }
            else
                view.setViewVisibility(R.id.train_item_info, View.GONE);


            // Extras describing the tapped row. setOnClickFillInIntent merges them into the list's
            // click template when this row is tapped.
            Intent fillInIntent = new Intent(context, TrainListWidget.class);
            fillInIntent.putExtra("appWidgetId", appWidgetId);
            fillInIntent.putExtra("was_train", true);

            fillInIntent.putExtra("train", item.trainIdent);
            fillInIntent.putExtra("train_technical", item.technicalTrainIdent);
            fillInIntent.putExtra("train_name", trainNameString);
            fillInIntent.putExtra("train_time", item.advertisedTime);
            fillInIntent.putExtra("train_time_sched", item.scheduledDepartureTime);
            fillInIntent.putExtra("station_signature", stationSignature);
            if(stationName != null)
                fillInIntent.putExtra("station_name", stationName);
            fillInIntent.putExtra("filter_signature", filterSignature);
            if(filterName != null)
                fillInIntent.putExtra("filter_name", filterName);
            fillInIntent.putExtra("station_name", stationName);
            fillInIntent.putExtra("is_departures", isDepartures);

            view.setOnClickFillInIntent(R.id.w_train_item_wrapper, fillInIntent);
        }

        return view;
    }

    /**
     * Returning null makes the host use its default loading view.
     */
    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    /**
     * Counts the two layouts that getViewAt returns: the train row and the error row.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public long getItemId(int position) {
        // Rows are identified by their position, which hasStableIds below declares stable.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Runs under the same lock that the loader thread takes when it checks and sets loading.
     */
    @Override
    public synchronized void onDataSetChanged() {
        // Data was just delivered by the loader thread, skip one reload
        if (dataReady) {
            // Without this early return, the notify sent by the loader would start a new fetch,
            // whose notify would start another, and the list would reload without end.
            dataReady = false;
            return;
        }

        // loadTrains returns at once; rows arrive later through notifyAppWidgetViewDataChanged.
        loadTrains();
    }

    private void loadTrains()
    {
        // The fields are copied into finals, so the worker thread uses the values that were
        // current when this load started.
        final Context context = this.context;
        final boolean isDepartures = this.isDepartures;
        final String stationSignature = this.stationSignature;
        final String filterSignature = this.filterSignature;

        // Same locale override as getViewAt, so the error and no-data texts picked by the thread
        // appear in the preferred language.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Traduce
        final Resources localizedResources = context.getResources();
        try
        {
            String locale = prefs.getString("locale", "DEFAULT");
            if (locale.equals("DEFAULT")) {}       // Nothing
            else {
                Configuration conf = localizedResources.getConfiguration();
                conf.locale = new Locale(locale.toLowerCase(Locale.US));
                localizedResources.updateConfiguration(conf, null);
            }
        }
        catch (Exception e) { Common.ignoreException(e); }
        // All network work runs on this thread. With a filter station, two queries first find
        // which runs at this station also serve the filter station, and reduce them to an
        // AdvertisedTrainIdent list. The list query then fetches up to 25 announcements, which
        // become TrainItems. Success, and errors with no rows on screen, both end in
        // notifyAppWidgetViewDataChanged with dataReady set.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //
                    // Go get train times!
                    synchronized (TrainListWidgetViewsFactory.this) {
                        // A load already in progress takes precedence, and this thread returns
                        // without fetching.
                        if (loading) {
                            return;
                        }

                        loading = true;
                    }

                    // Cleared before fetching so a message from an earlier load does not survive a
                    // successful one.
                    errorMessage = null;

                    // Station data must be loaded before getViewAt looks up names.
                    stationManager.ensureLoaded(context);

                    //
                    // Create query.
                    TVDTO.Main result;
                    // fetchList and idStr carry the filter result into the list query. Without a
                    // filter, idStr stays empty and the list query is not narrowed.
                    boolean fetchList = true;
                    String idStr = "";
                    // No-data text for the chosen direction, used both when the station has no
                    // announcements and when the list query returns none.
                    final int noDataId = isDepartures ? R.string.no_data_dep : R.string.no_data_arr;
                    // The text "null" is treated like a missing filter, the same as in the list
                    // query's horizon test.
                    if (filterSignature != null && !filterSignature.equals("null")) {
                        {
                            // First query: announcements of the chosen activity type at this
                            // station, advertised before $dateadd(3.00:00) and matching any of the
                            // four OR branches. Only the advertised time, train ident and
                            // scheduled departure are included.
                            result = DataFetcher.fetchTvWithFlags(context,
                                    "<REQUEST>" +
                                            "<LOGIN authenticationkey=\"YOUR_API_KEY\"/>" +
                                            "<QUERY objecttype=\"TrainAnnouncement\" schemaversion=\"1.4\" orderby=\"AdvertisedTimeAtLocation\">" +
                                            "<FILTER>" +
                                            "<AND>" +
                                            "<EQ name=\"ActivityType\" value=\"" + (isDepartures ? "Avgang" : "Ankomst") + "\"/>" +
                                            "<EQ name=\"Advertised\" value=\"true\"/>" +
                                            "<EQ name=\"LocationSignature\" value=\"" + stationSignature + "\"/>" +
                                            "<LT name=\"AdvertisedTimeAtLocation\" value=\"$dateadd(3.00:00)\"/>" +
                                            "<OR>" +
                                            "<GT name=\"AdvertisedTimeAtLocation\" value=\"$dateadd(-0.00:06)\"/>" +
                                            "<GT name=\"EstimatedTimeAtLocation\" value=\"$dateadd(-0.00:06)\"/>" +
                                            "<AND>" +
                                            "<GT name=\"PlannedEstimatedTimeAtLocation\" value=\"$dateadd(-0.00:06)\"/>" +
                                            "<EQ name=\"PlannedEstimatedTimeAtLocationIsValid\" value=\"true\"/>" +
                                            "</AND>" +
                                            "<AND>" +
                                            "<GT name=\"AdvertisedTimeAtLocation\" value=\"$dateadd(-0.03:00)\"/>" +
                                            "<EQ name=\"Canceled\" value=\"false\"/>" +
                                            "<IN name=\"Deviation\" value=\"Inv\u00e4nta tid\"/>" +
                                            "</AND>" +
                                            "</OR>" +
                                            "</AND>" +
                                            "</FILTER>" +
                                            "<INCLUDE>AdvertisedTimeAtLocation</INCLUDE>" +
                                            "<INCLUDE>AdvertisedTrainIdent</INCLUDE>" +
                                            "<INCLUDE>ScheduledDepartureDateTime</INCLUDE>" +
                                            "</QUERY>" +
                                            "</REQUEST>", true, false);
                            // Only the first result of the response is read.
                            TVDTO.TrainAnnouncement[] trains = result.RESPONSE.RESULT[0].TrainAnnouncement;
                            String stationIdStr = "";
                            // If the station has no announcements at all, the load ends with the
                            // no-data text.
                            if (trains == null || trains.length < 1) {
                                errorMessage = localizedResources.getString(noDataId);
                                throw new Exception(errorMessage);
                            }
                            if (trains != null && trains.length > 0) {

                                for (TVDTO.TrainAnnouncement announcement : trains) {
                                    if (stationIdStr.length() < 1)
                                        stationIdStr = "<IN name=\"AdvertisedTrainIdent\" value=\"" + announcement.AdvertisedTrainIdent;
                                    else
                                        stationIdStr += "," + announcement.AdvertisedTrainIdent;
                                }
                                if (stationIdStr.length() > 0) {
                                    stationIdStr += "\"/>";
                                } else {
                                    errorMessage = localizedResources.getString(noDataId);
                                    throw new Exception(errorMessage);
                                }

                                // For departures, the filter station's announcements must also
                                // meet the first query's three time branches; its Deviation branch
                                // is left out. For arrivals, no lower time bound is added.
                                final String estimated = isDepartures ? "<OR>" +
                                        "<GT name=\"AdvertisedTimeAtLocation\" value=\"$dateadd(-0.00:06)\"/>" +
                                        "<GT name=\"EstimatedTimeAtLocation\" value=\"$dateadd(-0.00:06)\"/>" +
                                        "<AND>" +
                                        "<GT name=\"PlannedEstimatedTimeAtLocation\" value=\"$dateadd(-0.00:06)\"/>" +
                                        "<EQ name=\"PlannedEstimatedTimeAtLocationIsValid\" value=\"true\"/>" +
                                        "</AND>" +
                                        "</OR>" : "";
                                // Second query: announcements of the opposite activity type, so
                                // arrivals when listing departures and departures when listing
                                // arrivals. The filter signature must be the location, a via
                                // location name or the end location name. They must be advertised
                                // before $dateadd(4.00:00), and stationIdStr limits them to trains
                                // found at this station.
                                result = DataFetcher.fetchTvWithFlags(context,
                                        "<REQUEST>" +
                                                "<LOGIN authenticationkey=\"YOUR_API_KEY\"/>" +
                                                "<QUERY objecttype=\"TrainAnnouncement\" schemaversion=\"1.4\" orderby=\"AdvertisedTimeAtLocation\">" +
                                                "<FILTER>" +
                                                "<AND>" +
                                                "<EQ name=\"ActivityType\" value=\"" + (!isDepartures ? "Avgang" : "Ankomst") + "\"/>" +
                                                "<EQ name=\"Advertised\" value=\"true\"/>" +
                                                "<OR>" +
                                                "<EQ name=\"LocationSignature\" value=\"" + filterSignature + "\"/>" +
                                                "<EQ name=\"Via" + (isDepartures ? "To" : "From") + "Location.LocationName\" value=\"" + filterSignature + "\"/>" +
                                                "<EQ name=\"" + (isDepartures ? "To" : "From") + "Location.LocationName\" value=\"" + filterSignature + "\"/>" +
                                                "</OR>" +
                                                "<LT name=\"AdvertisedTimeAtLocation\" value=\"$dateadd(4.00:00)\"/>" +
                                                estimated +
                                                stationIdStr +
                                                "</AND>" +
                                                "</FILTER>" +
                                                "<INCLUDE>AdvertisedTimeAtLocation</INCLUDE>" +
                                                "<INCLUDE>AdvertisedTrainIdent</INCLUDE>" +
                                                "<INCLUDE>ScheduledDepartureDateTime</INCLUDE>" +
                                                "</QUERY>" +
                                                "</REQUEST>", true, false);

                                TVDTO.TrainAnnouncement[] trainAnnouncements = result.RESPONSE.RESULT[0].TrainAnnouncement;
                                // An empty answer means no train from the first list serves the
                                // filter station, so the load ends with the no-matching text for
                                // the direction.
                                if (trainAnnouncements == null || trainAnnouncements.length < 1) {
                                    errorMessage = isDepartures ? localizedResources.getString(R.string.no_matching_departures) : localizedResources.getString(R.string.no_matching_arrivals);
                                    throw new Exception(errorMessage);
                                } else {

                                    //
                                    // Create filtered request
                                    Map<String, String> filteredTrains = new HashMap<String, String>(trains.length);
                                    // For each train ident, these maps keep the advertised time
                                    // and scheduled departure seen at this station.
                                    Map<String, String> filteredTrainsSch = new HashMap<String, String>(trains.length);
                                    Map<String, Boolean> filteredTrainsHasTimeAtLocation = new HashMap<String, Boolean>(trains.length);
                                    for (TVDTO.TrainAnnouncement announcement : trains) {
                                        // A later announcement with the same ident replaces the
                                        // stored one only while the stored one has a
                                        // TimeAtLocation; otherwise the first one seen is kept.
                                        if (!filteredTrainsHasTimeAtLocation.containsKey(announcement.AdvertisedTrainIdent) || filteredTrainsHasTimeAtLocation.get(announcement.AdvertisedTrainIdent)) {
                                            filteredTrains.put(announcement.AdvertisedTrainIdent, announcement.AdvertisedTimeAtLocation);
                                            filteredTrainsSch.put(announcement.AdvertisedTrainIdent, announcement.ScheduledDepartureDateTime);
                                            filteredTrainsHasTimeAtLocation.put(announcement.AdvertisedTrainIdent, announcement.TimeAtLocation != null);
                                        }
                                    }

                                    // Parses the leading date-time part of the advertised time
                                    // strings; DateFormat.parse(String) does not have to consume
                                    // the whole text.
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                                    Calendar calendarA = new GregorianCalendar(Locale.GERMANY);
                                    Calendar calendarB = new GregorianCalendar(Locale.GERMANY);
                                    for (TVDTO.TrainAnnouncement announcement : trainAnnouncements) {
                                        // A filter-station announcement matches only when its
                                        // ident and its scheduled departure string, compared
                                        // ignoring case, equal those stored for this station. An
                                        // ident seen on more than one scheduled run is therefore
                                        // matched only to the run seen here.
                                        if (filteredTrains.containsKey(announcement.AdvertisedTrainIdent) && filteredTrainsSch.get(announcement.AdvertisedTrainIdent).equalsIgnoreCase(announcement.ScheduledDepartureDateTime)) {
                                            Date dateA = sdf.parse(filteredTrains.get(announcement.AdvertisedTrainIdent));
                                            Date dateB = sdf.parse(announcement.AdvertisedTimeAtLocation);

                                            calendarA.setTime(dateA);
                                            calendarB.setTime(dateB);

                                            // For departures the station time must not be after
                                            // the filter time, and for arrivals it must not be
                                            // before it. Example for departures: station 08:10 and
                                            // filter 08:40 keeps the run; filter 07:50 drops it.
                                            if (!(isDepartures && dateA.after(dateB)) && !(!isDepartures && dateA.before(dateB))) {
                                                if (idStr.length() < 1)
                                                    idStr = "<IN name=\"AdvertisedTrainIdent\" value=\"" + announcement.AdvertisedTrainIdent;
                                                else
                                                    idStr += "," + announcement.AdvertisedTrainIdent;
                                            }
                                        }


                                    }

                                    // When no run passes both the filter station and the order
                                    // test, the no-matching text ends the load.
                                    if (idStr.length() > 0) {
                                        idStr += "\"/>";
                                    } else {
                                        errorMessage = isDepartures ? localizedResources.getString(R.string.no_matching_departures) : localizedResources.getString(R.string.no_matching_arrivals);
                                        throw new Exception(errorMessage);
                                    }
                                }
                            } else {
                                // Skips the list query, which leads to the empty-result branch and
                                // the no-data text.
                                fetchList = false;
                            }
                        }
                    }

                    // The final list has at most 25 rows, ordered by advertised time. The horizon
                    // is $dateadd(14.00:00) without a filter (null or the text "null"), otherwise
                    // $dateadd(3.00:00). idStr is empty without a filter; with one, it narrows the
                    // list to the matched runs.
                    if (fetchList) {
                        // The list query includes every field the TrainItem rows need.
                        // TimeAtLocation is included only for departures, and the via field only
                        // while "show_via_in_list2" is true, which is its default.
                        result = DataFetcher.fetchTv(context,
                                "<REQUEST>" +
                                        "<LOGIN authenticationkey=\"YOUR_API_KEY\"/>" +
                                        "<QUERY objecttype=\"TrainAnnouncement\" schemaversion=\"1.4\" limit=\"25\" orderby=\"AdvertisedTimeAtLocation\">" +
                                        "<FILTER>" +
                                        "<AND>" +
                                        "<EQ name=\"ActivityType\" value=\"" + (isDepartures ? "Avgang" : "Ankomst") + "\"/>" +
                                        "<EQ name=\"Advertised\" value=\"true\"/>" +
                                        "<EQ name=\"LocationSignature\" value=\"" + stationSignature + "\"/>" +
                                        "<LT name=\"AdvertisedTimeAtLocation\" value=\"" + (filterSignature == null || filterSignature.equals("null") ? "$dateadd(14.00:00)" : "$dateadd(3.00:00)") + "\"/>" +
                                        "<OR>" +
                                        "<GT name=\"AdvertisedTimeAtLocation\" value=\"$now\"/>" +
                                        "<AND>" +
                                        "<EXISTS name=\"TimeAtLocation\" value=\"false\"/>" +
                                        "<OR>" +
                                        "<GT name=\"AdvertisedTimeAtLocation\" value=\"$dateadd(-0.00:06)\"/>" +
                                        "<GT name=\"EstimatedTimeAtLocation\" value=\"$dateadd(-0.00:06)\"/>" +
                                        "<AND>" +
                                        "<GT name=\"PlannedEstimatedTimeAtLocation\" value=\"$dateadd(-0.00:06)\"/>" +
                                        "<EQ name=\"PlannedEstimatedTimeAtLocationIsValid\" value=\"true\"/>" +
                                        "</AND>" +
                                        "<AND>" +
                                        "<GT name=\"AdvertisedTimeAtLocation\" value=\"$dateadd(-0.03:00)\"/>" +
                                        "<EQ name=\"Canceled\" value=\"false\"/>" +
                                        "<IN name=\"Deviation\" value=\"Inv\u00e4nta tid\"/>" +
                                        "</AND>" +
                                        "</OR>" +
                                        "</AND>" +
                                        "</OR>" +
                                        idStr +
                                        "</AND>" +
                                        "</FILTER>" +
                                        "<INCLUDE>Advertised</INCLUDE>" +
                                        "<INCLUDE>AdvertisedTrainIdent</INCLUDE>" +
                                        "<INCLUDE>AdvertisedTimeAtLocation</INCLUDE>" +
                                        "<INCLUDE>Canceled</INCLUDE>" +
                                        "<INCLUDE>Deviation</INCLUDE>" +
                                        "<INCLUDE>EstimatedTimeAtLocation</INCLUDE>" +
                                        "<INCLUDE>EstimatedTimeIsPreliminary</INCLUDE>" +
                                        "<INCLUDE>PlannedEstimatedTimeAtLocation</INCLUDE>" +
                                        "<INCLUDE>PlannedEstimatedTimeAtLocationIsValid</INCLUDE>" +
                                        "<INCLUDE>ProductInformation</INCLUDE>" +
                                        "<INCLUDE>ScheduledDepartureDateTime</INCLUDE>" +
                                        "" + (isDepartures ? "<INCLUDE>TimeAtLocation</INCLUDE>" : "") + "" +
                                        "<INCLUDE>TrackAtLocation</INCLUDE>" +
                                        "<INCLUDE>" + (isDepartures ? "ToLocation.LocationName" : "FromLocation.LocationName") + "</INCLUDE>" +
                                        (prefs.getBoolean("show_via_in_list2", true) ? "<INCLUDE>" + (isDepartures ? "ViaToLocation.LocationName" : "ViaFromLocation.LocationName") + "</INCLUDE>" : "") +
                                        "</QUERY>" +
                                        "</REQUEST>", true);
                    } else {
                        // Empty result, ends up in the no data message
                        result = new TVDTO.Main();
                        // One empty Result is built so firstResult below exists but has no
                        // announcements, which leads to the no-data error.
                        result.RESPONSE = new TVDTO.Response();
                        result.RESPONSE.RESULT = new TVDTO.Result[1];
                        result.RESPONSE.RESULT[0] = new TVDTO.Result();
                    }

                    TVDTO.Result firstResult = result.RESPONSE.RESULT[0];

                    if (firstResult.TrainAnnouncement != null && firstResult.TrainAnnouncement.length >= 1) {
                        List<TVDTO.TrainAnnouncement> trains = new ArrayList<>(Arrays.asList(result.RESPONSE.RESULT[0].TrainAnnouncement));
                        ArrayList<TrainItem> trainItemsTemp = new ArrayList<>(trains.size());
                        for (TVDTO.TrainAnnouncement announcement : trains) {
                            if (isDepartures) {
                                TVDTO.Location[] to = announcement.ToLocation;

                                // A departure row needs a destination and no recorded
                                // TimeAtLocation, so a train whose departure time is already
                                // recorded is left out even when the query returned it.
                                if (to != null && to.length > 0 && announcement.TimeAtLocation == null) {
                                    trainItemsTemp.add(new TrainItem(announcement.AdvertisedTimeAtLocation, to[0].LocationName, null,
                                            announcement.TrackAtLocation, announcement.AdvertisedTrainIdent, announcement.ProductInformation,
                                            announcement.EstimatedTimeAtLocation, announcement.EstimatedTimeIsPreliminary,
                                            announcement.Deviation, announcement.Canceled, announcement.ViaToLocation,
                                            announcement.Advertised, announcement.TechnicalTrainIdent, announcement.ScheduledDepartureDateTime,
                                            announcement.TimeAtLocation, null, announcement.isNotReallyCanceled(), announcement.hasNoEstimatedTime(), announcement.checkReplacement(), isDepartures, false));
                                }
                            } else {
                                TVDTO.Location[] from = announcement.FromLocation;

                                // An arrival row only needs an origin; TimeAtLocation is not
                                // requested for arrivals, so it does not filter them.
                                if (from != null && from.length > 0) {
                                    trainItemsTemp.add(new TrainItem(announcement.AdvertisedTimeAtLocation, from[0].LocationName, null,
                                            announcement.TrackAtLocation, announcement.AdvertisedTrainIdent, announcement.ProductInformation,
                                            announcement.EstimatedTimeAtLocation, announcement.EstimatedTimeIsPreliminary,
                                            announcement.Deviation, announcement.Canceled, announcement.ViaFromLocation,
                                            announcement.Advertised, announcement.TechnicalTrainIdent, announcement.ScheduledDepartureDateTime,
                                            announcement.TimeAtLocation, null, announcement.isNotReallyCanceled(), announcement.hasNoEstimatedTime(), announcement.checkReplacement(), isDepartures, false));
                                }
                            }
                        }

                        // With "sort_times_est" true, rows are reordered by the time shown as new.
                        // For example, a train advertised 10:00 and estimated 10:20 sorts after a
                        // train advertised 10:10 with no estimate. Otherwise the server's order by
                        // advertised time is kept.
                        final boolean sortByEstimate = prefs.getBoolean("sort_times_est", false);
                        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

                        if (sortByEstimate) {
                            Collections.sort(trainItemsTemp, new Comparator<TrainItem>() {
                                @Override
                                public int compare(TrainItem o1, TrainItem o2) {
                                    try {
                                        // The estimated time is used only when it is present,
                                        // valid and not flagged as missing; otherwise the
                                        // advertised time is used. A parse failure makes the pair
                                        // compare as 0.
                                        Date a1 = sdf.parse(o1.estimatedTime != null && o1.estimateValid && !o1.noEstimatedTime ? o1.estimatedTime : o1.advertisedTime);
                                        Date a2 = sdf.parse(o2.estimatedTime != null && o2.estimateValid && !o2.noEstimatedTime ? o2.estimatedTime : o2.advertisedTime);

                                        return a1.getTime() > a2.getTime() ? 1 : -1;
                                    } catch (Exception e) {
                                        Common.ignoreException(e);
                                    }
                                    return 0;
                                }
                            });
                        }

                        // The list is published before dataReady is set and the host is notified,
                        // so getCount and getViewAt in the refresh that follows read the new rows.
                        trainItems = trainItemsTemp;

                        dataReady = true;
                        AppWidgetManager awm = AppWidgetManager.getInstance(context);
                        awm.notifyAppWidgetViewDataChanged(appWidgetId, R.id.w_train_list);
                        return;
                    } else if (firstResult.ERROR != null) {
                        errorMessage = localizedResources.getString(R.string.tv_disturbances);
                        throw new Exception(errorMessage);
                    } else {
                        errorMessage = localizedResources.getString(noDataId);
                        throw new Exception(errorMessage);
                    }
                } catch (final Exception e) {
                    // Every failure ends here, including the deliberate throws above that carry
                    // errorMessage; the exception itself is only handed to Common.ignoreException.
                    Common.ignoreException(e);

                    // An exception with no chosen message, such as a failed request, gets the
                    // no-network text only when no network is connected; otherwise errorMessage
                    // stays null.
                    if (errorMessage == null) {
                        if(!Common.isNetworkConnected(context)) {
                            errorMessage = localizedResources.getString(R.string.no_network);
                        }
                    }

                    // The host is notified only when there is a message and no rows. With rows
                    // from an earlier load, the old list stays on screen and the error is not
                    // shown.
                    if (errorMessage != null && (trainItems == null || trainItems.size() < 1)) {
                        dataReady = true;
                        AppWidgetManager awm = AppWidgetManager.getInstance(context);
                        awm.notifyAppWidgetViewDataChanged(appWidgetId, R.id.w_train_list);
                    }
                }
                finally {
                    // Clears loading so the next onDataSetChanged can start a new load.
                    loading = false;
                }
            }
        });

        // The thread is not joined, so loadTrains and onDataSetChanged return before any data
        // arrives.
        thread.start();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Item clicks for this widget are received and deliberately do nothing here.
        if (intent.getIntExtra("appWidgetId", 0) == appWidgetId && intent.getAction() != null && intent.getAction().equals("com.elvitra.tagtavlan.action.W_ITEM_CLICK"))
        {   }
        else if (intent.getAction() != null && intent.getAction().equals("com.elvitra.tagtavlan.action.W_REFRESH"))
        {
            // A refresh without an appWidgetId applies to every widget; one that names another
            // widget is ignored.
            if(intent.hasExtra("appWidgetId") && intent.getIntExtra("appWidgetId", 0) != appWidgetId)
                return; // Not this widget's business team!

            // An ordered refresh is forwarded to TrainListWidget as W_REFRESH_REC before the
            // checks below, so it is sent even when this widget does not reload.
            if(intent.hasExtra("ordered") && intent.getBooleanExtra("ordered", false))
            {
                Intent refreshIntent = new Intent(context, TrainListWidget.class);
                refreshIntent.setAction("com.elvitra.tagtavlan.action.W_REFRESH_REC");
                context.sendBroadcast(refreshIntent);
            }

            // A full refresh stops here after the forward, and this factory does not reload for
            // it.
            if(intent.hasExtra("full") && intent.getBooleanExtra("full", false))
            {
                return;
            }

            // With no network connected, no load starts and the current rows stay.
            if(!Common.isNetworkConnected(context))
                return;

            // An automatic refresh is skipped when Common.isWifiOnlyUpdate holds for the
            // preferences and Wi-Fi is not connected; refreshes without the "automatic" extra are
            // not held back by this test.
            if(intent.hasExtra("automatic") && intent.getBooleanExtra("automatic", false) && Common.isWifiOnlyUpdate(PreferenceManager.getDefaultSharedPreferences(context)) && !Common.isConnectedToWifi(context))
                return;

            // Starts a load through onDataSetChanged, under its lock and its dataReady check.
            onDataSetChanged();
        }
    }
}
