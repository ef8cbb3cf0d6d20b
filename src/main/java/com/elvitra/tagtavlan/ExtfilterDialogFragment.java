/*
 * Shows a dialog that collects an extended train-list filter from four pickers (a via station,
 * train types, train numbers and operators) and hands it to the hosting activity. The filter lives
 * in this fragment's fields. They are seeded from the arguments bundle, or from saved state after
 * recreation. Each row click opens a child picker with setTargetFragment and its own request code,
 * and onActivityResult writes the picker's answer back into the matching field and summary text.
 * The dialog buttons then pass the current or a cleared filter to ExtfilterListener, and dismissal
 * is reported separately through onFilterDialogDismissed.
 */
package com.elvitra.tagtavlan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class ExtfilterDialogFragment extends DialogFragment {
    /**
     * Set in onAttach from the host activity, and used by the positive and neutral buttons and by
     * onDismiss.
     */
    private ExtfilterListener filterListener;
    /**
     * Comes from the one-argument constructor, or is resolved from the host activity when the
     * station row is clicked with the gps_list preference on.
     */
    private LocationFetcher locationFetcher;
    /**
     * Kept so onActivityResult can find the summary TextViews to refresh after a picker returns.
     */
    private View dialogView;

    /**
     * A null or empty list means no filtering for that criterion. Each include flag picks the
     * including or excluding wording and is passed unchanged to the listener.
     */
    private String filterSignature = null;
    private String filterName = null;
    private ArrayList trains = null;
    private boolean trainsInclude = true;
    private ArrayList products = null;
    private boolean productsInclude = true;
    private ArrayList operators = null;
    private boolean operatorsInclude = true;

    /**
     * True from the moment a picker is added until onActivityResult runs. Row clicks are ignored
     * meanwhile, so only one picker is open at a time.
     */
    private boolean pickerOpen = false;

    /**
     * Implemented by the host activity. onFilterChanged gets the whole filter at once, and a
     * cleared filter arrives as nulls with every include flag true.
     */
    public interface ExtfilterListener {
        void onFilterChanged(String filterSignature, ArrayList trains, boolean trainsInclude,
                             ArrayList products, boolean productsInclude,
                             ArrayList operators, boolean operatorsInclude);
        void onFilterDialogDismissed();
    }

    /**
     * When the fragment manager recreates the fragment it uses the no-argument constructor, which
     * leaves locationFetcher null until the station row resolves one.
     */
    public ExtfilterDialogFragment(LocationFetcher locationFetcher) {
        this.locationFetcher = locationFetcher;
    }

    public ExtfilterDialogFragment() {
    }

    /**
     * Called from the OnShowListener, because getButton can only return the buttons once the
     * dialog has been shown. The accent colour is applied only while a context is attached.
     */
    private void styleOkButton(AlertDialog alertDialog) {
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        if (getContext() != null) {
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        }
    }

    /**
     * Label precedence is the display name, else the raw signature, else the no-filtering string.
     * Example: name null and signature "X" shows "X"; both null shows no filtering.
     */
    private void setFilterValueText(TextView textView, String filterName, String filterSignature) {
        if (filterName == null)
            filterName = filterSignature != null ? filterSignature : getString(R.string.no_filtering);
        textView.setText(filterName);
    }

    /**
     * A null or empty list shows no filtering whatever the flag. Otherwise the values are joined
     * with ", " into the including or excluding template. Example: ["A","B"] with include true
     * fills the including string with "A, B".
     */
    private void setIncludeExcludeText(TextView textView, Collection ie, boolean include) {
        String text = (ie != null && ie.size() > 0) ?
                getString(include ? R.string.including :  R.string.excluding, TextUtils.join(", ", ie)) :
                getString(R.string.no_filtering);
        textView.setText(text);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Non-activity contexts are skipped, leaving filterListener null. An activity that lacks
        // the interface fails at once with a ClassCastException that names it.
        if (!(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;
        try {
            filterListener = (ExtfilterListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ExtfilterListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the in-progress filter under the same keys onCreateDialog reads, so picker choices
     * survive recreation instead of reverting to the original arguments. trains_include is always
     * written, and it is the key onCreateDialog uses to recognise saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("filter_signature", filterSignature);
        outState.putString("filter_name", filterName);
        outState.putStringArrayList("trains", trains);
        outState.putBoolean("trains_include", trainsInclude);
        outState.putStringArrayList("products", products);
        outState.putBoolean("products_include", productsInclude);
        outState.putStringArrayList("operators", operators);
        outState.putBoolean("operators_include", operatorsInclude);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Direction, station list and current station are read before arguments may be swapped for
        // saved state, so they always come from getArguments()'s bundle.
        Bundle arguments = getArguments();
        boolean isDepartures = arguments.getBoolean("is_departures");
        final String[] stations = arguments.getStringArray("stations");
        final String stationSignature = arguments.getString("station_signature");
        final String stationName = arguments.getString("station_name");
        // Saved state replaces the arguments only when it holds this fragment's keys. A bundle
        // from another source falls through to the original arguments.
        if (savedInstanceState != null && savedInstanceState.containsKey("trains_include")) {
            arguments = savedInstanceState;
        }
        // Bundle.getBoolean returns false for a missing key, so arguments without the include keys
        // start every criterion in excluding mode.
        filterSignature = arguments.getString("filter_signature");
        filterName = arguments.getString("filter_name");
        trains = arguments.getStringArrayList("trains");
        trainsInclude = arguments.getBoolean("trains_include");
        products = arguments.getStringArrayList("products");
        productsInclude = arguments.getBoolean("products_include");
        operators = arguments.getStringArrayList("operators");
        operatorsInclude = arguments.getBoolean("operators_include");
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(getActivity(), R.style.DialogTheme);
        // With this preference on, the station picker opens in location mode instead of showing
        // the plain list.
        boolean gpsList = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("gps_list", false);
        dialogView = View.inflate(getContext(), R.layout.dialog_extfilter, null);
        TextView filterLabel = dialogView.findViewById(R.id.extfilter_filter_label);
        // Departures get the "to via" label and arrivals the "from via" label.
        filterLabel.setText(getString((isDepartures) ? R.string.to_via_c : R.string.from_via_c));
        dialogView.findViewById(R.id.extfilter_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pickerOpen)
                    return;
                // false marks this as a non-widget picker. The target fragment and request code
                // route its answer to the station case of onActivityResult.
                FilterDialogFragment filterDialog = new FilterDialogFragment(false);
                filterDialog.setTargetFragment(ExtfilterDialogFragment.this, 4311900);
                // Copies the station array so the current station can be dropped without touching
                // the arguments. Removal matches the full name StationManager gives for the
                // signature, so only an entry equal to that string is dropped.
                ArrayList<String> stationList = new ArrayList<>();
                stationList.addAll(Arrays.asList(stations));
                if (stationSignature != null) {
                    String stationFullName = StationManager.instance().getFullName(getContext(), stationSignature);
                    stationList.remove(stationFullName);
                }
                // Plain mode shows the copied list directly. Location mode hands it over as the
                // fallback list while the picker looks for nearby stations.
                if (!gpsList) {
                    filterDialog.showFilter(getActivity(), stationList, isDepartures, stationName, filterSignature, false);
                } else {
                    // Reuses the host's LocationFetcher when the host is one of the two list
                    // activities, and otherwise creates a new one. The lookup runs only while the
                    // field is still null.
                    if (locationFetcher == null) {
                        FragmentActivity parentActivity = getActivity();
                        if (parentActivity != null) {
                            if (parentActivity instanceof TrainListActivity) {
                                locationFetcher = ((TrainListActivity)parentActivity).getLocationFetcher();
                            } else if (parentActivity instanceof TrainListWidgetConfigureActivity) {
                                locationFetcher = ((TrainListWidgetConfigureActivity)parentActivity).getLocationFetcher();
                            } else {
                                locationFetcher = new LocationFetcher();
                            }
                        } else {
                            locationFetcher = new LocationFetcher();
                        }
                    }
                    filterDialog.showFilterForStation(getActivity(), stationList, isDepartures, stationName, filterSignature, stationSignature, false);
                }
                // Set only after the picker has been added, and cleared only in onActivityResult.
                pickerOpen = true;
            }
        });
        TextView filterValue = dialogView.findViewById(R.id.extfilter_filter_value);
        setFilterValueText(filterValue, filterName, filterSignature);
        dialogView.findViewById(R.id.extfilter_type).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pickerOpen)
                    return;
                // Each include/exclude picker receives the current list and flag under the shared
                // keys ie_selected and ie_include and answers with the same keys. Only the request
                // code tells the three rows apart.
                Fragment ieDialog = new TrainTypeDialogFragment();
                ieDialog.setTargetFragment(ExtfilterDialogFragment.this, 4311902);
                Bundle args = new Bundle();
                args.putStringArrayList("ie_selected", products);
                args.putBoolean("ie_include", productsInclude);
                ieDialog.setArguments(args);
                // commitAllowingStateLoss lets the picker be added even after the activity has
                // saved its state, where a plain commit would throw.
                getActivity().getSupportFragmentManager().beginTransaction().add(ieDialog, "products").commitAllowingStateLoss();
                pickerOpen = true;
            }
        });
        TextView productValue = dialogView.findViewById(R.id.extfilter_type_value);
        setIncludeExcludeText(productValue, products, productsInclude);
        dialogView.findViewById(R.id.extfilter_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pickerOpen)
                    return;
                Fragment ieDialog = new TrainNumberDialogFragment();
                ieDialog.setTargetFragment(ExtfilterDialogFragment.this, 4311901);
                Bundle args = new Bundle();
                args.putStringArrayList("ie_selected", trains);
                args.putBoolean("ie_include", trainsInclude);
                ieDialog.setArguments(args);
                getActivity().getSupportFragmentManager().beginTransaction().add(ieDialog, "number").commitAllowingStateLoss();
                pickerOpen = true;
            }
        });
        TextView trainsValue = dialogView.findViewById(R.id.extfilter_id_value);
        setIncludeExcludeText(trainsValue, trains, trainsInclude);
        dialogView.findViewById(R.id.extfilter_operator).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pickerOpen)
                    return;
                Fragment ieDialog = new OperatorDialogFragment();
                ieDialog.setTargetFragment(ExtfilterDialogFragment.this, 4311903);
                Bundle args = new Bundle();
                args.putStringArrayList("ie_selected", operators);
                args.putBoolean("ie_include", operatorsInclude);
                ieDialog.setArguments(args);
                getActivity().getSupportFragmentManager().beginTransaction().add(ieDialog, "operators").commitAllowingStateLoss();
                pickerOpen = true;
            }
        });
        TextView operatorsValue = dialogView.findViewById(R.id.extfilter_operator_value);
        setIncludeExcludeText(operatorsValue, operators, operatorsInclude);
        dialogBuilder.setView(dialogView);
        // Sends the fields as they stand after any picker results.
        dialogBuilder.setPositiveButton(getString(R.string.do_filter), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                filterListener.onFilterChanged(filterSignature, trains, trainsInclude,
                        products, productsInclude, operators, operatorsInclude);
            }
        });
        // The empty handler just closes the dialog; onDismiss still notifies the listener.
        dialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        // Disable is offered only when something is set: a station name or signature, or a
        // non-empty list. Example: trains is an empty list and everything else is null, so there
        // is no Disable button.
        if ((filterSignature != null || filterName != null) ||
                (trains != null && trains.size() > 0) ||
                (products != null && products.size() > 0) ||
                (operators != null && operators.size() > 0)) {
            dialogBuilder.setNeutralButton(getString(R.string.disable), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Clearing resets every include flag to true, the same default the picker
                    // results fall back to when the flag extra is missing.
                    filterListener.onFilterChanged(null, null, true, null, true, null, true);
                }
            });
        }
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setTitle(R.string.action_filter);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                styleOkButton(alertDialog);
            }
        });
        return alertDialog;
    }

    /**
     * Runs after every button and after cancel, so the listener hears about closing whatever the
     * outcome.
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        filterListener.onFilterDialogDismissed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cleared before the result is examined, so a cancelled picker or an unmatched request
        // code still unlocks the rows.
        pickerOpen = false;
        // the picker dialogs report 0 for a selection and 1 for cancel
        switch (requestCode) {
            case 4311900:
                //Filter
                if (resultCode == 0 && intent != null) {
                    filterSignature = intent.getStringExtra("filter_signature");
                    filterName = intent.getStringExtra("filter_name");
                    TextView filterValue = dialogView.findViewById(R.id.extfilter_filter_value);
                    setFilterValueText(filterValue, filterName, filterSignature);
                }
            break;
            case 4311901:
                //Train
                if (resultCode == 0 && intent != null) {
                    // A missing list extra gives null, which the summary shows as no filtering. A
                    // missing flag defaults to including.
                    trains = intent.getStringArrayListExtra("ie_selected");
                    trainsInclude = intent.getBooleanExtra("ie_include", true);
                    TextView trainsValue = dialogView.findViewById(R.id.extfilter_id_value);
                    setIncludeExcludeText(trainsValue, trains, trainsInclude);
                }
            break;
            case 4311902:
                //Type
                if (resultCode == 0 && intent != null) {
                    products = intent.getStringArrayListExtra("ie_selected");
                    productsInclude = intent.getBooleanExtra("ie_include", true);
                    TextView productValue = dialogView.findViewById(R.id.extfilter_type_value);
                    setIncludeExcludeText(productValue, products, productsInclude);
                }
            break;
            case 4311903:
                //Operators
                if (resultCode == 0 && intent != null) {
                    operators = intent.getStringArrayListExtra("ie_selected");
                    operatorsInclude = intent.getBooleanExtra("ie_include", true);
                    TextView operatorsValue = dialogView.findViewById(R.id.extfilter_operator_value);
                    setIncludeExcludeText(operatorsValue, operators, operatorsInclude);
                }
            break;
        }
    }
}
