/*
 * Checks saved train alerts against live departure announcements and posts Android notifications
 * for cancellations, delays, their reversal and track changes. checkTrains reads each
 * NotificationSettings JSON from the "notifications" preferences and keeps those due today or
 * tomorrow. It builds an XML filter from them and fetches matching announcements through
 * DataFetcher, switching to one request per train when the combined request throws an IOException.
 * Each announcement is compared with markers keyed by ActivityId in the "notifications_shown"
 * preferences, so a state is announced once and a later change or reversal is announced again. The
 * work runs on a worker thread that a second thread interrupts after about sixteen seconds, and
 * the static date helpers share one lazily created ISO parser.
 */
package com.elvitra.tagtavlan;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Holds the receiver and the static check logic; onReceive only cancels the alarm, while
 * checkTrains is public and static, so it runs without an instance of the receiver.
 */
public class NotificationAlarmReceiver extends BroadcastReceiver {
    /**
     * Cancels the check alarm by rebuilding a PendingIntent equal to the one the alarm was set
     * with. AlarmManager.cancel matches by Intent.filterEquals (here component and action, extras
     * ignored) and by request code 0, so both must stay in step with whatever schedules the alarm.
     */
    public static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent newIntent = new Intent(context, NotificationAlarmReceiver.class);
        newIntent.setAction("ACTION_CHECK_TNOTIFICATIONS");

