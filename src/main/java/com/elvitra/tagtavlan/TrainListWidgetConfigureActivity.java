/*
 * Lets the user set up one train list home-screen widget and stores the choices under that
 * widget's id. onCreate reads the id from the launching intent and pre-fills the controls from
 * loadPrefs. It then loads station names on a background thread and fills the station spinner on
 * the UI thread. loadRunnable builds the filter spinner from the same names minus the chosen
 * station, and runs again each time a station is picked. The add button saves with savePrefs, asks
 * TrainListWidget to redraw and returns RESULT_OK with the id; cancel, back, a missing id or no
 * network leave RESULT_CANCELED.
 */
package com.elvitra.tagtavlan;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;

import com.toptoche.searchablespinnerlibrary.SearchableListDialog;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TrainListWidgetConfigureActivity extends BaseActivity implements SourceDialogFragment.SourceDialogListener, FilterDialogFragment.FilterDialogListener {
    public TrainListWidgetConfigureActivity() {
        super();
    }

    SearchableSpinner stationSpinner;
    private TextView filterLabel;
    private SearchableSpinner filterSpinner;
    private SwitchCompat showViaSwitch;
    private RadioButton departuresButton;
    private RadioButton arrivalsButton;
    private TextView infoText;
    Button addButton;
    private Button cancelButton;
    /**
     * Stays invalid when the intent carries no widget id, which makes onCreate finish early.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Separate instance used for lookups in this screen, while loadPrefs goes through
     * StationManager.instance().
     */
    StationManager stationManager = new StationManager();
    private LocationFetcher locationFetcher = new LocationFetcher();

    /**
     * Each value is stored under "appwidget_" plus the id plus the field name, so widget 7 gets
     * "appwidget_7stationSignature". Passing null to putString removes that key in Android
     * preferences, so saving without a filter clears any old filter. apply writes asynchronously.
     */
    static void savePrefs(Context context, int appWidgetId, String stationSignature, String stationNameShort, String stationNameLong,
                          String filterSignature, String filterNameShort, String filterNameLong, boolean showVia, boolean isDepartures) {
        SharedPreferences.Editor prefsEditor = context.getSharedPreferences("com.elvitra.tagtavlan.TrainListWidget", Context.MODE_PRIVATE).edit();
        prefsEditor.putString("appwidget_" + appWidgetId + "stationSignature", stationSignature);
        prefsEditor.putString("appwidget_" + appWidgetId + "stationNameShort", stationNameShort);
        prefsEditor.putString("appwidget_" + appWidgetId + "stationNameLong", stationNameLong);
        prefsEditor.putString("appwidget_" + appWidgetId + "filterSignature", filterSignature);
        prefsEditor.putString("appwidget_" + appWidgetId + "filterNameShort", filterNameShort);
        prefsEditor.putString("appwidget_" + appWidgetId + "filterNameLong", filterNameLong);
        prefsEditor.putBoolean("appwidget_" + appWidgetId + "showVia", showVia);
        prefsEditor.putBoolean("appwidget_" + appWidgetId + "isDepartures", isDepartures);
        prefsEditor.apply();
    }

    /**
     * Only when no station signature is saved for this id are the station defaults taken from the
     * app-wide "station_signature" setting, resolved to short and long names. If that lookup
     * throws, the built-in Stockholm defaults stay. The via and direction defaults always come
     * from the general settings. With nullValues true, a missing string comes back as the literal
     * text "null" instead of a default.
     */
    static TrainListWidgetPrefs loadPrefs(Context context, int appWidgetId, boolean nullValues) {
        TrainListWidgetPrefs trainListWidgetPrefs = new TrainListWidgetPrefs();
        SharedPreferences widgetPrefs = context.getSharedPreferences("com.elvitra.tagtavlan.TrainListWidget", Context.MODE_PRIVATE);
        SharedPreferences prefs = context.getSharedPreferences("prefs", MODE_PRIVATE);
        boolean savedValues = widgetPrefs.contains("appwidget_" + appWidgetId + "stationSignature");
        String defaultStationName = "Stockholm Central";
        String defaultStationNameShort = "Stockholm C";
        String defaultStationSignature = "Cst";
        if (!savedValues) {
            try {
                String signature = prefs.getString("station_signature", "Cst");
                String nameShort = StationManager.instance().getName(context, signature, false);
                defaultStationName = StationManager.instance().getName(context, signature, true);
                defaultStationNameShort = nameShort;
                defaultStationSignature = signature;
            } catch(Exception e) {
                Common.ignoreException(e);
            }
        }
        boolean defaultShowVia = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_via_in_list2", true);
        boolean defaultIsDepartures = prefs.getBoolean("is_departures", true);
        trainListWidgetPrefs.stationSignature = widgetPrefs.getString("appwidget_" + appWidgetId + "stationSignature", nullValues ? "null" : defaultStationSignature);
        trainListWidgetPrefs.stationNameShort = widgetPrefs.getString("appwidget_" + appWidgetId + "stationNameShort", nullValues ? "null" : defaultStationNameShort);
        trainListWidgetPrefs.stationNameLong = widgetPrefs.getString("appwidget_" + appWidgetId + "stationNameLong", nullValues ? "null" : defaultStationName);
        // Without nullValues, an unsaved filter reads back as real null, meaning no filter.
        trainListWidgetPrefs.filterSignature = widgetPrefs.getString("appwidget_" + appWidgetId + "filterSignature", nullValues ? "null" : null);
        trainListWidgetPrefs.filterNameShort = widgetPrefs.getString("appwidget_" + appWidgetId + "filterNameShort", nullValues ? "null" : null);
        trainListWidgetPrefs.filterNameLong = widgetPrefs.getString("appwidget_" + appWidgetId + "filterNameLong", nullValues ? "null" : null);
        trainListWidgetPrefs.showVia = widgetPrefs.getBoolean("appwidget_" + appWidgetId + "showVia", defaultShowVia);
        trainListWidgetPrefs.isDepartures = widgetPrefs.getBoolean("appwidget_" + appWidgetId + "isDepartures", defaultIsDepartures);
        return trainListWidgetPrefs;
    }

    /**
     * Removes every key savePrefs writes for this id, plus the bare "appwidget_<id>" key.
     */
    static void deletePrefs(Context context, int appWidgetId) {
        SharedPreferences.Editor prefsEditor = context.getSharedPreferences("com.elvitra.tagtavlan.TrainListWidget", Context.MODE_PRIVATE).edit();
        prefsEditor.remove("appwidget_" + appWidgetId);
        prefsEditor.remove("appwidget_" + appWidgetId + "stationSignature");
        prefsEditor.remove("appwidget_" + appWidgetId + "stationNameShort");
        prefsEditor.remove("appwidget_" + appWidgetId + "stationNameLong");
        prefsEditor.remove("appwidget_" + appWidgetId + "filterSignature");
        prefsEditor.remove("appwidget_" + appWidgetId + "filterNameShort");
        prefsEditor.remove("appwidget_" + appWidgetId + "filterNameLong");
        prefsEditor.remove("appwidget_" + appWidgetId + "showVia");
        prefsEditor.remove("appwidget_" + appWidgetId + "isDepartures");
        prefsEditor.apply();
    }

    /**
     * With a null context only the enabled state changes and the text colour stays as it was.
     */
    final void setButtonEnabled(@Nullable Context context, Button button, boolean isEnabled) {
        button.setEnabled(isEnabled);
        if(context != null) {
            int color = ContextCompat.getColor(context, isEnabled ? R.color.colorAccent : R.color.colorTextDisabled);
            button.setTextColor(color);
        }
    }

    @Override
    public void onSourceSelected(String signature, String station) {
    }

    @Override
    public void onSourceDismissed() {
    }

    /**
     * A null station resets the filter spinner to position 0, the no-filtering entry.
     */
    @Override
    public void onFilterSelected(@Nullable String station) {
        if(station == null) filterSpinner.setSelection(0);
    }

    @Override
    public void onFilterDialogDismissed() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);
        // Without a network the screen is finished straight away, leaving the cancelled result set
        // above.
        if(!Common.isNetworkConnected(this)) {
            Toast.makeText(this, R.string.w_no_network, Toast.LENGTH_LONG).show();
            finish();
        }
        setContentView(R.layout.train_list_widget_configure);
        stationSpinner = findViewById(R.id.w_station_spinner);
        filterLabel = findViewById(R.id.w_filter_text);
        filterSpinner = findViewById(R.id.w_filter_spinner);
        showViaSwitch = findViewById(R.id.w_show_via);
        departuresButton = findViewById(R.id.w_departures);
        arrivalsButton = findViewById(R.id.w_arrivals);
        infoText = findViewById(R.id.w_info);
        addButton = findViewById(R.id.add_button);
        cancelButton = findViewById(R.id.cancel_button);
        final TrainListWidgetConfigureActivity activity = this;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // Find the widget id from the intent.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // Passing false gives real defaults, not "null" text, so the controls start from usable
        // values.
        final TrainListWidgetPrefs trainListWidgetPrefs = loadPrefs(this, appWidgetId, false);

        List<String> stationNames = new ArrayList<>();
        // Single placeholder entry, disabled until the background load replaces the adapter.
        stationNames.add(0, getString(R.string.loading));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, stationNames);
        stationSpinner.setIsWidget(true);
        stationSpinner.setAdapter(adapter);
        stationSpinner.setEnabled(false);

        stationSpinner.setOnDialogShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // While the station dialog is open, the filter spinner is marked as having a
                // dialog showing; the dismiss listener below clears the flag.
                filterSpinner.setDialogShowing(true);
                SourceDialogFragment sourceDialogFragment = new SourceDialogFragment(true);
                stationSpinner.setSearchableListDialog(sourceDialogFragment);
                List<String> items = stationSpinner.getItems();
                // The "gps_list" setting chooses between showing the items directly and the
                // pending-items variant.
                if(!prefs.getBoolean("gps_list", false)) {
                    sourceDialogFragment.showWithItems(activity, items.toArray(new String[items.size()]), true);
                } else {
                    sourceDialogFragment.showWithPendingItems(activity, items.toArray(new String[items.size()]), true);
                }
            }
        });

        stationSpinner.setOnDialogDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                filterSpinner.setDialogShowing(false);
            }
        });

        List<String> filterNames = new ArrayList<>();
        filterNames.add(0, getString(R.string.loading));
        ArrayAdapter<String> filterAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, filterNames);
        filterSpinner.setIsWidget(true);
        filterSpinner.setAdapter(filterAdapter);
        filterSpinner.setEnabled(false);
        // Position 0 of the filter list becomes the no-filtering entry once loadRunnable builds
        // it.
        filterSpinner.setSkipFirstItemInList(true);

        filterSpinner.setOnDialogShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                stationSpinner.setDialogShowing(true);
                FilterDialogFragment filterDialogFragment = new FilterDialogFragment(true);
                filterSpinner.setSearchableListDialog(filterDialogFragment);
                List<String> items = filterSpinner.getItems();
                if(!prefs.getBoolean("gps_list", false)) {
                    // The fifth argument is "-" when a real filter is selected (position above 0),
                    // otherwise null.
                    filterDialogFragment.showFilter(activity, (Serializable)items, departuresButton.isChecked(), (String) stationSpinner.getSelectedItem(), filterSpinner.getSelectedItemPosition() > 0 ? "-" : null, true);
                } else {
                    // In the gps_list variant the dialog also gets the signature of the selected
                    // station.
                    filterDialogFragment.showFilterForStation(activity, (Serializable)items, departuresButton.isChecked(), (String) stationSpinner.getSelectedItem(), filterSpinner.getSelectedItemPosition() > 0 ? "-" : null, stationManager.getSignatureByName(activity, (String) stationSpinner.getSelectedItem()), true);
                }
            }
        });

        filterSpinner.setOnDialogDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                stationSpinner.setDialogShowing(false);
            }
        });

        showViaSwitch.setChecked(trainListWidgetPrefs.showVia);

        // Registered before the initial check below, so checking departures there already sets the
        // label and the filter hint.
        departuresButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Departures label the filter "to via", arrivals "from via", with a colon
                // appended.
                filterLabel.setText(getString(isChecked ? R.string.to_via_c : R.string.from_via_c) + ":");
                filterSpinner.setText(getString(isChecked ? R.string.filter_info_to : R.string.filter_info_from, stationSpinner.getSelectedItem()));
            }
        });

        if(trainListWidgetPrefs.isDepartures) departuresButton.setChecked(true);
        else arrivalsButton.setChecked(true);

        // The info text gains a note on whether updates are limited to Wi-Fi.
        String wifiInfo = getString(Common.isWifiOnlyUpdate(prefs) ? R.string.w_wifi_only_on : R.string.w_wifi_only_off);
        infoText.setText(infoText.getText() + " " + wifiInfo);

        setButtonEnabled(activity, addButton, false);

        addButton.setOnClickListener(addClickListener);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });


        // Rebuilds the filter list on the UI thread: a no-filtering entry, then every station name
        // except the selected station. It keeps the current filter if one is chosen; otherwise it
        // falls back to the saved filter from loadPrefs.
        final Runnable loadRunnable = new Runnable() {
            @Override
            public void run() {
                filterSpinner.setText(getString(departuresButton.isChecked() ? R.string.filter_info_to : R.string.filter_info_from, stationSpinner.getSelectedItem()));
                // An empty name list means loading failed, so a no-network snackbar is shown
                // instead.
                String[] names = stationManager.getSortedNames(activity, false);
                if(names.length > 0) {
                    String requestedName = null;
                    Object filterObj = filterSpinner.getSelectedItem();
                    Object sourceObj = stationSpinner.getSelectedItem();

                    // A filter is already chosen: keep it only if it is a different station from
                    // the source.
                    if(filterSpinner.getSelectedItemPosition() > 0) {
                        if(filterObj instanceof String && sourceObj instanceof String && !filterObj.equals(sourceObj)) {
                            requestedName = ((String) filterObj);
                        }
                    } else {
                        // Nothing chosen yet: try the saved filter signature's full name.
                        requestedName = stationManager.getFullName(activity, trainListWidgetPrefs.filterSignature);
                    }

                    // Make sure we actually have a valid filter
                    if(requestedName != null && !(sourceObj instanceof String && !requestedName.equals(sourceObj))) {
                        requestedName = null;
                    }

                    List<String> filterList = new ArrayList<>();
                    filterList.add(getString(R.string.no_filtering));
                    filterList.addAll(Arrays.asList(names));
                    // Removing the source means a station cannot be its own filter; a source of
                    // literal "null" is left in place.
                    if(sourceObj instanceof String && !sourceObj.equals("null")) {
                        filterList.remove(sourceObj);
                    }
                    ArrayAdapter<String> filterListAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, filterList);
                    filterSpinner.setAdapter(filterListAdapter);
                    // No match in the new list leaves the adapter's default selection, the
                    // no-filtering entry.
                    if(requestedName != null) {
                        for (int i = 0; i < filterList.size(); i++) {
                            if(requestedName.equals(filterList.get(i))) {
                                filterSpinner.setSelection(i);
                                break;
                            }
                        }
                    }
                    filterSpinner.setEnabled(true);
                    setButtonEnabled(activity, addButton, true);
                } else {
                    Common.showSnackbar(findViewById(R.id.w_configure), null, getString(R.string.no_network), Snackbar.LENGTH_LONG, true);
                }
            }
        };

        stationSpinner.setOnSearchableItemClickListener(new SearchableListDialog.SearchableItem() {
            @Override
            public void onSearchableItemClicked(Object item, int position) {
                // Any new station pick rebuilds the filter list so the picked station drops out of
                // it.
                loadRunnable.run();
            }
        });

        // Station loading runs off the main thread; view changes are posted back with
        // runOnUiThread, since Android views must be touched on the UI thread.
        Thread loadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                stationManager.ensureLoaded(activity);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String[] names = stationManager.getSortedNames(activity, false);
                        if(names.length > 0) {
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, names);
                            stationSpinner.setAdapter(adapter);
                            // Restores the saved station by matching its full name; no match
                            // leaves the first name selected.
                            String requestedName = stationManager.getFullName(activity, trainListWidgetPrefs.stationSignature);
                            if(requestedName != null) {
                                for (int i = 0; i < names.length; i++) {
                                    if(requestedName.equals(names[i])) {
                                        stationSpinner.setSelection(i);
                                        break;
                                    }
                                }
                            }
                            stationSpinner.setEnabled(true);
                            setButtonEnabled(activity, addButton, true);
                        } else {
                            Common.showSnackbar(findViewById(R.id.w_configure), null, getString(R.string.no_network), Snackbar.LENGTH_LONG, true);
                        }

                        // Runs only after the station adapter and selection are in place, so the
                        // filter list leaves out the restored station. It runs even when loading
                        // failed, which then shows the snackbar a second time.
                        loadRunnable.run();
                    }
                });
            }
        });

        loadThread.start();
    }

    /**
     * Turns the spinner names back into signatures and looks up short and long names for both the
     * station and the filter. With filter position 0, all three filter fields are null, which
     * clears any stored filter.
     */
    View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TrainListWidgetConfigureActivity context = TrainListWidgetConfigureActivity.this;

            // Save the current settings
            String signature = stationManager.getSignatureByName(context, (String) stationSpinner.getSelectedItem());
            String nameShort = stationManager.getName(context, signature, false);
            String nameLong = stationManager.getName(context, signature, true);
            String filterSignature;
            String filterNameShort;
            String filterNameLong;
            if(filterSpinner.getSelectedItemPosition() > 0) {
                filterSignature = stationManager.getSignatureByName(context, (String) filterSpinner.getSelectedItem());
                filterNameShort = stationManager.getName(context, filterSignature, false);
                filterNameLong = stationManager.getName(context, filterSignature, true);
            } else {
                filterSignature = null;
                filterNameShort = null;
                filterNameLong = null;
            }
            boolean showVia = showViaSwitch.isChecked();
            // Departures is taken as anything but arrivals being checked.
            boolean isDepartures = !arrivalsButton.isChecked();
            TrainListWidgetConfigureActivity.savePrefs(context, appWidgetId, signature, nameShort, nameLong, filterSignature, filterNameShort, filterNameLong, showVia, isDepartures);

            // It is the responsibility of the configuration activity to update the app widget
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // The widget is drawn right away with the new settings, before the host gets the
            // result.
            TrainListWidget.updateWidget(context, appWidgetManager, appWidgetId);

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only this request code is passed on. An empty result array counts as not granted, as
        // does any first result other than PERMISSION_GRANTED.
        if (requestCode == 33826) {
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            locationFetcher.onPermissionsResult(granted);
        }
    }

    public LocationFetcher getLocationFetcher() {
        return locationFetcher;
    }
}
