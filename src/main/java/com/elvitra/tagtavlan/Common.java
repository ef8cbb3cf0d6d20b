/*
 * Static helpers for the app. They cover network and Wi-Fi checks, the widget refresh broadcast,
 * snackbars, toolbar sizing and the notification-settings dialog. Most of the rest parses
 * timestamps in the form yyyy-MM-dd'T'HH:mm:ss.SSS, with a retry that appends ".000" when the
 * milliseconds are missing. Those parsed times drive display formatting, day-distance checks,
 * delay checks, list hashing and in-place reordering of train announcements. Formatters, the
 * Stockholm time zone and the ConnectivityManager are created lazily and cached in static fields
 * shared by all callers. Failures are passed to ignoreException and turned into a default result
 * such as false, 0 or an error string.
 */
package com.elvitra.tagtavlan;

import android.animation.TimeInterpolator;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.time.FastDateFormat;

class Common {
    private final static String TAG = Tagtavlan.class.getName();

    /**
     * Map line pattern that repeats a 15-unit gap followed by a 25-unit dash.
     */
    final static List dashPattern = Arrays.asList(new Gap(15f), new Dash(25f));

    final static long ANIMATION_DURATION = 100L;
    final static TimeInterpolator interpolator = new DecelerateInterpolator();
    static boolean keyboardShouldBeKept = false;
    static String currentDestinationForSearch = null;

    private static ConnectivityManager connectivityManager = null;

    /**
     * Cached formatters, filled on first use. The three locale-dependent ones are rebuilt by
     * refreshDateFormats.
     */
    private static FastDateFormat isoDateFormat = null;
    private static FastDateFormat timestampFormat = null;
    private static FastDateFormat timeOnlyFormat = null;
    private static FastDateFormat weekdayTimeFormat = null;
    private static FastDateFormat dayMonthTimeFormat = null;
    private static TimeZone stockholmZone = null;

    /**
     * Central sink for exceptions the helpers choose to swallow. It has no effect, so the callers
     * fall back to their default return values.
     */
    static void ignoreException(Exception ex) {
        //do nothing
    }

    /**
     * Case-insensitive prefix test against three location-code prefixes. For example, "DE.x" is
     * lowered to "de.x" and returns true. A null code returns false.
     */
    static boolean isRestrictedRegion(String locationCode) {
        if(locationCode != null) {
            locationCode = locationCode.toLowerCase(Locale.US);
            return (locationCode.startsWith("de.") || locationCode.startsWith("dk.") || locationCode.startsWith("no."));
        }

        return false;
    }