        // getBroadcast without FLAG_NO_CREATE returns the existing matching PendingIntent or makes
        // a new one; either way cancel removes any alarm registered with an equal one and does
        // nothing when none is set.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, newIntent, Common.getImmutableFlag());
        alarmManager.cancel(alarmIntent);
    }

    /**
     * Shared parser for timestamps in the form yyyy-MM-dd'T'HH:mm:ss, created by whichever helper
     * runs first; the pattern has no zone, so strings are read in the device's default time zone.
     */
    private static FastDateFormat isoFormat;

    /**
     * Returns the parsed Date, or null when the string does not match the pattern; checkTrains
     * uses the null to skip an announcement whose advertised time is unreadable.
     */
    static Date parseDate(Context context, String trainDate) {
        if (isoFormat == null)
            isoFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss");

        try {
            return isoFormat.parse(trainDate);
        } catch (ParseException e) {
            Common.ignoreException(e);
            return null;
        }
    }

    /**
     * Day-and-month formatter ("d MMM"); its locale is LocaleUtils.locale, or the device default,
     * at the moment of first use and stays fixed for the life of the process.
     */
    private static FastDateFormat dayMonthFormat;

    /**
     * Turns an announcement timestamp into a short day-and-month label for subjects of departures
     * more than six days ahead; returns "???" when the timestamp does not parse, so the subject
     * template still receives a value.
     */
    static String formatDayMonth(String itemTrainTime) {
        if (isoFormat == null)
            isoFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss");

        try {
            Date parsed = isoFormat.parse(itemTrainTime);
            if (dayMonthFormat == null)
                dayMonthFormat = FastDateFormat.getInstance("d MMM", LocaleUtils.locale != null ? LocaleUtils.locale : Locale.getDefault());
            return dayMonthFormat.format(parsed);
        } catch (ParseException e) {
            Common.ignoreException(e);
            return "???";
        }
    }

    /**
     * Returns estimated minus advertised time in whole minutes as a string, or "?" if either
     * timestamp fails to parse; the delay branch turns "?" into -1.
     */
    static String minutesBetween(String itemTrainTime, String itemTrainTimeRt) {
        if (isoFormat == null)
            isoFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss");

        try {
            Date parsedTime = isoFormat.parse(itemTrainTime);
            Date parsedTimeRt = isoFormat.parse(itemTrainTimeRt);
            // Each time is floored to whole minutes since the epoch before subtracting, so seconds
            // never add a minute: advertised 10:00:00 and estimated 10:07:59 give 7, and an
            // estimate earlier than the advertised time gives a negative number.
            return String.valueOf(parsedTimeRt.getTime() / DateUtils.MINUTE_IN_MILLIS - parsedTime.getTime() / DateUtils.MINUTE_IN_MILLIS);
        } catch (ParseException e) {
            Common.ignoreException(e);
            return "?";
        }
    }

    /**
     * Detail texts pass the flag false, while the short labels and the stored-time comparison call
     * the same formatter with true.
     */
    static String formatTime(Resources resources, String time) {
        return Common.formatDisplayTimeWithFlag(resources, time, false);
    }

    /**
     * Weekday-name formatter ("EEEE"); like dayMonthFormat, its locale is fixed at first use.
     */
    private static FastDateFormat weekdayFormat;
    /**
     * Gives the full weekday name in the chosen locale for subjects; it reflects only the parsed
     * date, so callers pair it with Common.isMoreThanSixDaysAhead and switch to a day-and-month
     * label for departures further ahead.
     */
    static String weekdayName(String itemTrainTime) {
        if (isoFormat == null)
            isoFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss");

        try {
            Date parsed = isoFormat.parse(itemTrainTime);

            // Returns null for a departure today or yesterday; callers then use the subject without a day.
            if (DateUtils.isToday(parsed.getTime()))
                return null;
            // Adding one day and landing on today means the departure was yesterday: a departure
            // at 23:50 yesterday plus a day falls at 23:50 today, so it also yields null.
            if (DateUtils.isToday(parsed.getTime() + DateUtils.DAY_IN_MILLIS))
                return null;

            if (weekdayFormat == null) {
                weekdayFormat = FastDateFormat.getInstance("EEEE", LocaleUtils.locale != null ? LocaleUtils.locale : Locale.getDefault());
            }
            return weekdayFormat.format(parsed);
        } catch (ParseException e) {
            Common.ignoreException(e);
            return "???";
        }
    }

    /**
     * Runs one check pass in the background and returns at once. receivedIntent must carry the
     * action ACTION_CHECK_TNOTIFICATIONS for anything to happen. Non-null filterTrainIdent and
     * filterStation limit the pass to subscriptions whose train and station match
     * case-insensitively, and filterQuick drops the deviation criteria from the combined query.
     */
    public static void checkTrains(Context context, Intent receivedIntent, String filterTrainIdent, String filterStation, boolean filterQuick) {
        final Resources localizedResources = context.getResources();

        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // The locale preference holds a language code or DEFAULT; any other value replaces the
            // locale of the context's resources before the worker starts, so strings later taken
            // from localizedResources use it. Any failure here is swallowed and the device locale
            // stays.
            String locale = sp.getString("locale", "DEFAULT");
            if (!locale.equals("DEFAULT")) {
                Configuration conf = localizedResources.getConfiguration();
                conf.locale = new Locale(locale.toLowerCase(Locale.US)); /* ISO 639-1 language code */
                localizedResources.updateConfiguration(conf, null);
            }
        } catch (Exception ex) {
            Common.ignoreException(ex);
        }

        // The outer thread only supervises: it starts the worker and then bounds how long the
        // worker may run, using the polling loop at its end.
        Thread outerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // All network, preference and notification work happens on this worker. It
                    // polls Thread.interrupted() between steps; because that call clears the flag,
                    // the first true result has to end the run, which each check does by
                    // returning.
                    final Thread innerThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Any other action, or no network connection, ends the pass before any
                            // preference is read.
                            if (receivedIntent.getAction().equalsIgnoreCase("ACTION_CHECK_TNOTIFICATIONS") && Common.isNetworkConnected(context)) {
                                Random random = new Random();

                                boolean changed = false;
                                // Captured once per pass: DAY_OF_WEEK drives matchesDay, and
                                // getTimeInMillis is the timestamp written into every marker of
                                // this pass. Locale.GERMANY does not change the DAY_OF_WEEK
                                // values; the time zone is the device default.
                                Calendar calendar = new GregorianCalendar(Locale.GERMANY);
                                int day = calendar.get(Calendar.DAY_OF_WEEK);

                                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                                // Markers here are keyed by ActivityId plus a suffix: _c holds the
                                // time of a cancellation notice, _d the last notified estimate (or
                                // --:--) then a newline and a time, _t the last notified track
                                // then a newline and a time. The notifications file maps
                                // trainIdent_station keys to NotificationSettings JSON.
                                SharedPreferences notificationsShown = context.getSharedPreferences("notifications_shown", Context.MODE_PRIVATE);
                                SharedPreferences sharedPreferencesNotifications = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
                                // All subscriptions; the per-train path further down walks this
                                // same map again.
                                Map<String, ?> prefs = sharedPreferencesNotifications.getAll();

                                // Build train filter string
                                String filter = "";
                                for (Map.Entry<String, ?> pref : prefs.entrySet()) {
                                    // Checked per subscription, so a pass that has run out of time
                                    // stops before parsing more entries.
                                    if (Thread.interrupted())
                                        return;

                                    NotificationSettings notificationSettings = null;
                                    try {
                                        // A new Moshi adapter is built for every entry; each
                                        // stored value is turned into text with toString and must
                                        // be NotificationSettings JSON.
                                        JsonAdapter<NotificationSettings> jsonAdapter = new Moshi.Builder().build().adapter(NotificationSettings.class);
                                        notificationSettings = jsonAdapter.fromJson(pref.getValue().toString());
                                    } catch (IOException e) {
                                        // A malformed entry ends the worker thread with this
                                        // unchecked exception, so no later subscription is checked
                                        // in this pass.
                                        throw new RuntimeException(e);
                                    }

                                    // Matches when a selected weekday is today or tomorrow
                                    boolean matchesDay = notificationSettings.state == 1 ||
                                            !((!notificationSettings.monday || day != Calendar.SUNDAY && day != Calendar.MONDAY) &&
                                                    (!notificationSettings.tuesday || day != Calendar.MONDAY && day != Calendar.TUESDAY) &&
                                                    (!notificationSettings.wednesday || day != Calendar.TUESDAY && day != Calendar.WEDNESDAY) &&
                                                    (!notificationSettings.thursday || day != Calendar.WEDNESDAY && day != Calendar.THURSDAY) &&
                                                    (!notificationSettings.friday || day != Calendar.THURSDAY && day != Calendar.FRIDAY) &&
                                                    (!notificationSettings.saturday || day != Calendar.FRIDAY && day != Calendar.SATURDAY) &&
                                                    (!notificationSettings.sunday || day != Calendar.SATURDAY && day != Calendar.SUNDAY)
                                            );
                                    // Skips a subscription unless it is enabled, due today or
                                    // tomorrow (or has state 1), has check, time, destination,
                                    // station and train set, and matches any given filter.
                                    // Example: with filterStation "A", a subscription at "a"
                                    // passes and one at "B" does not.
                                    if (notificationSettings.check == null || !notificationSettings.enabled || !matchesDay ||
                                            notificationSettings.time == null || notificationSettings.destination == null || notificationSettings.at == null || notificationSettings.train == null
                                            || (filterTrainIdent != null && !notificationSettings.train.equalsIgnoreCase(filterTrainIdent))
                                            || (filterStation != null && !notificationSettings.at.equalsIgnoreCase(filterStation))
                                    )
                                        continue;
                                    // Each remaining subscription adds one AND clause on station
                                    // and train, and the request wraps all clauses in an OR: train
                                    // 10 at A and train 20 at B give two clauses, and an
                                    // announcement matching either comes back. The values go into
                                    // the XML unchanged.
                                    filter += ("<AND><EQ name=\"LocationSignature\" value=\"" + notificationSettings.at + "\"/><EQ name=\"AdvertisedTrainIdent\" value=\"" + notificationSettings.train + "\"/>");
                                    // In quick mode the train is matched without any deviation criteria
                                    if (!filterQuick) {
                                        // Deviation criteria for this train: cancellations add a
                                        // Canceled test, delays add an estimated-time test with
                                        // the delay deviation value, and track changes add the two
                                        // track deviation values; delays and track changes
                                        // together share one IN list.
                                        filter += ("<OR>");
                                        if (notificationSettings.cancellations)
                                            filter += ("<EQ name=\"Canceled\" value=\"true\"/>");
                                        if (notificationSettings.delays && notificationSettings.trackChanges)
                                            filter += ("<EXISTS name=\"EstimatedTimeAtLocation\" value=\"true\"/><IN name=\"Deviation\" value=\"Invänta tid,Spårändrat,Plattformsbyte\"/>");
                                        else if (notificationSettings.delays)
                                            filter += ("<EXISTS name=\"EstimatedTimeAtLocation\" value=\"true\"/><IN name=\"Deviation\" value=\"Invänta tid\"/>");
                                        else if (notificationSettings.trackChanges)
                                            filter += ("<IN name=\"Deviation\" value=\"Spårändrat,Plattformsbyte\"/>");
                                        filter += ("</OR>");
                                    }
                                    filter += ("</AND>");

                                }

                                if (Thread.interrupted())
                                    return;

                                // Extra mode only adds TechnicalTrainIdent to the INCLUDE list,
                                // which then reaches the detail screen through the
                                // item_train_technical extra.
                                boolean extraMode = sp.getBoolean("extra_mode", false);

                                TVDTO.Main tv = null;
                                // An empty filter means no subscription qualified: no request is
                                // made, tv stays null and the pass ends after this block without
                                // notifying.
                                if (filter.length() > 0) {
                                    // Query API
                                    try {
                                        // Combined request: the subscriptions' OR, limited to
                                        // ActivityType Avgang and advertised entries after a
                                        // $dateadd lower bound, and to entries that either lack
                                        // TimeAtLocation or are canceled within a second $dateadd
                                        // bound. At most 250 rows return, ordered by advertised
                                        // time then activity type, with only the INCLUDE fields
                                        // filled.
                                        tv = DataFetcher.fetchTvWithFlags(context, "<REQUEST><LOGIN authenticationkey=\"YOUR_API_KEY\"/><QUERY objecttype=\"TrainAnnouncement\" schemaversion=\"1.4\" limit=\"250\" orderby=\"AdvertisedTimeAtLocation, ActivityType\"><FILTER><AND><OR>" +
                                                filter +
                                                "</OR><EQ name=\"ActivityType\" value=\"Avgang\"/><EQ name=\"Advertised\" value=\"true\"/>" +
                                                "<GT name=\"AdvertisedTimeAtLocation\" value=\"$dateadd(-0.05:00)\"/><OR><EXISTS name=\"TimeAtLocation\" value=\"false\"/><AND><EQ name=\"Canceled\" value=\"true\"/><GT name=\"AdvertisedTimeAtLocation\" value=\"$dateadd(-0.00:30)\"/></AND></OR></AND></FILTER>" +
                                                "<INCLUDE>ActivityId</INCLUDE>" +
                                                "<INCLUDE>AdvertisedTimeAtLocation</INCLUDE>" +
                                                "<INCLUDE>AdvertisedTrainIdent</INCLUDE>" +
                                                "<INCLUDE>Canceled</INCLUDE>" +
                                                "<INCLUDE>Deviation</INCLUDE>" +
                                                "<INCLUDE>EstimatedTimeAtLocation</INCLUDE>" +
                                                "<INCLUDE>EstimatedTimeIsPreliminary</INCLUDE>" +
                                                "<INCLUDE>LocationSignature</INCLUDE>" +
                                                "<INCLUDE>ProductInformation</INCLUDE>" +
                                                "<INCLUDE>ScheduledDepartureDateTime</INCLUDE>" +
                                                (extraMode ?
                                                        "<INCLUDE>TechnicalTrainIdent</INCLUDE>"
                                                        : "") +
                                                "<INCLUDE>ToLocation</INCLUDE>" +
                                                "<INCLUDE>TrackAtLocation</INCLUDE></QUERY></REQUEST>", false, true);
                                    } catch (IOException e) {
                                        // An IOException from the combined request switches to one
                                        // request per subscription; tv then becomes the first
                                        // successful per-train response and serves as the
                                        // container for every announcement gathered.
                                        Common.ignoreException(e);

                                        // Query each train separately instead
                                        ArrayList<TVDTO.TrainAnnouncement> items = new ArrayList<>();

                                        // Record whether any subscription processed so far asked
                                        // for cancellations, delays or track changes; together
                                        // they gate the generic failure notice below.
                                        boolean includeCancellations = false;
                                        boolean includeDelays = false;
                                        boolean includeTrackChanges = false;

                                        // Create a single query for each train
                                        for (Map.Entry<String, ?> pref : prefs.entrySet()) {
                                            if (Thread.interrupted())
                                                return;

                                            NotificationSettings notificationSettings = null;
                                            try {
                                                JsonAdapter<NotificationSettings> jsonAdapter = new Moshi.Builder().build().adapter(NotificationSettings.class);
                                                notificationSettings = jsonAdapter.fromJson(pref.getValue().toString());
                                            } catch (IOException ex) {
                                                throw new RuntimeException(ex);
                                            }

                                            // Matches when a selected weekday is today or tomorrow
                                            boolean matchesDay = notificationSettings.state == 1 ||
                                                    !((!notificationSettings.monday || day != Calendar.SUNDAY && day != Calendar.MONDAY) &&
                                                            (!notificationSettings.tuesday || day != Calendar.MONDAY && day != Calendar.TUESDAY) &&
                                                            (!notificationSettings.wednesday || day != Calendar.TUESDAY && day != Calendar.WEDNESDAY) &&
                                                            (!notificationSettings.thursday || day != Calendar.WEDNESDAY && day != Calendar.THURSDAY) &&
                                                            (!notificationSettings.friday || day != Calendar.THURSDAY && day != Calendar.FRIDAY) &&
                                                            (!notificationSettings.saturday || day != Calendar.FRIDAY && day != Calendar.SATURDAY) &&
                                                            (!notificationSettings.sunday || day != Calendar.SATURDAY && day != Calendar.SUNDAY)
                                                    );
                                            if (notificationSettings.check == null || !notificationSettings.enabled || !matchesDay ||
                                                    notificationSettings.time == null || notificationSettings.destination == null || notificationSettings.at == null || notificationSettings.train == null
                                                    || (filterTrainIdent != null && !notificationSettings.train.equalsIgnoreCase(filterTrainIdent))
                                                    || (filterStation != null && !notificationSettings.at.equalsIgnoreCase(filterStation))
                                            )
                                                continue;

                                            // The |= makes each flag sticky for the rest of the
                                            // loop: with a cancellations-only subscription
                                            // followed by one with delays and track changes, all
                                            // three flags are true from the second one on.
                                            includeCancellations |= notificationSettings.cancellations;
                                            includeDelays |= notificationSettings.delays;
                                            includeTrackChanges |= notificationSettings.trackChanges;

                                            // The per-train clause always carries the deviation
                                            // OR, whatever filterQuick is, unlike the combined
                                            // filter.
                                            String trainFilter = ("<AND><EQ name=\"LocationSignature\" value=\"" + notificationSettings.at + "\"/><EQ name=\"AdvertisedTrainIdent\" value=\"" + notificationSettings.train + "\"/><OR>");
                                            if (notificationSettings.cancellations)
                                                trainFilter += ("<EQ name=\"Canceled\" value=\"true\"/>");
                                            if (notificationSettings.delays && notificationSettings.trackChanges)
                                                trainFilter += ("<EXISTS name=\"EstimatedTimeAtLocation\" value=\"true\"/><IN name=\"Deviation\" value=\"Invänta tid,Spårändrat,Plattformsbyte\"/>");
                                            else if (notificationSettings.delays)
                                                trainFilter += ("<EXISTS name=\"EstimatedTimeAtLocation\" value=\"true\"/><IN name=\"Deviation\" value=\"Invänta tid\"/>");
                                            else if (notificationSettings.trackChanges)
                                                trainFilter += ("<IN name=\"Deviation\" value=\"Spårändrat,Plattformsbyte\"/>");
                                            trainFilter += ("</OR></AND>");

                                            // Query API for this train
                                            try {
                                                // Per-train request: unlike the combined one it has
                                                // no Advertised test and accepts only entries
                                                // without TimeAtLocation, so a canceled departure
                                                // that already has a TimeAtLocation is not returned
                                                // here.
                                                TVDTO.Main trainTv = DataFetcher.fetchTvWithFlags(context, "<REQUEST><LOGIN authenticationkey=\"YOUR_API_KEY\"/><QUERY objecttype=\"TrainAnnouncement\" schemaversion=\"1.4\" limit=\"250\" orderby=\"AdvertisedTimeAtLocation, ActivityType\"><FILTER><AND><OR>" +
                                                        trainFilter +
                                                        "</OR><EQ name=\"ActivityType\" value=\"Avgang\"/>" +
                                                        "<GT name=\"AdvertisedTimeAtLocation\" value=\"$dateadd(-0.05:00)\"/><EXISTS name=\"TimeAtLocation\" value=\"false\"/></AND></FILTER>" +
                                                        "<INCLUDE>ActivityId</INCLUDE>" +
                                                        "<INCLUDE>AdvertisedTimeAtLocation</INCLUDE>" +
                                                        "<INCLUDE>AdvertisedTrainIdent</INCLUDE>" +
                                                        "<INCLUDE>Canceled</INCLUDE>" +
                                                        "<INCLUDE>Deviation</INCLUDE>" +
                                                        "<INCLUDE>EstimatedTimeAtLocation</INCLUDE>" +
                                                        "<INCLUDE>EstimatedTimeIsPreliminary</INCLUDE>" +
                                                        "<INCLUDE>LocationSignature</INCLUDE>" +
                                                        "<INCLUDE>ProductInformation</INCLUDE>" +
                                                        "<INCLUDE>ScheduledDepartureDateTime</INCLUDE>" +
                                                        (extraMode ?
                                                                "<INCLUDE>TechnicalTrainIdent</INCLUDE>"
                                                                : "") +
                                                        "<INCLUDE>ToLocation</INCLUDE>" +
                                                        "<INCLUDE>TrackAtLocation</INCLUDE></QUERY></REQUEST>", false, true);

                                                // The first successful response is kept as tv; its
                                                // announcement array is overwritten with the
                                                // gathered list after each train.
                                                if (tv == null)
                                                    tv = trainTv;

                                                // A response without RESPONSE or RESULT throws here
                                                // and is handled by the catch below in the same way
                                                // as a failed request.
                                                TVDTO.TrainAnnouncement[] trainAnnouncements = trainTv.RESPONSE.RESULT[0].TrainAnnouncement;
                                                if (trainAnnouncements != null && trainAnnouncements.length > 0) {
                                                    // We got items
                                                    items.addAll(Arrays.asList(trainAnnouncements));
                                                }
                                            } catch (Exception ex) {
                                                // Offline, the loop moves on to the next train;
                                                // online, the worker returns after optionally
                                                // posting the generic notice, so later trains are
                                                // not queried and nothing gathered is processed.
                                                Common.ignoreException(ex);
                                                if (Common.isNetworkConnected(context)) {
                                                    // The generic notice appears only in a single-train
                                                    // pass (both filters given) whose subscriptions so
                                                    // far, taken together, asked for all three kinds of
                                                    // events.
                                                    if (filterTrainIdent != null && filterStation != null)
                                                        if (includeCancellations && includeDelays && includeTrackChanges) {
                                                            // Launch activity from the notification
                                                            int requestCode = random.nextInt();
                                                            // The ID depends only on train and station, so a
                                                            // repeated failure for the same pair replaces its
                                                            // earlier notice instead of adding another.
                                                            int notificationID = ("0" + filterTrainIdent + filterStation).hashCode();
                                                            Intent intent = new Intent(context, TrainDetailActivity.class);
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                            intent.putExtra("item_train", filterTrainIdent);
                                                            intent.putExtra("item_train_technical", (String)null);
                                                            intent.putExtra("item_train_name", (String)null);
                                                            // With no announcement at hand, the detail screen
                                                            // gets $now as the time and null for the technical
                                                            // ident, train name and scheduled time.
                                                            intent.putExtra("item_train_time", "$now");
                                                            intent.putExtra("item_train_time_sched", (String)null);
                                                            intent.putExtra("item_station", filterStation);
                                                            intent.putExtra("twopane", false);
                                                            intent.putExtra("long_station_names", sp.getBoolean("always_use_long_station_names", false));
                                                            intent.putExtra("is_departures", true);
                                                            intent.putExtra("is_past", false);
                                                            intent.putExtra("extra_mode", false);
                                                            intent.putExtra("advertised", true);
                                                            intent.putExtra("force_station", false);
                                                            // A random request code gives each PendingIntent its
                                                            // own identity; with a shared code and equal
                                                            // intents, getActivity would hand back the existing
                                                            // PendingIntent carrying its older extras.
                                                            final PendingIntent pIntent = PendingIntent.getActivity(context, requestCode, intent, Common.getImmutableFlag());

                                                            final String CHANNEL_ID = "train_event_misc";
                                                            // createNotificationChannel registers the channel
                                                            // under this ID plus "2", which is why the builder
                                                            // below appends the same suffix.
                                                            createNotificationChannel(context, CHANNEL_ID, localizedResources.getString(R.string.channel_name_train_event_misc));

                                                            // Build the notification
                                                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID + "2")
                                                                    .setSmallIcon(R.drawable.notification_icon)
                                                                    .setContentTitle(localizedResources.getString(R.string.train_event_misc))
                                                                    .setContentText(localizedResources.getString(R.string.train_event_misc_short))
                                                                    .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                                                                    .setLights(ContextCompat.getColor(context, R.color.colorAccent), 1000, 2000)
                                                                    .setContentIntent(pIntent)
                                                                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                                                    .setStyle(new NotificationCompat.BigTextStyle()
                                                                            .bigText(String.format(localizedResources.getString(R.string.train_event_misc_details), filterTrainIdent)))
                                                                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                                                                    .setAutoCancel(true);

                                                            // Alert
                                                            NotificationManager mNotificationManager =
                                                                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                                            // notificationID allows you to update the notification later on
                                                            mNotificationManager.notify(notificationID, builder.build());
                                                        }
                                                    // Ends the whole worker, not only this iteration.
                                                    return;
                                                }
                                            }

                                            // Collect the results of all per-train queries
                                            if (tv != null) {
                                                // Rebuilds the container's array from every item
                                                // gathered so far, so after the last train tv holds
                                                // all of them; on the first train the list already
                                                // includes trainTv's own announcements.
                                                tv.RESPONSE.RESULT[0].TrainAnnouncement = items.toArray(new TVDTO.TrainAnnouncement[items.size()]);
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Catches failures of the combined request other than
                                        // IOException. Online, the worker ends with an unchecked
                                        // exception; offline, tv is cleared and the announcement
                                        // loop is skipped. Exceptions raised inside the
                                        // IOException path above are not caught here.
                                        Common.ignoreException(e);
                                        if (Common.isNetworkConnected(context))
                                            throw new RuntimeException(e);
                                        tv = null;
                                    }

                                    // Station names are loaded only the first time they are needed
                                    StationManager stationFinder = new StationManager();

                                    // Find out what is not OK
                                    if (tv != null && tv.RESPONSE != null && tv.RESPONSE.RESULT != null && tv.RESPONSE.RESULT.length > 0 && tv.RESPONSE.RESULT[0].TrainAnnouncement != null && tv.RESPONSE.RESULT[0].TrainAnnouncement.length > 0) {
                                        // One editor for subscription changes and one for markers
                                        // serve the whole loop.
                                        SharedPreferences.Editor editPrefs = sharedPreferencesNotifications.edit();
                                        SharedPreferences.Editor editCheckedPrefs = notificationsShown.edit();

                                        // Markers are written through editors and reach
                                        // notificationsShown only on apply at the end of each
                                        // iteration. Checks within one iteration therefore see the
                                        // state from before it.
                                        for (int i = 0; i < tv.RESPONSE.RESULT[0].TrainAnnouncement.length; i++) {
                                            if (Thread.interrupted())
                                                return;

                                            // From the combined request, items arrive ordered by
                                            // advertised time; from the per-train path they are
                                            // grouped train by train in map order.
                                            TVDTO.TrainAnnouncement item = tv.RESPONSE.RESULT[0].TrainAnnouncement[i];

                                            // Skip if data is corrupted
                                            Date advertisedTime = parseDate(context, item.AdvertisedTimeAtLocation);
                                            // Past this point the string is known to parse with
                                            // the same pattern, so weekdayName and formatDayMonth
                                            // below never fall back to "???" for it.
                                            if (advertisedTime == null)
                                                continue;

                                            // Construct the base ID
                                            String baseID = item.AdvertisedTrainIdent + "_" + item.LocationSignature;

                                            // Load the notification settings
                                            NotificationSettings notificationSettings = null;
                                            try {
                                                JsonAdapter<NotificationSettings> jsonAdapter = new Moshi.Builder().build().adapter(NotificationSettings.class);
                                                // Looked up by the announcement's own train and
                                                // station. A missing key parses "{}", which leaves
                                                // NotificationSettings with only its default field
                                                // values for the tests below.
                                                notificationSettings = jsonAdapter.fromJson(sharedPreferencesNotifications.getString(baseID, "{}"));
                                            } catch (IOException ex) {
                                                throw new RuntimeException(ex);
                                            }

                                            // Drop settings that belong to another departure
                                            if (notificationSettings.state == 1 && notificationSettings.activityId != null && !notificationSettings.activityId.equalsIgnoreCase(item.ActivityId)) {
                                                // Remove the preference
                                                editPrefs.remove(baseID);
                                                // Topic names use baseID with Swedish letters
                                                // replaced, keeping to the characters Firebase topic
                                                // names accept; the unsubscription is asynchronous
                                                // and its result is not awaited.
                                                FirebaseMessaging.getInstance().unsubscribeFromTopic(Common.replaceSwedishLetters(baseID));
                                                changed = true;
                                                // The dropped settings get no further checks.
                                                // The continue skips the apply() at the end of
                                                // this iteration, so the removal is stored here.
                                                editPrefs.apply();
                                                continue;
                                            }

                                            // Weekday of the advertised time in the device time
                                            // zone, tested against the ticked days below.
                                            GregorianCalendar advertisedTimeCal = new GregorianCalendar(Locale.GERMANY);
                                            advertisedTimeCal.setTime(advertisedTime);
                                            int advertisedDay = advertisedTimeCal.get(Calendar.DAY_OF_WEEK);
                                            // Stricter than matchesDay: the departure's own
                                            // weekday must be one of the selected days. A train
                                            // queried because of a Monday setting is skipped if it
                                            // actually leaves on Sunday. A one-time setting
                                            // (state 1) has no day ticked and always passes.
                                            boolean trainMatchesDay = notificationSettings.state == 1 || (notificationSettings.monday && advertisedDay == Calendar.MONDAY) ||
                                                    (notificationSettings.tuesday && advertisedDay == Calendar.TUESDAY) ||
                                                    (notificationSettings.wednesday && advertisedDay == Calendar.WEDNESDAY) ||
                                                    (notificationSettings.thursday && advertisedDay == Calendar.THURSDAY) ||
                                                    (notificationSettings.friday && advertisedDay == Calendar.FRIDAY) ||
                                                    (notificationSettings.saturday && advertisedDay == Calendar.SATURDAY) ||
                                                    (notificationSettings.sunday && advertisedDay == Calendar.SUNDAY);
                                            if (!trainMatchesDay)
                                                continue;

                                            // Display name: the ProductInformation parts joined
                                            // with spaces plus the train ident through
                                            // train_with_name, or the ident alone through
                                            // train_without_name.
                                            final String trainName = item.ProductInformation != null ? String.format(localizedResources.getString(R.string.train_with_name), TextUtils.join(" ", item.ProductInformation), item.AdvertisedTrainIdent) : String.format(localizedResources.getString(R.string.train_without_name), item.AdvertisedTrainIdent);

                                            // Amend settings to have latest destination and departure time
                                            boolean updatesQueued = false;

                                            // Both sides go through the display formatter with the
                                            // true flag, so a change counts only when it alters
                                            // the formatted text; the stored time is then replaced
                                            // by the announcement's full timestamp.
                                            if (!Common.formatDisplayTimeWithFlag(context.getResources(), tv.RESPONSE.RESULT[0].TrainAnnouncement[i].AdvertisedTimeAtLocation, true).equals(Common.formatDisplayTimeWithFlag(context.getResources(), notificationSettings.time, true))) {
                                                // Departure time has changed
                                                notificationSettings.time = tv.RESPONSE.RESULT[0].TrainAnnouncement[i].AdvertisedTimeAtLocation;
                                                changed = true;
                                                updatesQueued = true;
                                            }
                                            // Only the first ToLocation is compared, ignoring
                                            // case; an announcement without one keeps the stored
                                            // destination.
                                            if (tv.RESPONSE.RESULT[0].TrainAnnouncement[i].ToLocation != null && tv.RESPONSE.RESULT[0].TrainAnnouncement[i].ToLocation.length > 0 && !tv.RESPONSE.RESULT[0].TrainAnnouncement[i].ToLocation[0].LocationName.equalsIgnoreCase(notificationSettings.destination)) {
                                                // Destination has changed
                                                notificationSettings.destination = tv.RESPONSE.RESULT[0].TrainAnnouncement[i].ToLocation[0].LocationName;
                                                changed = true;
                                                updatesQueued = true;
                                            }

                                            // Stays empty unless this iteration updated the
                                            // subscription; otherwise it is a space and the
                                            // notifications_changed text, appended to whichever
                                            // details text is built below.
                                            String updateString = "";
                                            if (updatesQueued) {
                                                // Queue the item back
                                                JsonAdapter<NotificationSettings> jsonAdapter = new Moshi.Builder().build().adapter(NotificationSettings.class);
                                                // Only queued; it reaches storage at the end of the
                                                // iteration, and only while changed is true.
                                                editPrefs.putString(baseID, jsonAdapter.toJson(notificationSettings));

                                                updateString = " " + localizedResources.getString(R.string.notifications_changed);
                                            }

                                            // Create the intent to display the details activity
                                            Intent intent = new Intent(context, TrainDetailActivity.class);
                                            // This intent is shared by the event branches and the
                                            // track branch; each branch adds item_station_name
                                            // before building its PendingIntent, and the detail
                                            // screen opens in a new task with activities above an
                                            // existing copy cleared.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.putExtra("item_train", item.AdvertisedTrainIdent);
                                            intent.putExtra("item_train_technical", item.TechnicalTrainIdent);
                                            intent.putExtra("item_train_name", trainName);
                                            intent.putExtra("item_train_time", item.AdvertisedTimeAtLocation);
                                            intent.putExtra("item_train_time_sched", item.ScheduledDepartureDateTime);
                                            intent.putExtra("item_station", item.LocationSignature);
                                            intent.putExtra("twopane", false);
                                            intent.putExtra("long_station_names", sp.getBoolean("always_use_long_station_names", false));
                                            intent.putExtra("is_departures", true);
                                            intent.putExtra("is_past", false);
                                            intent.putExtra("extra_mode", false);
                                            intent.putExtra("advertised", true);
                                            intent.putExtra("force_station", false);

                                            // Cancellation notice, shown once per ActivityId: the
                                            // _c marker written afterwards blocks it until the
                                            // restore branch or a later delay notice removes the
                                            // marker. Writing _c also removes _d, so a delay
                                            // reported after the cancellation finds no old
                                            // estimate and notifies again.
                                            if (notificationSettings.cancellations && item.Canceled && !notificationsShown.contains(item.ActivityId + "_c")) {
                                                // Load station names if required, which takes time
                                                stationFinder.ensureLoaded(context);

                                                if (Thread.interrupted())
                                                    return;

                                                // The short name is taken first and replaced by the
                                                // long one when always_use_long_station_names is
                                                // set.
                                                String stationName = stationFinder.getName(context, item.LocationSignature, false);
                                                if (sp.getBoolean("always_use_long_station_names", false))
                                                    stationName = stationFinder.getName(context, item.LocationSignature, true);

                                                final String destinationShortName;
                                                final String destinationName;

                                                // destinationShortName is always the short form.
                                                // destinationName follows the long-name
                                                // preference. Both are "?" when there is no
                                                // destination.
                                                if (item.ToLocation != null && item.ToLocation.length > 0) {
                                                    // Short destination name, and the destination name as configured
                                                    destinationShortName = stationFinder.getName(context, item.ToLocation[0].LocationName, false);
                                                    destinationName = stationFinder.getName(context, item.ToLocation[0].LocationName, sp.getBoolean("always_use_long_station_names", false));
                                                } else {
                                                    destinationShortName = destinationName = "?";
                                                }

                                                int requestCode = random.nextInt();
                                                // Cancellation, delay and restore notices for one
                                                // departure share the ActivityId+CD ID, so each new
                                                // state replaces the previous notice in the shade;
                                                // track notices use a separate ID.
                                                int notificationID = (item.ActivityId + "CD").hashCode();

                                                intent.putExtra("item_station_name", stationName);

                                                // Launch activity from the notification
                                                final PendingIntent pIntent = PendingIntent.getActivity(context, requestCode, intent, Common.getImmutableFlag());

                                                final String CHANNEL_ID = "train_canceled_delayed";
                                                createNotificationChannel(context, CHANNEL_ID, localizedResources.getString(R.string.channel_name_train_canceled_delayed));

                                                // Extract weekday name and check if it is 'soon'
                                                String weekday = weekdayName(item.AdvertisedTimeAtLocation);

                                                // Build the notification
                                                String subject;
                                                // Subject choice: no weekday (today or yesterday)
                                                // gives the plain text, a departure up to six days
                                                // ahead gets the weekday name, and anything later
                                                // gets the day and month.
                                                if (weekday == null) {
                                                    subject = localizedResources.getString(R.string.canceled_departure);
                                                } else if (!Common.isMoreThanSixDaysAhead(item.AdvertisedTimeAtLocation)) {
                                                    subject = String.format(localizedResources.getString(R.string.canceled_departure_on_day), weekday);
                                                } else {
                                                    subject = String.format(localizedResources.getString(R.string.canceled_departure_on_date), formatDayMonth(item.AdvertisedTimeAtLocation));
                                                }

                                                // Placeholders of canceled_departure_details in
                                                // order: train name, destination, advertised time,
                                                // station.
                                                StringBuilder details = new StringBuilder(String.format(
                                                        localizedResources.getString(R.string.canceled_departure_details), trainName,
                                                        destinationName,
                                                        formatTime(localizedResources, item.AdvertisedTimeAtLocation),
                                                        stationName
                                                ));

                                                try {
                                                    if (item.Deviation != null) {
                                                        for (String deviation : item.Deviation) {
                                                            if (deviation != null) {
                                                                deviation = deviation.toLowerCase();
                                                                // Deviation texts are lowercased and matched by
                                                                // prefix; each bus or taxi replacement entry appends
                                                                // its own note, so two such entries add two notes.
                                                                // Any error while reading deviations leaves the base
                                                                // details as they are.
                                                                if (deviation.startsWith("buss ersätter")) {
                                                                    details.append(" ").append(localizedResources.getString(R.string.replacement_bus));
                                                                } else if (deviation.startsWith("taxi ersätter")) {
                                                                    details.append(" ").append(localizedResources.getString(R.string.replacement_taxi));
                                                                }
                                                            }
                                                        }
                                                    }
                                                } catch (Exception detailsEx) {
                                                    Common.ignoreException(detailsEx);
                                                }

                                                details.append(updateString);

                                                // On API 26 and later the channel's
                                                // IMPORTANCE_DEFAULT and light settings decide how
                                                // this alerts; setPriority and setLights apply on
                                                // older versions.
                                                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID + "2")
                                                        .setSmallIcon(R.drawable.notification_icon)
                                                        .setContentTitle(subject)
                                                        .setContentText(String.format(localizedResources.getString(R.string.canceled_departure_short), destinationShortName))
                                                        .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                                                        .setLights(ContextCompat.getColor(context, R.color.colorAccent), 1000, 2000)
                                                        .setContentIntent(pIntent)
                                                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                                        .setStyle(new NotificationCompat.BigTextStyle()
                                                                .bigText(details.toString()))
                                                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                                                        .setAutoCancel(true);

                                                // Alert
                                                NotificationManager mNotificationManager =
                                                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                                // notificationID allows you to update the notification later on
                                                mNotificationManager.notify(notificationID, builder.build());

                                                // Mark as notified
                                                editCheckedPrefs.putLong(item.ActivityId + "_c", calendar.getTimeInMillis());

                                                // Remove pending delay
                                                editCheckedPrefs.remove(item.ActivityId + "_d");
                                            } else if (notificationSettings.delays && (!item.hasNoEstimatedTime() && item.EstimatedTimeAtLocation != null && !(notificationsShown.contains(item.ActivityId + "_d") && notificationsShown.getString(item.ActivityId + "_d", "").split("\n")[0].equals(item.EstimatedTimeAtLocation)) || (item.hasNoEstimatedTime() && !(notificationsShown.contains(item.ActivityId + "_d") && notificationsShown.getString(item.ActivityId + "_d", "").split("\n")[0].equals("--:--"))))) {
                                                // Either not notified before, or the estimated time changed

                                                // Load station names if required, which takes time
                                                stationFinder.ensureLoaded(context);

                                                if (Thread.interrupted())
                                                    return;

                                                // Delay branch: reached when delays are wanted and
                                                // either an estimate exists that differs from the
                                                // first line of the _d marker, or there is no
                                                // estimated time and the marker does not already
                                                // read --:--. Example: _d holds estimate E, a
                                                // newline and a time; E again is silent, while a new
                                                // estimate F notifies and rewrites _d with F.
                                                String stationName = stationFinder.getName(context, item.LocationSignature, false);
                                                if (sp.getBoolean("always_use_long_station_names", false))
                                                    stationName = stationFinder.getName(context, item.LocationSignature, true);

                                                final String destinationShortName;
                                                final String destinationName;

                                                if (item.ToLocation != null && item.ToLocation.length > 0) {
                                                    // Short destination name, and the destination name as configured
                                                    destinationShortName = stationFinder.getName(context, item.ToLocation[0].LocationName, false);
                                                    destinationName = stationFinder.getName(context, item.ToLocation[0].LocationName, sp.getBoolean("always_use_long_station_names", false));
                                                } else {
                                                    destinationShortName = destinationName = "?";
                                                }

                                                int requestCode = random.nextInt();
                                                int notificationID = (item.ActivityId + "CD").hashCode();

                                                // FLAG_CANCEL_CURRENT is added here and for track
                                                // notices: an existing PendingIntent equal to this
                                                // one is cancelled before a new one carrying the
                                                // current extras is made.
                                                intent.putExtra("item_station_name", stationName);

                                                // Launch activity from the notification
                                                final PendingIntent pIntent = PendingIntent.getActivity(context, requestCode, intent, Common.getImmutableFlag() | PendingIntent.FLAG_CANCEL_CURRENT);

                                                final String CHANNEL_ID = "train_canceled_delayed";
                                                createNotificationChannel(context, CHANNEL_ID, localizedResources.getString(R.string.channel_name_train_canceled_delayed));

                                                // Extract weekday name and check if it is 'soon'
                                                String weekday = weekdayName(item.AdvertisedTimeAtLocation);

                                                // Either not done before or delay changed
                                                String subject;
                                                if (weekday == null) {
                                                    // The preliminary wording applies only when an
                                                    // estimate exists and EstimatedTimeIsPreliminary is
                                                    // set; no estimate always uses the definite wording.
                                                    subject = localizedResources.getString(item.hasNoEstimatedTime() || !item.EstimatedTimeIsPreliminary ? R.string.delayed_departure : R.string.delayed_departure_preliminary);
                                                } else if (!Common.isMoreThanSixDaysAhead(item.AdvertisedTimeAtLocation)) {
                                                    subject = String.format(localizedResources.getString(item.hasNoEstimatedTime() || !item.EstimatedTimeIsPreliminary ? R.string.delayed_departure_on_day : R.string.delayed_departure_preliminary_on_day), weekday);
                                                } else {
                                                    subject = String.format(localizedResources.getString(item.hasNoEstimatedTime() || !item.EstimatedTimeIsPreliminary ? R.string.delayed_departure_on_date : R.string.delayed_departure_preliminary_on_date), formatDayMonth(item.AdvertisedTimeAtLocation));
                                                }

                                                String smallLabel;
                                                String label;

                                                // Without an estimate the texts name no time: the
                                                // short label takes the short destination, the
                                                // details take train name, destination and station.
                                                if (item.hasNoEstimatedTime()) {
                                                    smallLabel = String.format(localizedResources.getString(R.string.delayed_departure_unk_short), destinationShortName);
                                                    label = String.format(localizedResources.getString(R.string.delayed_departure_unk_details) + updateString, trainName, destinationName, stationName);
                                                } else {
                                                    String minutesBetween = minutesBetween(item.AdvertisedTimeAtLocation, item.EstimatedTimeAtLocation);
                                                    // -1 marks an unparseable difference and only feeds
                                                    // the unit choice below: exactly 1 selects minute,
                                                    // anything else (0, 5, -1) selects minutes.
                                                    int minutesDelta = (minutesBetween == null || minutesBetween.equals("?")) ? -1 : Integer.parseInt(minutesBetween);

                                                    smallLabel = String.format(localizedResources.getString(R.string.delayed_departure_short), destinationShortName, Common.formatDisplayTimeWithFlag(localizedResources, item.EstimatedTimeAtLocation, true));
                                                    // Placeholders in order: train name, destination,
                                                    // minutes, unit word, estimated time, an optional
                                                    // preliminary note in parentheses, station;
                                                    // updateString is joined to the template before
                                                    // formatting, so it ends the text.
                                                    label = String.format(localizedResources.getString(R.string.delayed_departure_details) + updateString, trainName, destinationName, minutesBetween, localizedResources.getString(minutesDelta != 1 ? R.string.minutes : R.string.minute), formatTime(localizedResources, item.EstimatedTimeAtLocation), (item.EstimatedTimeIsPreliminary ? " (" + localizedResources.getString(R.string.preliminary_time) + ")" : ""), stationName);
                                                }

                                                // Built with the same suffixed channel ID as the
                                                // cancellation notice, so both kinds of event land
                                                // in train_canceled_delayed2.
                                                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID + "2")
                                                        .setSmallIcon(R.drawable.notification_icon)
                                                        .setContentTitle(subject)
                                                        .setContentText(smallLabel)
                                                        .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                                                        .setLights(ContextCompat.getColor(context, R.color.colorAccent), 1000, 2000)
                                                        .setContentIntent(pIntent)
                                                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                                        .setStyle(new NotificationCompat.BigTextStyle()
                                                                .bigText(label))
                                                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                                                        .setAutoCancel(true);

                                                // Alert
                                                NotificationManager mNotificationManager =
                                                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                                // notificationID allows you to update the notification later on
                                                mNotificationManager.notify(notificationID, builder.build());

                                                // Mark as notified
                                                editCheckedPrefs.putString(item.ActivityId + "_d", (item.hasNoEstimatedTime() ? "--:--" : item.EstimatedTimeAtLocation) + "\n" + calendar.getTimeInMillis());

                                                // Remove pending cancellation if it was set
                                                editCheckedPrefs.remove(item.ActivityId + "_c");
                                            } else if ((notificationSettings.cancellations && !item.Canceled && notificationsShown.contains(item.ActivityId + "_c")) || (notificationSettings.delays && item.EstimatedTimeAtLocation == null && !item.hasNoEstimatedTime() && notificationsShown.contains(item.ActivityId + "_d"))) {
                                                // We previously notified about a cancellation or a delay, but the departure no longer shows it

                                                // Load station names if required, which takes time
                                                stationFinder.ensureLoaded(context);

                                                if (Thread.interrupted())
                                                    return;

                                                // Restore branch: reached when a _c marker exists
                                                // but the train is no longer canceled, or a _d
                                                // marker exists and the estimate has vanished while
                                                // hasNoEstimatedTime is false. It runs only when
                                                // neither branch above fired, so a new delay on a
                                                // formerly canceled train is reported as a delay,
                                                // not as a restore.
                                                String stationName = stationFinder.getName(context, item.LocationSignature, false);
                                                if (sp.getBoolean("always_use_long_station_names", false))
                                                    stationName = stationFinder.getName(context, item.LocationSignature, true);

                                                final String destinationShortName;
                                                final String destinationName;

                                                if (item.ToLocation != null && item.ToLocation.length > 0) {
                                                    // Short destination name, and the destination name as configured
                                                    destinationShortName = stationFinder.getName(context, item.ToLocation[0].LocationName, false);
                                                    destinationName = stationFinder.getName(context, item.ToLocation[0].LocationName, sp.getBoolean("always_use_long_station_names", false));
                                                } else {
                                                    destinationShortName = destinationName = "?";
                                                }

                                                int requestCode = random.nextInt();
                                                int notificationID = (item.ActivityId + "CD").hashCode();

                                                intent.putExtra("item_station_name", stationName);

                                                // Launch activity from the notification
                                                final PendingIntent pIntent = PendingIntent.getActivity(context, requestCode, intent, Common.getImmutableFlag());

                                                final String CHANNEL_ID = "train_canceled_delayed";
                                                createNotificationChannel(context, CHANNEL_ID, localizedResources.getString(R.string.channel_name_train_canceled_delayed));

                                                // True selects the cancellation-restored texts.
                                                // Example: not canceled, _c set and no _d gives
                                                // true; with _d still set, no estimate and
                                                // hasNoEstimatedTime false, the last term fails and
                                                // the delay-restored texts are used.
                                                final boolean uncancelled = !item.Canceled && notificationsShown.contains(item.ActivityId + "_c") && (item.EstimatedTimeAtLocation != null || item.hasNoEstimatedTime() || !notificationsShown.contains(item.ActivityId + "_d"));

                                                // Each text resource comes in a
                                                // cancellation-restored and a delay-restored
                                                // variant, chosen together so subject and details
                                                // always agree.
                                                final int subjectID = uncancelled ? R.string.uncanceled_departure : R.string.undelayed_departure;
                                                final int subjectOnDayID = uncancelled ? R.string.uncanceled_departure_on_day : R.string.undelayed_departure_on_day;
                                                final int subjectOnDateID = uncancelled ? R.string.uncanceled_departure_on_date : R.string.undelayed_departure_on_date;
                                                final int detailsID = uncancelled ? R.string.uncanceled_departure_details : R.string.undelayed_departure_details;
                                                // The delay-restored short label also carries the
                                                // advertised time, formatted with the true flag like
                                                // the other short labels.
                                                final String smallLabel = uncancelled ? String.format(localizedResources.getString(R.string.uncanceled_departure_short), destinationShortName) : String.format(localizedResources.getString(R.string.undelayed_departure_short), destinationShortName, Common.formatDisplayTimeWithFlag(localizedResources, item.AdvertisedTimeAtLocation, true));

                                                // Extract weekday name and check if it is 'soon'
                                                String weekday = weekdayName(item.AdvertisedTimeAtLocation);

                                                // Build the notification
                                                String subject;
                                                if (weekday == null) {
                                                    subject = localizedResources.getString(subjectID);
                                                } else if (!Common.isMoreThanSixDaysAhead(item.AdvertisedTimeAtLocation)) {
                                                    subject = String.format(localizedResources.getString(subjectOnDayID), weekday);
                                                } else {
                                                    subject = String.format(localizedResources.getString(subjectOnDateID), formatDayMonth(item.AdvertisedTimeAtLocation));
                                                }

                                                // Placeholders in order: train name, destination,
                                                // advertised time, station, with updateString joined
                                                // to the template.
                                                final String label = String.format(localizedResources.getString(detailsID) + updateString, trainName, destinationName, formatTime(localizedResources, item.AdvertisedTimeAtLocation), stationName);

                                                // The builder only wraps the finished label. After
                                                // notifying, both markers are removed, so a later
                                                // cancellation or delay of this departure is
                                                // announced anew.
                                                StringBuilder details = new StringBuilder(label);

                                                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID + "2")
                                                        .setSmallIcon(R.drawable.notification_icon)
                                                        .setContentTitle(subject)
                                                        .setContentText(smallLabel)
                                                        .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                                                        .setLights(ContextCompat.getColor(context, R.color.colorAccent), 1000, 2000)
                                                        .setContentIntent(pIntent)
                                                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                                        .setStyle(new NotificationCompat.BigTextStyle()
                                                                .bigText(details.toString()))
                                                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                                                        .setAutoCancel(true);

                                                // Alert
                                                NotificationManager mNotificationManager =
                                                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                                // notificationID allows you to update the notification later on
                                                mNotificationManager.notify(notificationID, builder.build());

                                                // Remove pending cancellation
                                                editCheckedPrefs.remove(item.ActivityId + "_c");
                                                // Remove pending delay
                                                editCheckedPrefs.remove(item.ActivityId + "_d");
                                            }

                                            // Extract change of track
                                            if (notificationSettings.trackChanges && tv.RESPONSE.RESULT[0].TrainAnnouncement[i].Deviation != null) {
                                                // Track check: a Deviation value equal, ignoring
                                                // case, to either track value notifies when no _t
                                                // marker exists or its first line differs from
                                                // TrackAtLocation. A list holding both values passes
                                                // twice in one iteration because the marker is not
                                                // yet applied; the second notify reuses the ID and
                                                // replaces the first.
                                                for (String deviation : tv.RESPONSE.RESULT[0].TrainAnnouncement[i].Deviation) {
                                                    if (Thread.interrupted())
                                                        return;

                                                    if (deviation.equalsIgnoreCase("Spårändrat") || deviation.equalsIgnoreCase("Plattformsbyte")) {
                                                        // Only notify when the track differs from the last notified one
                                                        if (!notificationsShown.contains(item.ActivityId + "_t") || !notificationsShown.getString(item.ActivityId + "_t", "").split("\n")[0].equals(tv.RESPONSE.RESULT[0].TrainAnnouncement[i].TrackAtLocation)) {
                                                            // Load station names if required, which takes time
                                                            stationFinder.ensureLoaded(context);

                                                            if (Thread.interrupted())
                                                                return;

                                                            String stationName = stationFinder.getName(context, item.LocationSignature, false);
                                                            if (sp.getBoolean("always_use_long_station_names", false))
                                                                stationName = stationFinder.getName(context, item.LocationSignature, true);

                                                            final String destinationShortName;
                                                            final String destinationName;

                                                            if (tv.RESPONSE.RESULT[0].TrainAnnouncement[i].ToLocation != null && tv.RESPONSE.RESULT[0].TrainAnnouncement[i].ToLocation.length > 0) {
                                                                // Short destination name, and the destination name as configured
                                                                destinationShortName = stationFinder.getName(context, tv.RESPONSE.RESULT[0].TrainAnnouncement[i].ToLocation[0].LocationName, false);
                                                                destinationName = stationFinder.getName(context, tv.RESPONSE.RESULT[0].TrainAnnouncement[i].ToLocation[0].LocationName, sp.getBoolean("always_use_long_station_names", false));
                                                            } else {
                                                                destinationShortName = destinationName = "?";
                                                            }

                                                            int requestCode = random.nextInt();
                                                            // ActivityId+T keeps track notices apart from the
                                                            // event notice, so both can be shown for one
                                                            // departure.
                                                            int notificationID = (item.ActivityId + "T").hashCode();

                                                            intent.putExtra("item_station_name", stationName);

                                                            // Launch activity from the notification
                                                            final PendingIntent pIntent = PendingIntent.getActivity(context, requestCode, intent, Common.getImmutableFlag() | PendingIntent.FLAG_CANCEL_CURRENT);

                                                            // Track notices use their own channel, registered as
                                                            // train_trackchange2.
                                                            final String CHANNEL_ID = "train_trackchange";
                                                            createNotificationChannel(context, CHANNEL_ID, localizedResources.getString(R.string.channel_name_train_trackchange));

                                                            // Extract weekday name and check if it is 'soon'
                                                            String weekday = weekdayName(item.AdvertisedTimeAtLocation);

                                                            // Either not done before or track changed
                                                            String subject;
                                                            if (weekday == null) {
                                                                subject = localizedResources.getString(R.string.tchanged);
                                                            } else if (!Common.isMoreThanSixDaysAhead(item.AdvertisedTimeAtLocation)) {
                                                                subject = String.format(localizedResources.getString(R.string.tchanged_on_day), weekday);
                                                            } else {
                                                                subject = String.format(localizedResources.getString(R.string.tchanged_on_date), formatDayMonth(item.AdvertisedTimeAtLocation));
                                                            }

                                                            // The short text names the short destination and the
                                                            // new track; the details add train name,
                                                            // destination, advertised time, track and station,
                                                            // with updateString appended to the template.
                                                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID + "2")
                                                                    .setSmallIcon(R.drawable.notification_icon)
                                                                    .setContentTitle(subject)
                                                                    .setContentText(String.format(localizedResources.getString(R.string.tchanged_short), destinationShortName, tv.RESPONSE.RESULT[0].TrainAnnouncement[i].TrackAtLocation))
                                                                    .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                                                                    .setLights(ContextCompat.getColor(context, R.color.colorAccent), 1000, 2000)
                                                                    .setContentIntent(pIntent)
                                                                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                                                    .setStyle(new NotificationCompat.BigTextStyle()
                                                                            .bigText(String.format(localizedResources.getString(R.string.tchanged_details) + updateString, trainName, destinationName, formatTime(localizedResources, item.AdvertisedTimeAtLocation), tv.RESPONSE.RESULT[0].TrainAnnouncement[i].TrackAtLocation, stationName)))
                                                                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                                                                    .setAutoCancel(true);

                                                            // Alert
                                                            NotificationManager mNotificationManager =
                                                                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                                            // notificationID allows you to update the notification later on
                                                            mNotificationManager.notify(notificationID, builder.build());

                                                            // Mark as notified
                                                            editCheckedPrefs.putString(item.ActivityId + "_t", tv.RESPONSE.RESULT[0].TrainAnnouncement[i].TrackAtLocation + "\n" + calendar.getTimeInMillis());
                                                        }
                                                    }
                                                }
                                            }

                                            // Commit
                                            if (changed)
                                                editPrefs.apply();

                                            // Commit the shown notifications
                                            editCheckedPrefs.apply();
                                        }
                                    }
                                }

                            }
                        }
                    });

                    // Started from the outer thread, so checkTrains never blocks its caller on the
                    // network.
                    innerThread.start();

                    // Up to four 4000 ms sleeps: the outer thread returns at the first check that
                    // finds the worker finished, so it waits between about 4 and 16 seconds.
                    for (int tries = 0; tries < 4; tries ++) {
                        Thread.sleep(4000);
                        if (innerThread.isAlive()) {
                            continue;
                        }
                        return;
                    }

                    // Interrupting only sets the worker's flag; the worker stops at its next
                    // Thread.interrupted() check, or earlier if its current call reacts to the
                    // interrupt.
                    innerThread.interrupt();
                } catch (InterruptedException ex) {
                    // Permit this thread to die
                }
            }
        });

        // checkTrains returns right after this, before any check has run.
        outerThread.start();
    }

    /**
     * Any broadcast delivered here only cancels the alarm through the application context; it does
     * not call checkTrains.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Cancel the pending alarm
        cancelAlarm(context.getApplicationContext());
    }

    /**
     * Registers the channel as channelId plus "2" on API 26 and later and does nothing on older
     * versions, where NotificationCompat ignores the channel ID. Every builder must use the same
     * suffixed ID or its notification has no matching channel.
     */
    public static void createNotificationChannel(Context context, String channelId, String channelName) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // First we need to delete the channel, since Android won't let us change properties of created channels
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                // Deletes the unsuffixed channelId, not the suffixed one created below; any
                // failure is ignored.
                mNotificationManager.deleteNotificationChannel(channelId);
            } catch (Exception ex) {
                Common.ignoreException(ex);
            }

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Creating a channel whose ID already exists does not reset it: the system keeps the
            // user's settings and updates only the name and description, so channelName follows
            // the current locale on each call.
            NotificationChannel channel = new NotificationChannel(
                    channelId + "2", channelName, importance);
            channel.enableLights(true);
            channel.setLightColor(ContextCompat.getColor(context, R.color.colorAccent));
            channel.enableVibration(true);
            mNotificationManager.createNotificationChannel(channel);
        }
    }
}
