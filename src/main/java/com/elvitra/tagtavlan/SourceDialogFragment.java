/*
 * A station picker built on the searchable list dialog from the searchable spinner library.
 * showWithItems shows a fixed list at once. showWithPendingItems shows an empty list, keeps the
 * full list under "items_bak" and leaves onCreateDialog to start a location lookup. onResult then
 * replaces the arguments with either nearby stations labelled by distance or the backup list, and
 * refreshes the dialog. Selections and dismissals go to the host activity through the
 * SourceDialogListener captured in onAttach.
 */
package com.elvitra.tagtavlan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import com.toptoche.searchablespinnerlibrary.SearchableListDialog;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class SourceDialogFragment extends SearchableListDialog implements SearchableListDialog.SearchableItem, LocationFetcher.LocationCallback{

    /**
     * Implemented by the host activity. onSourceSelected receives the station signature and the
     * name shown in the list; onSourceDismissed is called on every dismissal.
     */
    public interface SourceDialogListener {
        void onSourceSelected(String signature,String sourceName);
        void onSourceDismissed();
    }
    private SourceDialogListener listener;
    public SourceDialogFragment () {
        super();
    }

    /**
     * Sets the inherited isWidget flag; onCreateDialog itself reads widget mode from the
     * "is_widget" argument.
     */
    public SourceDialogFragment (boolean widget) {
        isWidget = widget;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // With a non-Activity context, listener stays null. An Activity that does not implement
        // the interface fails at once with a ClassCastException that names it.
        if (!(context instanceof Activity)) return;
        Activity activity=(Activity) context;
        try {
            listener = (SourceDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement SourceDialogListener");
        }
    }


    /**
     * Each element must be a Pair of a station name and a Double distance. The distance is divided
     * by 1000 and shown with one decimal, so 12500.0 becomes "12.5 km", and LinkedHashMap keeps
     * the order the fetcher gave. A null or empty list falls back to the full list from
     * "items_bak".
     */
    @Override
    public void onResult(List locations) {
        Serializable results=null;
        if (locations!=null && locations.size()>0) {
            results=new LinkedHashMap();
            NumberFormat formatter = new DecimalFormat("#0.0");
            for (Object item:locations) {
                Pair location=(Pair)item;
                ((LinkedHashMap)results).put(location.first,formatter.format(((double)location.second)/1000)+" km");
            }
        } else {
            results =
                    (Serializable) Arrays.asList(getArguments().getStringArray("items_bak"));
        }

        final Serializable items=results;
        // If dialogView is null, a thread waits one second and tries once more. If it is still null then,
        // the result is dropped.
        if (this.dialogView!=null) {
            // post runs the update on the thread that owns the view, because the list is refreshed
            // from there.
            this.dialogView.post(new Runnable() {
                @Override
                public void run() {
                    Bundle args = new Bundle();
                    // Setting "loaded" to true keeps onCreateDialog from starting another location request
                    // when the dialog is rebuilt.
                    args.putSerializable("items", items);
                    args.putBoolean("loaded", true);
                    // The new Bundle holds only "items" and "loaded" and replaces all the earlier
                    // arguments.
                    setArguments(args);
                    refresh();
                }
            });
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ignore) {
                        Common.ignoreException(ignore);
                    }
                    if (dialogView!=null) {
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
        // The lookup starts only for a pending list, that is, when "loaded" is false and
        // "items_bak" exists. A host of one of the two shown activity types lends its own fetcher;
        // any other host gets a new one. The fetcher uses request code 33826 and reports back to
        // this fragment through onResult.
        if (getArguments()!=null && !getArguments().getBoolean("loaded")) {
            if (getArguments().containsKey("items_bak")) {
                FragmentActivity activity = getActivity();
                LocationFetcher fetcher = (activity!=null) ? (
                        (activity instanceof TrainListActivity) ? ((TrainListActivity) activity).getLocationFetcher() :
                                (activity instanceof TrainListWidgetConfigureActivity) ? ((TrainListWidgetConfigureActivity) activity).getLocationFetcher() :
                                        new LocationFetcher()
                )
                        : new LocationFetcher();
                fetcher.requestLocationPermission(getActivity(), 33826, this); // Request & fetch location
            }
        }
        // In widget mode only the title differs, and setOnSearchableItemClickListener(this) is not called.
        if (getArguments()!=null && getArguments().getBoolean("is_widget")) {
            setTitle(getString(R.string.w_station_for_widget)); // Prompt user to select station for widget...
        }
        else {
            setOnSearchableItemClickListener(this);
            setTitle(getString(R.string.action_select_station));
        }
        setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }
            );
        setSearchHint(getString(R.string.search));
        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * "loaded" is true, so no location lookup starts. commitAllowingStateLoss adds the dialog even
     * after the activity has saved its state.
     */
    public void showWithItems (Activity activity, String[] items, boolean widget) {
        Bundle args = new Bundle();
        args.putBoolean("is_widget", widget);
        args.putSerializable("items", (Serializable) Arrays.asList(items));
        args.putBoolean("loaded", true);
        setArguments(args);
        ((AppCompatActivity) activity).getSupportFragmentManager().beginTransaction().add(this, "source").commitAllowingStateLoss();
    }
    /**
     * The dialog opens on an empty list until onResult fills it in.
     */
    public void showWithPendingItems (Activity activity, String[] items, boolean widget) {
        Bundle args = new Bundle();
        args.putBoolean("is_widget", widget);
        args.putSerializable("items", new ArrayList());
        args.putStringArray("items_bak", items);
        args.putBoolean("loaded", false);
        setArguments(args);
        ((AppCompatActivity) activity).getSupportFragmentManager().beginTransaction().add(this, "source").commitAllowingStateLoss();
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Called on every dismissal, including the one after a station is chosen.
        listener.onSourceDismissed();
    }

    @Override
    public void onSearchableItemClicked(Object item, int position) {
        String source=(String)item;
        // Null, empty and the no_network placeholder entry are ignored. Any other name is turned
        // into a station signature through StationManager.
        if (source==null || source.length()==0 || source.equals(getString(R.string.no_network))) return;
        listener.onSourceSelected(StationManager.instance().getSignatureByName(getContext(),source),source);
    }
}
