/*
 * Keeps a home-screen widget showing a configured station's arrival or departure list up to date.
 * Each refresh rebuilds the widget's RemoteViews from its saved per-widget prefs: a header, a list
 * fed by TrainListWidgetService, and click intents for the header, the refresh button and each
 * row. A 15-minute repeating alarm, the refresh button, connectivity changes and custom actions
 * all arrive as broadcasts in onReceive, which picks one path per intent. Process-wide static
 * flags tie these paths together: one records whether a view has been built yet, one whether a
 * rebroadcast refresh was acknowledged, and one whether the runtime receiver is registered.
 */
package com.elvitra.tagtavlan;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;

import androidx.preference.PreferenceManager;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class TrainListWidget extends AppWidgetProvider {
    /**
     * Static so every receiver instance in the process shares it; getAndSet in onReceive lets only
     * the first caller register the runtime receiver.
     */
    private static final AtomicBoolean receiverRegistered = new AtomicBoolean(false);
    /**
     * 0 until updateWidgetView has built a view in this process, then 1; no line here sets it back
     * to 0. While 0, a W_REFRESH is handled directly; once 1, it takes the
     * rebroadcast-with-fallback path.
     */
    private static int refreshed = 0;

    /**
     * Nothing to set up here; the alarm is scheduled from updateWidgets instead.
     */
    @Override
    public void onEnabled(Context context) {
    }

    /**
     * The alarm intent targets this class explicitly and carries automatic=true, so the wifi-only
     * rule in onReceive applies to timed refreshes but not to the refresh button.
     */
    private void scheduleRefresh(Context context) {
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent refreshIntent = new Intent(context, TrainListWidget.class);
        refreshIntent.setAction("com.elvitra.tagtavlan.action.W_REFRESH");
        refreshIntent.putExtra("automatic", true);
        // onDisabled must rebuild the same component, action and request code for cancel to find
        // this alarm. Extras do not count when PendingIntents are matched. 1091856 is a multiple
        // of 3, so it never equals a per-widget code requestCodeBase + 1 or requestCodeBase + 2.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 1091856, refreshIntent, Common.getImmutableFlag());
        // Repeats every 15 minutes. RTC does not wake the device, so a refresh that comes due while
        // asleep fires at the next wake. Each call replaces the alarm and restarts the period from
        // now.
        mgr.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarmIntent);
    }

    /**
     * Rebuilds without notifying the adapter, so the list keeps its current rows.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        updateWidgetView(context, appWidgetManager, appWidgetId, false);
    }

    /**
     * Builds and pushes one widget's views, then marks the process as refreshed. With notify true
     * the list also reloads its data.
     */
    static void updateWidgetView(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean notify) {
        Resources res = context.getResources();
        try {
            // update locale
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // "DEFAULT" keeps the system language; any other value is lowercased, e.g. "SV"
            // becomes "sv", and applied to the shared Resources so the getString calls below use
            // it.
            String locale = prefs.getString("locale", "DEFAULT");
            if (!locale.equals("DEFAULT")) {
                Configuration conf = res.getConfiguration();
                conf.locale = new Locale(locale.toLowerCase(Locale.US));
                res.updateConfiguration(conf, null); // second argument is DisplayMetrics and seems to be nullable
            }
        } catch (Exception ex) {
            Common.ignoreException(ex);
        }

        final TrainListWidgetPrefs widgetPrefs = TrainListWidgetConfigureActivity.loadPrefs(context, appWidgetId, true);

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.train_list_widget);

        // The literal string "null" marks an unconfigured widget; it then gets the bare layout
        // with no adapter or click handlers.
        if (!widgetPrefs.stationSignature.equals("null")) {
            rv.setTextViewText(R.id.w_train_list_header_text, widgetPrefs.stationNameShort + " (" + (widgetPrefs.isDepartures ? res.getString(R.string.departures_short) : res.getString(R.string.arrivals_short)) + ")");

            // A filter counts as absent when it is Java null or the string "null"; the filter line
            // is then hidden.
            if (widgetPrefs.filterSignature != null && !widgetPrefs.filterSignature.equals("null")) {
                rv.setTextViewText(R.id.w_train_list_header_filter, (widgetPrefs.isDepartures ? res.getString(R.string.to_via) : res.getString(R.string.from_via)) + " " + widgetPrefs.filterNameShort);
                rv.setViewVisibility(R.id.w_train_list_header_filter, View.VISIBLE);
            } else {
                rv.setViewVisibility(R.id.w_train_list_header_filter, View.GONE);
            }

            // The header always uses short names, while the names passed to the service and the
            // list activity follow the "always_use_long_station_names" preference.
            String stationName = null, filterName = null;
            if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("always_use_long_station_names", false)) {
                stationName = widgetPrefs.stationNameShort;
            } else {
                stationName = widgetPrefs.stationNameLong;
            }
            if (widgetPrefs.filterSignature != null && !widgetPrefs.filterSignature.equals("null")) {
                if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("always_use_long_station_names", false)) {
                    filterName = widgetPrefs.filterNameShort;
                } else {
                    filterName = widgetPrefs.filterNameLong;
                }
            }

            Intent serviceIntent = new Intent(context, TrainListWidgetService.class);
            serviceIntent.putExtra("stationSignature", widgetPrefs.stationSignature);
            serviceIntent.putExtra("stationName", stationName);
            serviceIntent.putExtra("filterSignature", widgetPrefs.filterSignature);
            serviceIntent.putExtra("filterName", filterName);
            serviceIntent.putExtra("showVia", widgetPrefs.showVia);
            serviceIntent.putExtra("isDepartures", widgetPrefs.isDepartures);
            serviceIntent.putExtra("appWidgetId", appWidgetId);
            // Intent.filterEquals ignores extras, so putting the intent's own URI into its data
            // makes each widget's service intent distinct; without it, widgets with different
            // settings could share one list factory.
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
            rv.setRemoteAdapter(appWidgetId, R.id.w_train_list, serviceIntent);

            // Shown in place of the list whenever the adapter reports no rows.
            rv.setEmptyView(R.id.w_train_list, R.id.empty_view);

            Intent listIntent = new Intent(context, TrainListActivity.class);
            listIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            listIntent.putExtra("station_signature", widgetPrefs.stationSignature);
            listIntent.putExtra("station_name", stationName);
            // Sends a real null rather than the "null" marker when no filter is set.
            listIntent.putExtra("filter_signature", widgetPrefs.filterSignature != null && !widgetPrefs.filterSignature.equals("null") ? widgetPrefs.filterSignature : null);
            listIntent.putExtra("filter_name", filterName);
            listIntent.putExtra("is_departures", widgetPrefs.isDepartures);
            // Records when this view was built, not when the header is tapped.
            listIntent.putExtra("time", System.currentTimeMillis());
            // Widget 7 gets 22 for the header's activity intent and 23 for the refresh button, so
            // no two widgets share a request code and their PendingIntents stay separate.
            final int requestCodeBase = appWidgetId * 3; // distinct request codes per widget
            final PendingIntent listPendingIntent = PendingIntent.getActivity(context, requestCodeBase + 1, listIntent, Common.getImmutableFlag());
            rv.setOnClickPendingIntent(R.id.w_train_list_header, listPendingIntent);

            // The button broadcast names the widget but has no automatic extra, so the refresh
            // path updates only this widget and ignores the wifi-only setting.
            Intent refIntent = new Intent(context, TrainListWidget.class);
            refIntent.setAction("com.elvitra.tagtavlan.action.W_REFRESH");
            refIntent.putExtra("appWidgetId", appWidgetId);
            PendingIntent pi = PendingIntent.getBroadcast(context, (requestCodeBase + 2), refIntent, Common.getImmutableFlag());
            rv.setOnClickPendingIntent(R.id.w_train_list_refresh, pi);

            // Each row fills in this template, so a row tap comes back as W_ITEM_CLICK with that
            // row's extras.
            PendingIntent clickPI = TrainListWidgetViewsFactory.createPendingIntent(context, "com.elvitra.tagtavlan.action.W_ITEM_CLICK", appWidgetId);
            rv.setPendingIntentTemplate(R.id.w_train_list, clickPI);
        }

        // Makes the list factory reload its data; without it only the header and click intents
        // change.
        if (notify) {
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.w_train_list);
        }

        appWidgetManager.updateAppWidget(appWidgetId, rv);

        refreshed = 1;
    }

    /**
     * Restarts the alarm period, then rebuilds every given widget in turn.
     */
    public void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean notify) {
        scheduleRefresh(context);

        for (int appWidgetId : appWidgetIds) {
            updateWidgetView(context, appWidgetManager, appWidgetId, notify);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            TrainListWidgetConfigureActivity.deletePrefs(context, appWidgetId);
        }
    }

    @Override
    public void onDisabled(Context context) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent refreshIntent = new Intent(context, TrainListWidget.class);
        refreshIntent.setAction("com.elvitra.tagtavlan.action.W_REFRESH");
        refreshIntent.putExtra("automatic", true);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 1091856, refreshIntent, Common.getImmutableFlag());
        alarm.cancel(alarmIntent);
    }

    /**
     * Set by a W_REFRESH_REC broadcast and read, then cleared, by the 1-second fallback below.
     */
    static boolean refreshReceived = false;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // register the receiver once at runtime for the widget's actions
        boolean receiverAlreadyRegistered = receiverRegistered.getAndSet(true);
        try {
            if (!receiverAlreadyRegistered) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                intentFilter.addAction("com.elvitra.tagtavlan.action.W_REFRESH");
                intentFilter.addAction("com.elvitra.tagtavlan.action.W_REFRESH_REC");
                intentFilter.addAction("com.elvitra.tagtavlan.action.W_ITEM_CLICK");
                intentFilter.addAction("com.elvitra.tagtavlan.action.W_FULL_REFRESH");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Registers this instance on the application context for the listed actions;
                    // from API 26 on it passes RECEIVER_NOT_EXPORTED.
                    context.getApplicationContext().registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.getApplicationContext().registerReceiver(this, intentFilter);
                }
            }
        } catch (Exception ex) {
            Common.ignoreException(ex);
        }

        // Branch order matters: W_FULL_REFRESH is checked first, then any intent with ordered=true
        // is dropped, and only then are item clicks and refreshes handled.
        if (intent.getAction() != null && intent.getAction().equals("com.elvitra.tagtavlan.action.W_FULL_REFRESH")) {
            // full refresh header and contents
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, TrainListWidget.class));
            updateWidgets(context, appWidgetManager, appWidgetIds, true);
        } else if (intent.getAction() != null && intent.getBooleanExtra("ordered", false)) {
            // ignore
        } else if (intent.getAction() != null && intent.getAction().equals("com.elvitra.tagtavlan.action.W_REFRESH_REC")) {
            // Acknowledges that the ordered rebroadcast was handled, which stops the fallback's
            // second try.
            refreshReceived = true;
        } else if (intent.getAction() != null && intent.getAction().equals("com.elvitra.tagtavlan.action.W_ITEM_CLICK")) {
            // Only rows flagged as trains open the detail screen; other row taps do nothing.
            if (intent.hasExtra("was_train") && intent.getBooleanExtra("was_train", false)) {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                final Intent detailIntent = new Intent(context, TrainDetailActivity.class);
                detailIntent.putExtra("item_train", intent.getStringExtra("train"));
                detailIntent.putExtra("item_train_technical", intent.getStringExtra("train_technical"));
                detailIntent.putExtra("item_train_name", intent.getStringExtra("train_name"));
                detailIntent.putExtra("item_train_time", intent.getStringExtra("train_time"));
                detailIntent.putExtra("item_train_time_sched", intent.getStringExtra("train_time_sched"));
                detailIntent.putExtra("item_station", intent.getStringExtra("station_signature"));
                detailIntent.putExtra("item_station_name", intent.getStringExtra("station_name"));
                detailIntent.putExtra("twopane", false);
                // Read from global settings, not from this widget's prefs.
                detailIntent.putExtra("long_station_names", prefs.getBoolean("always_use_long_station_names", false));
                detailIntent.putExtra("is_departures", intent.getBooleanExtra("is_departures", true));
                detailIntent.putExtra("extra_mode", false);
                detailIntent.putExtra("advertised", true);
                // NEW_TASK is needed because the activity is started from a receiver context, not
                // from an activity.
                detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(detailIntent);
            }
        } else if (intent.getAction() != null && ((intent.getAction().equals("com.elvitra.tagtavlan.action.W_ITEM_CLICK") || intent.getAction().equals("com.elvitra.tagtavlan.action.W_REFRESH")) && (refreshed == 0 || (intent.hasExtra("full") && intent.getBooleanExtra("full", false))))) {
            // Without a network and without full, nothing happens now; a later connectivity
            // broadcast triggers the refresh. An automatic refresh is also skipped when wifi-only
            // updates are set and wifi is off.
            if (!Common.isNetworkConnected(context) && !(intent.hasExtra("full") && intent.getBooleanExtra("full", false))) {
                // wait for network
            } else if (intent.hasExtra("automatic") && intent.getBooleanExtra("automatic", false)
                    && Common.isWifiOnlyUpdate(PreferenceManager.getDefaultSharedPreferences(context)) && !Common.isConnectedToWifi(context)) {
                // get updates from wifi only
            } else {
                // full refresh header and contents
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                // A button press names one widget and refreshes only that one; other refreshes
                // update all widgets of this provider.
                if (intent.hasExtra("appWidgetId")) {
                    updateWidgetView(context, appWidgetManager, intent.getIntExtra("appWidgetId", 0), true);
                    // Restarts the period so the next timed refresh comes 15 minutes after this
                    // one.
                    scheduleRefresh(context); // restart the periodic alarm
                } else {
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, TrainListWidget.class));
                    updateWidgets(context, appWidgetManager, appWidgetIds, true);
                }
            }
        } else if (refreshed > 0 && intent.getAction() != null && intent.getAction().equals("com.elvitra.tagtavlan.action.W_REFRESH")) {
            // Path for W_REFRESH once a view exists: restart the alarm, rebroadcast after 100 ms,
            // and fall back to a direct full refresh after 1 s.
            scheduleRefresh(context);

            // No component is set, so this goes to any receiver of W_REFRESH. This class drops it
            // at the ordered check, so only a W_REFRESH_REC reply tells the fallback it was
            // handled.
            final Intent refreshIntent = new Intent();

            // 1: re-broadcast the refresh request, marked as ordered
            refreshIntent.setAction("com.elvitra.tagtavlan.action.W_REFRESH");
            refreshIntent.putExtra("automatic", intent.getBooleanExtra("automatic", false));
            refreshIntent.putExtra("ordered", true);

            if (intent.hasExtra("appWidgetId")) {
                refreshIntent.putExtra("appWidgetId", intent.getIntExtra("appWidgetId", 0));
            }

            Runnable rebroadcastRunnable = new Runnable() {
                public void run() {
                    try {
                        // Sleeping on a worker thread keeps the receiver's thread free; the send
                        // itself is posted back to the main thread.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Common.ignoreException(e);
                    }

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            context.sendBroadcast(refreshIntent);
                        }
                    });
                }
            };
            new Thread(rebroadcastRunnable).start();

            // 2: after 1s, run a full refresh directly unless the refresh was acknowledged
            Runnable fallbackRunnable = new Runnable() {
                public void run() {
                    try {
                        // Gives the rebroadcast 1 s to be acknowledged before the fallback checks
                        // the flag.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Common.ignoreException(e);
                    }

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Read and cleared on the main thread, where W_REFRESH_REC also sets
                            // it.
                            if (refreshReceived) {
                                // refresh was acknowledged, no second try
                                refreshReceived = false;
                            } else {
                                // refresh was not acknowledged, retry with a full refresh
                                refreshIntent.putExtra("ordered", intent.getBooleanExtra("secondTry", false));
                                // full=true sends the direct call past the refreshed gate and the
                                // network check. ordered is set from the incoming secondTry, so
                                // for a first try it is false and the call is not dropped.
                                refreshIntent.putExtra("full", true);
                                refreshIntent.putExtra("secondTry", true);
                                // Calls onReceive directly, not through a broadcast; since full is
                                // set, it takes the direct refresh branch, not this one again.
                                onReceive(context, refreshIntent);
                            }
                        }
                    });
                }
            };
            new Thread(fallbackRunnable).start();
        } else if (intent.getAction() != null && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) && !isInitialStickyBroadcast()) {
            // Sent as an automatic refresh, so the wifi-only rule applies once the network is
            // back.
            final Intent refreshIntent = new Intent(context, TrainListWidget.class);
            refreshIntent.setAction("com.elvitra.tagtavlan.action.W_REFRESH");
            refreshIntent.putExtra("automatic", true);
            Runnable delayedRefreshRunnable = new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(5000); // wait for the network to come up
                    } catch (InterruptedException e) {
                        Common.ignoreException(e);
                    }

                    // if it's still possible to refresh by network, refresh
                    if (Common.isNetworkConnected(context)) {
                        // Sends the refresh only if the network is still up after the 5-second
                        // wait.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                context.sendBroadcast(refreshIntent);
                            }
                        });
                    }
                }
            };
            new Thread(delayedRefreshRunnable).start();
        }
        // AppWidgetProvider's own dispatch still runs for every intent, so standard widget
        // broadcasts such as updates and deletions reach onUpdate, onDeleted and onDisabled.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // System-driven updates rebuild views and restart the alarm without forcing the list to
        // reload its data.
        updateWidgets(context, appWidgetManager, appWidgetIds, false);

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