    /**
     * A null context, a missing or disabled Wi-Fi manager, or any thrown exception all give false.
     */
    static boolean isConnectedToWifi(Context context) {
        if(context == null)
            return false;

        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null && wifiManager.isWifiEnabled()) {
                WifiInfo info = wifiManager.getConnectionInfo();

                // From Android Q the connection is judged by a non-null BSSID. Older versions
                // treat a network id of -1 as not connected.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    return info.getBSSID() != null;
                } else {
                    return info.getNetworkId() != -1;
                }
            }
        } catch (Exception ex) {
            ignoreException(ex);
        }
        return false;
    }

    public static boolean isWifiOnlyUpdate(SharedPreferences preferences) {
        // Returns true only when the stored value is exactly "WIFI". A missing preference defaults
        // to "ALWAYS", which gives false.
        return preferences.getString("auto_update_widget", "ALWAYS").equals("WIFI");
    }

    public static void sendWidgetRefresh(Context context) {
        // Explicit broadcast to the widget provider, with the refresh action and the extra "full"
        // set to true.
        Intent intent = new Intent(context, TrainListWidget.class);
        intent.setAction("com.elvitra.tagtavlan.action.W_REFRESH");
        intent.putExtra("full", true);
        context.sendBroadcast(intent);
    }

    public static Bundle createNonPersonalizedAdsBundle() {
        // Extras bundle with "npa" set to "1", for building ad requests that ask for
        // non-personalised ads.
        Bundle bundle = new Bundle();
        bundle.putString("npa", "1");
        return bundle;
    }

    /**
     * x and y must be in screen coordinates, because the view's origin comes from
     * getLocationOnScreen. The edges count as inside. For example, a view at (100,200) sized 50x40
     * contains x=150 but not x=151.
     */
    static boolean isPointInView(View view, float x, float y) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int viewX = location[0];
        int viewY = location[1];

        int width = view.getWidth();
        int height = view.getHeight();

        // point is inside view bounds
        return !(x < viewX || x > viewX + width || y < viewY || y > viewY + height);
    }

    /**
     * Shortcut that always picks the date-dependent format and allows one retry without
     * milliseconds.
     */
    static String formatDisplayTime(Resources res, String timestamp) {
        return formatDisplayTimeWithFlag(res, timestamp, false);
    }

    static String formatDisplayTimeWithFlag(Resources res, String timestamp, boolean useTodayHourMinuteNoDate) {
        return formatTimestamp(res, timestamp, useTodayHourMinuteNoDate, false);
    }

    /**
     * Parses the timestamp in the device's default time zone and chooses a format. Plain HH:mm is
     * used when the flag is set or the time falls on today. Otherwise "d MMM HH:mm" is used when
     * the time is more than six days ahead, and "EEE HH:mm" when it is not. useFallback marks the
     * second attempt, so the recursion stops after one retry.
     */
    static String formatTimestamp(Resources res, String timestamp, boolean useTodayHourMinuteNoDate, boolean useFallback) {
        try {
            //ISO format
            if(isoDateFormat == null) isoDateFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSS");
            Date trainDate = isoDateFormat.parse(timestamp);

            // The display formatters use LocaleUtils.locale when it is set and the default locale
            // otherwise. They stay cached until refreshDateFormats runs.
            if(timeOnlyFormat == null) timeOnlyFormat = FastDateFormat.getInstance("HH:mm", LocaleUtils.locale == null ? Locale.getDefault() : LocaleUtils.locale);
            if(weekdayTimeFormat == null) weekdayTimeFormat = FastDateFormat.getInstance("EEE HH:mm", LocaleUtils.locale == null ? Locale.getDefault() : LocaleUtils.locale);
            if(dayMonthTimeFormat == null) dayMonthTimeFormat = FastDateFormat.getInstance("d MMM HH:mm", LocaleUtils.locale == null ? Locale.getDefault() : LocaleUtils.locale);

            boolean isToday = DateUtils.isToday(trainDate.getTime());
            return (!useTodayHourMinuteNoDate && !isToday ? (isMoreThanSixDaysAhead(timestamp) ? dayMonthTimeFormat : weekdayTimeFormat) : timeOnlyFormat).format(trainDate);
        } catch(ParseException ex) {
            ignoreException(ex);
            if(!useFallback) {
                // Retries once with ".000" appended, so a value without milliseconds such as
                // "...T10:15:00" still parses.
                return formatTimestamp(res, timestamp + ".000", useTodayHourMinuteNoDate, true);
            }
        }
        // Reached only when both the plain and the ".000" attempt fail to parse.
        return res.getString(R.string.error);
    }

    /**
     * Returns epoch milliseconds, or 0 when parsing fails even after the ".000" retry. A null
     * timestamp gets no retry.
     */
    static long calculateTimestamp(String timestamp, boolean roundToMinutes, boolean useFallback) {
        try {
            if(isoDateFormat == null) isoDateFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSS");
            long millis = isoDateFormat.parse(timestamp).getTime();
            // Rounding drops the remainder modulo one minute. For example, 125,000 ms becomes
            // 120,000 ms.
            return roundToMinutes ? millis - millis % DateUtils.MINUTE_IN_MILLIS : millis;
        } catch(Exception ex) {
            ignoreException(ex);
            if(!useFallback && timestamp != null)
                return calculateTimestamp(timestamp + ".000", roundToMinutes, true);
        }
        return 0L;
    }

    /**
     * Swaps each Swedish vowel, in both cases, for an ASCII letter plus an underscore marker. For
     * example, "Ö" becomes "O_E". A null name throws.
     */
    static String replaceSwedishLetters(String name) {
        return name.replace("Å", "A_A").replace("Ä", "A_E").replace("Ö", "O_E").replace("å", "a_a")
                .replace("ä", "a_e").replace("ö", "o_e");
    }

    /**
     * Scales by the vertical physical dpi relative to 160. For example, with a ydpi of 320, 8 dp
     * gives 16 px. A null context gives 0.
     */
    static int dpToPixels(Context context, float dps) {
        if(context == null)
            return 0;
        Resources r = context.getResources();
        return Math.round(dps * (r.getDisplayMetrics().ydpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    static void fitToolbarHeight(final Toolbar toolbar) {
        // Posted so that the code runs after layout, when getHeight returns the measured height.
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Multiplies the laid-out height by the user's font scale, rounding up. For
                    // example, 56 px at scale 1.3 gives 73 px. If the layout params are not
                    // AppBarLayout params, the cast throws and the exception is ignored.
                    LinearLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams)toolbar.getLayoutParams();
                    // also take font scale into account
                    layoutParams.height = (int) Math.ceil(toolbar.getHeight() * toolbar.getContext().getResources().getConfiguration().fontScale);
                    toolbar.setLayoutParams(layoutParams);
                } catch (Exception ex) {
                    Common.ignoreException(ex);
                }
            }
        });
    }

    static void fitToolbarTitle(final Toolbar toolbar) {
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reads the toolbar's private title view through reflection. If the field is
                    // absent, the exception is caught and the title is left unchanged.
                    Field f = toolbar.getClass().getDeclaredField("mTitleTextView");
                    f.setAccessible(true);
                    TextView toolbarTextView = (TextView) f.get(toolbar);
                    // A height of zero means the title is not laid out yet, so its width cannot be
                    // compared against the text.
                    if (toolbarTextView != null && toolbarTextView.getHeight() > 0) {
                        TextPaint toolbarTextPaint = toolbarTextView.getPaint();
                        // getTextSize is in pixels. Dividing by the scaled density gives sp, the
                        // unit that setTextSize(float) expects.
                        float toolbarTextSize = toolbarTextView.getTextSize() / toolbar.getResources().getDisplayMetrics().scaledDensity;

                        // Shrinks the title by 1 sp per step until the measured text fits the
                        // view's width, stopping at 7 sp. setTextSize updates the same paint, so
                        // each new measureText call sees the new size.
                        while (toolbarTextSize > 7f) {
                            float textWidth = toolbarTextPaint.measureText(toolbarTextView.getText().toString());
                            if(textWidth <= toolbarTextView.getWidth())
                                break;
                            toolbarTextSize -= 1f;
                            toolbarTextView.setTextSize(toolbarTextSize);
                        }
                    }
                } catch (Exception ex) {
                    Common.ignoreException(ex);
                }
            }
        });
    }

    /**
     * Builds, styles and shows the snackbar, then returns it so callers can dismiss it or change
     * it later.
     */
    static Snackbar createSnackbar(View container, View anchorView, String text, int duration, boolean allowMultipleLines, String actionText, View.OnClickListener listener) {
        Context context = container.getContext();
        Snackbar snackbar = Snackbar.make(container, text, duration);

        if(anchorView != null) {
            try {
                // The anchor is used only while it is visible. A hidden anchor leaves the snackbar
                // at its default position.
                if(anchorView.getVisibility() == View.VISIBLE)
                    snackbar.setAnchorView(anchorView);
            } catch(Exception ex) {
                ignoreException(ex);
            }
        }

        View snackbarView = snackbar.getView();

        snackbarView.setBackgroundColor(ContextCompat.getColor(container.getContext(), R.color.colorSnackbar));

        // The action is added only when both a label and a listener are given, and only then is
        // its button coloured.
        if(actionText != null && listener != null) {
            snackbar.setAction(actionText, listener);
            TextView actionButton = snackbarView.findViewById(R.id.snackbar_action);
            actionButton.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        }

        // An indefinite snackbar cannot be swiped away, so it stays until code or the action
        // dismisses it.
        if(duration == Snackbar.LENGTH_INDEFINITE) {
            snackbar.setBehavior(new NoSwipeBehavior());
        }

        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(context, R.color.colorTextHeader));

        if(allowMultipleLines) {
            //more lines for long texts
            int minLines = (actionText != null && listener != null && text.length() > 72) || text.length() > 100 ? 5 : 3;
            if(textView.getMaxLines() < minLines) textView.setMaxLines(minLines);
        }

        snackbar.show();

        return snackbar;
    }

    static Snackbar showSnackbar(View container, View anchorView, String text, int duration, boolean allowMultipleLines) {
        // Same as createSnackbar but with no action.
        return createSnackbar(container, anchorView, text, duration, allowMultipleLines, null, null);
    }

    /**
     * The ConnectivityManager is cached from the first context passed in. A null context on the
     * first call throws inside the try, which returns false.
     */
    static boolean isNetworkConnected(Context context) {
        try {
            if(connectivityManager == null)
                connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if(activeNetwork != null && activeNetwork.isConnected())
                return true;
        } catch (Exception ex) {
            //ignored
        }
        return false;
    }

    /**
     * Behavior that refuses swipe-dismissal. It is applied to indefinite snackbars.
     */
    static class NoSwipeBehavior extends BaseTransientBottomBar.Behavior
    {
        @Override
        public boolean canSwipeDismissView(View view) {
            return false;
        }
    }

    /**
     * Rebuilds only the locale-dependent formatters that already exist, using the current locale
     * choice. Formatters not yet created pick up the locale when first used.
     */
    static void refreshDateFormats() {
        if(timeOnlyFormat != null) timeOnlyFormat = FastDateFormat.getInstance("HH:mm", LocaleUtils.locale == null ? Locale.getDefault() : LocaleUtils.locale);
        if(weekdayTimeFormat != null) weekdayTimeFormat = FastDateFormat.getInstance("EEE HH:mm", LocaleUtils.locale == null ? Locale.getDefault() : LocaleUtils.locale);
        if(dayMonthTimeFormat != null) dayMonthTimeFormat = FastDateFormat.getInstance("d MMM HH:mm", LocaleUtils.locale == null ? Locale.getDefault() : LocaleUtils.locale);
    }

    /**
     * Compares calendar days, not instants. Both days are truncated to midnight in a UTC calendar,
     * and today is taken as the current instant shifted by the Stockholm offset, giving
     * Stockholm's date. The difference counts in either direction. Parse failures return true.
     */
    static boolean isMoreThanSixDaysAway(String timestamp) { //tries to emulate the server times
        try {
            if(isoDateFormat == null) isoDateFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSS");
            if(stockholmZone == null) stockholmZone = TimeZone.getTimeZone("Europe/Stockholm");

            Calendar cal = Calendar.getInstance();

            Date departureDate = isoDateFormat.parse(timestamp);
            cal.setTime(departureDate);
            // Setting the zone after setTime makes the later field changes truncate to midnight
            // UTC of the parsed instant.
            cal.setTimeZone(TimeZone.getTimeZone("UTC"));
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long departureTV = cal.getTimeInMillis();

            Calendar localCal = Calendar.getInstance();
            localCal.setTimeZone(TimeZone.getTimeZone("UTC"));
            localCal.add(Calendar.MILLISECOND, stockholmZone.getOffset(System.currentTimeMillis()));
            localCal.set(Calendar.HOUR_OF_DAY, 0);
            localCal.set(Calendar.MINUTE, 0);
            localCal.set(Calendar.SECOND, 0);
            localCal.set(Calendar.MILLISECOND, 0);
            long localSthlm = localCal.getTimeInMillis();

            // The limit is 6 days, which is 518,400,000 ms and fits in an int. A departure 7 days
            // away gives true, while exactly 6 days away gives false.
            return Math.abs(localSthlm - departureTV) > 6 * 24 * 3600 * 1000;
        } catch(Exception ex) {
            ignoreException(ex);
        }
        return true;
    }

    /**
     * Like isMoreThanSixDaysAway, but only future days count. It returns true when the departure's
     * day begins more than six days after today's Stockholm day, and on any parse failure.
     */
    static boolean isMoreThanSixDaysAhead(String timestamp) { //tries to emulate the server times
        try {
            if(isoDateFormat == null) isoDateFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSS");
            if(stockholmZone == null) stockholmZone = TimeZone.getTimeZone("Europe/Stockholm");

            Calendar cal = Calendar.getInstance();

            Date departureDate = isoDateFormat.parse(timestamp);
            cal.setTime(departureDate);
            cal.setTimeZone(TimeZone.getTimeZone("UTC"));
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long departureTV = cal.getTimeInMillis();

            Calendar localCal = Calendar.getInstance();
            localCal.setTimeZone(TimeZone.getTimeZone("UTC"));
            localCal.add(Calendar.MILLISECOND, stockholmZone.getOffset(System.currentTimeMillis()));
            localCal.set(Calendar.HOUR_OF_DAY, 0);
            localCal.set(Calendar.MINUTE, 0);
            localCal.set(Calendar.SECOND, 0);
            localCal.set(Calendar.MILLISECOND, 0);
            long localSthlm = localCal.getTimeInMillis();

            return (departureTV - 6 * 24 * 3600 * 1000) > localSthlm;
        } catch(Exception ex) {
            ignoreException(ex);
        }
        return true;
    }

    /**
     * FLAG_MUTABLE exists from API 31. Older versions get 0, where pending intents are mutable by
     * default.
     */
    public static int getMutableFlag() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
    }

    /**
     * FLAG_IMMUTABLE exists from API 23. Older versions get 0.
     */
    public static int getImmutableFlag() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    public static void showNotificationPermissionDialog(Context context, final SharedPreferences sharedPreferences) {
        // Returns without showing anything once the user has chosen "do not show again". A null
        // preferences object still shows the dialog.
        if(sharedPreferences != null && sharedPreferences.getBoolean("do_not_show_notification_permission_error", false))
            return;

        new MaterialAlertDialogBuilder(context)
                .setMessage(context.getString(R.string.notification_permission_info))
                .setPositiveButton(context.getString(R.string.open_notification_settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;

                        // From Android O the button opens this app's notification settings page.
                        // Earlier versions open the app-details screen instead.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(Settings.EXTRA_APP_PACKAGE, "com.elvitra.tagtavlan");
                        } else {
                            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.elvitra.tagtavlan"));
                        }

                        context.startActivity(intent);
                    }
                })
                .setNegativeButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNeutralButton(context.getString(R.string.do_not_show_again), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores the opt-out that the early return at the top of this method
                        // checks.
                        sharedPreferences.edit().putBoolean("do_not_show_notification_permission_error", true).apply();
                    }
                })
                .setCancelable(false)
        .show();
    }

    /**
     * Without rounding, any non-null actual and estimated time counts as a delay. With rounding,
     * the advertised and actual times are compared by hour and minute only. For example, 10:15:40
     * against 10:15:59 gives false, and 10:15:59 against 10:16:05 gives true. A missing actual
     * time or a parse failure gives false.
     */
    static boolean hasDelay(TVDTO.TrainAnnouncement scheduledItem, boolean roundToMinutes) { //without considering different delay types!
        if(!roundToMinutes)
            return scheduledItem.TimeAtLocation != null && scheduledItem.EstimatedTimeAtLocation != null;

        Calendar scheduledCal = new GregorianCalendar(Locale.GERMANY);
        Calendar actualCal = new GregorianCalendar(Locale.GERMANY);

        if (scheduledItem.TimeAtLocation != null) {
            try {
                if (timestampFormat == null)
                    timestampFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSS");
                Date scheduled = timestampFormat.parse(scheduledItem.AdvertisedTimeAtLocation);
                Date actual = timestampFormat.parse(scheduledItem.TimeAtLocation);
                scheduledCal.setTime(scheduled);
                actualCal.setTime(actual);

                return scheduledCal.get(Calendar.HOUR_OF_DAY) != actualCal.get(Calendar.HOUR_OF_DAY) || scheduledCal.get(Calendar.MINUTE) != actualCal.get(Calendar.MINUTE);
            } catch(Exception ex) {
                ignoreException(ex);
            }
        }
        return false;
    }

    /**
     * Same rule as hasDelay, applied to a TrainItem's advertised, actual and estimated times.
     */
    static boolean hasItemDelay(TrainItem item, boolean roundToMinutes) { //without considering different delay types!
        if(!roundToMinutes)
            return item.timeAtLocation != null && item.estimatedTime != null;

        Calendar scheduledCal = new GregorianCalendar(Locale.GERMANY);
        Calendar actualCal = new GregorianCalendar(Locale.GERMANY);

        if (item.timeAtLocation != null) {
            try {
                if (timestampFormat == null)
                    timestampFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSS");
                Date scheduled = timestampFormat.parse(item.advertisedTime);
                Date actual = timestampFormat.parse(item.timeAtLocation);
                scheduledCal.setTime(scheduled);
                actualCal.setTime(actual);

                return scheduledCal.get(Calendar.HOUR_OF_DAY) != actualCal.get(Calendar.HOUR_OF_DAY) || scheduledCal.get(Calendar.MINUTE) != actualCal.get(Calendar.MINUTE);
            } catch(Exception ex) {
                ignoreException(ex);
            }
        }
        return false;
    }

    /**
     * Compares year, month and day in the device's default time zone. A referenceMillis of zero or
     * less means now.
     */
    public static boolean isSameDay(long millis, long referenceMillis) {
        if(referenceMillis <= 0) referenceMillis = System.currentTimeMillis();

        Time time1 = new Time();
        Time time2 = new Time();

        time1.set(millis);
        int year1 = time1.year;
        int month1 = time1.month;
        int day1 = time1.monthDay;

        time2.set(referenceMillis);
        int year2 = time2.year;
        int month2 = time2.month;
        int day2 = time2.monthDay;

        return (year1 == year2 && month1 == month2 && day1 == day2);
    }

    /**
     * Polynomial hash with multiplier 31, seeded with a large constant and computed in wrapping
     * long arithmetic. An empty string returns the seed, and a null string throws.
     */
    public static long hashString(String string) {
        int l = string.length();
        int multiplier = 0x1F;
        long h = 1125899906842597L;
        for (int i = 0; i < l; i++) {
            h = h * multiplier + string.charAt(i);
        }
        return h;
    }

    /**
     * Builds a hash that does not depend on the order of the list elements. Lists with two or more
     * elements are sorted in place, which changes the caller's lists, so their elements must be
     * mutually Comparable. Empty lists are treated as null, so an empty filter and a missing
     * filter hash the same.
     */
    static int hashSortedLists(List trains, boolean trainsInclude, List products, boolean productsInclude, List operators, boolean operatorsInclude) {
        if(trains != null) {
            if(trains.size() > 1) Collections.sort(trains);
            else if(trains.size() < 1) trains = null;
        }
        if(products != null) {
            if(products.size() > 1) Collections.sort(products);
            else if(products.size() < 1) products = null;
        }
        if(operators != null) {
            if(operators.size() > 1) Collections.sort(operators);
            else if(operators.size() < 1) operators = null;
        }

        // Each include flag is hashed both as a boolean and as its own marker string, which keeps
        // the three flag positions distinct from one another.
        return Arrays.hashCode(new Object[]{trains, trainsInclude, trainsInclude ? "__a" : "__b"
        , products, productsInclude, productsInclude ? "__c" : "__d"
        , operators, operatorsInclude, operatorsInclude ? "__e" : "__f"});
    }

    /**
     * Moves a departure ("Av...") back so that it directly follows the matching arrival ("An...")
     * at the same location. The array is changed in place, and any exception restores the snapshot
     * taken before the first move.
     */
    public static void reorderTrainAnnouncements(TVDTO.Main TVInfo) {
        if(TVInfo == null || TVInfo.RESPONSE == null || TVInfo.RESPONSE.RESULT == null || TVInfo.RESPONSE.RESULT.length < 1 || TVInfo.RESPONSE.RESULT[0].TrainAnnouncement == null)
            return;
        TVDTO.TrainAnnouncement snapshot[] = null;
        try {
            // The scan starts at index 2, so the first two entries are never moved.
            for (int unordered = 2; unordered < TVInfo.RESPONSE.RESULT[0].TrainAnnouncement.length; unordered++) {
                // Departures already preceded by an arrival at the same location are skipped.
                if (TVInfo.RESPONSE.RESULT[0].TrainAnnouncement[unordered].ActivityType.startsWith("Av")
                    && !(TVInfo.RESPONSE.RESULT[0].TrainAnnouncement[unordered].LocationSignature.equals(TVInfo.RESPONSE.RESULT[0].TrainAnnouncement[unordered - 1].LocationSignature) && TVInfo.RESPONSE.RESULT[0].TrainAnnouncement[unordered - 1].ActivityType.startsWith("An"))) {
                    //should check for ActivityId as well
                    for (int i = 0, j = unordered - 1; j >= 0 && i < 3 && j >= unordered - 6; j--) {
                        if (TVInfo.RESPONSE.RESULT[0].TrainAnnouncement[j].ActivityType.startsWith("An")) {
                            i++;
                            if (TVInfo.RESPONSE.RESULT[0].TrainAnnouncement[unordered].LocationSignature.equals(TVInfo.RESPONSE.RESULT[0].TrainAnnouncement[j].LocationSignature)) {
                                if (snapshot == null) {
                                    // The copy is made before the first move, so the restore on
                                    // failure returns the fully unmodified order.
                                    snapshot = new TVDTO.TrainAnnouncement[TVInfo.RESPONSE.RESULT[0].TrainAnnouncement.length];
                                    System.arraycopy(TVInfo.RESPONSE.RESULT[0].TrainAnnouncement, 0, snapshot, 0, TVInfo.RESPONSE.RESULT[0].TrainAnnouncement.length);
                                }
                                TVDTO.TrainAnnouncement departure = TVInfo.RESPONSE.RESULT[0].TrainAnnouncement[unordered];
                                // Shifts entries j+1 through unordered-1 one slot right, freeing
                                // slot j+1 for the departure.
                                for (int k = unordered; k > j; k--) {
                                    TVInfo.RESPONSE.RESULT[0].TrainAnnouncement[k] = TVInfo.RESPONSE.RESULT[0].TrainAnnouncement[k - 1];
                                }
                                TVInfo.RESPONSE.RESULT[0].TrainAnnouncement[j + 1] = departure;
                                break;
                            }
                        }
                    }
                }
            }
        } catch(Exception ex) {
            ignoreException(ex);
            if(snapshot != null)
                TVInfo.RESPONSE.RESULT[0].TrainAnnouncement = snapshot;
        }
    }
}
