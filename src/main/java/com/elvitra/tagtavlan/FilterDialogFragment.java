/*
 * Station picker built on SearchableListDialog, opened either with a ready list (showFilter) or in
 * location mode (showFilterForStation). Location mode starts with an empty list, asks a
 * LocationFetcher for nearby stations, and swaps in a distance-labelled map when onResult arrives.
 * The arguments bundle is the shared state between these steps. loaded tells onCreateDialog
 * whether a location request is still due, and items_bak keeps the plain list for when the
 * location result is empty. A tapped station name is turned into a signature through
 * StationManager before it is reported.
 */
package com.elvitra.tagtavlan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.toptoche.searchablespinnerlibrary.SearchableListDialog;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Searchable station picker. If the host implements FilterDialogListener, results go to it.
 * Otherwise they go to getTargetFragment() through onActivityResult with getTargetRequestCode(): 0 and an intent on a choice, 1 and
 * null on cancel.
 */
public class FilterDialogFragment extends SearchableListDialog
        implements SearchableListDialog.SearchableItem, LocationFetcher.LocationCallback {
    /**
     * Empty until onCreateDialog reads station_name from the arguments.
     */
    private String stationName = "";
    private boolean isDepartures;
    /**
     * Set in onAttach only when the activity implements the interface. While it is null, results
     * go to the target fragment.
     */
    private FilterDialogListener listener;

    public interface FilterDialogListener {
        void onFilterSelected(String signature);
        void onFilterDialogDismissed();
    }

    public FilterDialogFragment(boolean widget) {
        // The flag is stored in the inherited isWidget field.
        isWidget = widget;
    }

    public FilterDialogFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;
        // listener stays null when the activity does not implement the interface, and results are
        // then sent to getTargetFragment().
        if (activity instanceof FilterDialogListener) {
            try {
                listener = (FilterDialogListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement FilterDialogListener");
            }
        }
    }

    @Override
    public void onResult(List result) {
        // Each entry is read as a Pair of station name and distance, divided by 1000 and labelled
        // km with one decimal. Example: 1234.0 becomes "1.2 km". LinkedHashMap keeps the order of
        // the result list.
        final Serializable items;
        if (result != null && result.size() > 0) {
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            NumberFormat dFormat = new DecimalFormat("#0.0");
            for (Object entry : result) {
                Pair<String, Double> dPair = (Pair<String, Double>) entry;
                String key = dPair.first;
                String value = dFormat.format(dPair.second / 1000.0) + " km";
                map.put(key, value);
            }
            // Drops the station the list is shown for, matched by full name, as the caller does
            // for the plain list.
            String stationSignature = getArguments().getString("station_signature");
            if (stationSignature != null) {
                String stationFullName = StationManager.instance().getFullName(getContext(), stationSignature);
                map.remove(stationFullName);
            }
            items = map;
        } else {
            // A null or empty result falls back to the plain list kept under items_bak.
            items = getArguments().getSerializable("items_bak");
        }
        // Without dialogView there is one retry after one second. If dialogView is still null then, nothing is
        // posted.
        if (dialogView != null) {
            // post moves the update onto the view's UI thread. The replacement bundle holds only
            // items and loaded=true, so a recreated dialog does not request a location again.
            dialogView.post(new Runnable() {
                @Override
                public void run() {
                    Bundle args = new Bundle();
                    args.putSerializable("items", items);
                    args.putBoolean("loaded", true);
                    setArguments(args);
                    refresh();
                }
            });
        } else {
            // view not created yet: retry once after a delay
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // An interrupted sleep is ignored and the dialogView check still runs.
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        Common.ignoreException(e);
                    }
                    if (dialogView != null) {
                        dialogView.post(new Runnable() {
                            @Override
                            public void run() {
                                Bundle args = new Bundle();
                                args.putSerializable("items", items);
                                args.putBoolean("loaded", true);
                                setArguments(args);
                                refresh();
                            }
                        });
                    }
                }
            }).start();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // The location lookup starts only for bundles from showFilterForStation that have not yet
        // received a result. This fragment is passed as the callback, so onResult follows, and
        // 33826 is the request code handed to requestLocationPermission.
        if (arguments != null && !arguments.getBoolean("loaded") && arguments.containsKey("items_bak")) {
            LocationFetcher locationFetcher;
            FragmentActivity parent = getActivity();
            if (parent != null) {
                if (parent instanceof TrainListActivity) {
                    locationFetcher = ((TrainListActivity)parent).getLocationFetcher();
                } else if (parent instanceof TrainListWidgetConfigureActivity) {
                    locationFetcher = ((TrainListWidgetConfigureActivity)parent).getLocationFetcher();
                } else {
                    locationFetcher = new LocationFetcher();
                }
            } else {
                locationFetcher = new LocationFetcher();
            }
            locationFetcher.requestLocationPermission(getActivity(), 33826, this);
        }
        isDepartures = arguments.getBoolean("is_departures");
        stationName = arguments.getString("station_name");
        // Widget mode registers no item click listener here and uses the generic title. Other
        // modes route taps to onSearchableItemClicked.
        if (getArguments() != null && getArguments().getBoolean("is_widget")) {
            setTitle(getString(R.string.action_filter));
        } else {
            setOnSearchableItemClickListener(this);
            setTitle(getString(isDepartures ? R.string.to_via_c : R.string.from_via_c));
        }
        // The info text puts the current station name into the direction-specific template.
        setInfoText(getString((isDepartures ? R.string.filter_info_to : R.string.filter_info_from), stationName));
        // The positive button is labelled Cancel. With a listener it only closes the dialog;
        // otherwise it reports result 1 to the target fragment.
        setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener == null) {
                    Fragment targetFragment = getTargetFragment();
                    if (targetFragment != null)
                        targetFragment.onActivityResult(getTargetRequestCode(), 1, null);
                }
            }
        });
        // Disable is offered only while a station filter is active. It reports a null signature
        // and name, which receivers treat as a cleared filter.
        if (arguments.getString("filter_signature") != null) {
            setDisableButton(getString(R.string.disable), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onFilterSelected(null);
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("filter_signature", (String) null);
                        intent.putExtra("filter_name",(String) null);
                        Fragment targetFragment = getTargetFragment();
                        if (targetFragment != null)
                            targetFragment.onActivityResult(getTargetRequestCode(), 0, intent);
                    }
                }
            });
        }
        // Back or outside-tap cancellation reports the same result 1 as the Cancel button.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener == null) {
                    Fragment targetFragment = getTargetFragment();
                    if (targetFragment != null)
                        targetFragment.onActivityResult(getTargetRequestCode(), 1, null);
                }
            }
        });
        setSearchHint(getString(R.string.search));
        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * loaded true means no location request is made, and the given items are shown as they are.
     * The activity must be an AppCompatActivity because of the cast.
     */
    public void showFilter(Activity activity, Serializable items, boolean isDepartures,
                           String stationName, String filterSignature, boolean widget) {
        Bundle args = new Bundle();
        args.putBoolean("is_widget", widget);
        args.putSerializable("items", items);
        args.putBoolean("is_departures", isDepartures);
        args.putString("station_name", stationName);
        args.putString("filter_signature", filterSignature);
        args.putBoolean("loaded", true);
        setArguments(args);
        ((AppCompatActivity)activity).getSupportFragmentManager().beginTransaction().add(this, "filter").commitAllowingStateLoss();
    }

    /**
     * Starts with an empty item list and keeps the real list under items_bak. loaded false makes
     * onCreateDialog start the location request.
     */
    public void showFilterForStation(Activity activity, Serializable items, boolean isDepartures,
                                     String stationName, String filterSignature, String stationSignature, boolean widget) {
        Bundle args = new Bundle();
        args.putBoolean("is_widget", widget);
        args.putSerializable("items", new ArrayList<String>());
        args.putBoolean("is_departures", isDepartures);
        args.putString("station_name", stationName);
        args.putString("filter_signature", filterSignature);
        args.putString("station_signature", stationSignature);
        args.putSerializable("items_bak", items);
        args.putBoolean("loaded", false);
        setArguments(args);
        ((AppCompatActivity)activity).getSupportFragmentManager().beginTransaction().add(this, "filter").commitAllowingStateLoss();
    }

    /**
     * Only the listener hears of dismissal. A target fragment learns of closing through the cancel
     * and result callbacks instead.
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onFilterDialogDismissed();
        }
    }

    @Override
    public void onSearchableItemClicked(Object item, int position) {
        String station = (String)item;
        // Ignores empty strings and the no-network placeholder entry. The tapped name is sent as
        // filter_name next to the signature StationManager looks up for it.
        if (station != null && station.length() > 0 && !station.equals(getString(R.string.no_network))) {
            if (listener != null) {
                listener.onFilterSelected(StationManager.instance().getSignatureByName(getContext(), station));
            } else {
                Intent intent = new Intent();
                intent.putExtra("filter_signature", StationManager.instance().getSignatureByName(getContext(), station));
                intent.putExtra("filter_name",station);
                Fragment targetFragment = getTargetFragment();
                if (targetFragment != null)
                    targetFragment.onActivityResult(getTargetRequestCode(), 0, intent);
            }
        }
    }
}
