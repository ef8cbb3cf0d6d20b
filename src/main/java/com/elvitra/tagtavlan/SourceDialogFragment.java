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

/**
 * Station picker. It either shows a ready list, or starts empty and is filled once a location
 * result arrives, with "items_bak" as the fallback list.
 */
public class SourceDialogFragment extends SearchableListDialog implements SearchableListDialog.SearchableItem, LocationFetcher.LocationCallback{

    public interface SourceDialogListener {
        void onSourceSelected(String signature,String source_name);
        void onSourceDismissed();
    }
    private SourceDialogListener listener;
    public SourceDialogFragment () {
        super();
    }

    public SourceDialogFragment (boolean z) {
        Z0 = z;
    }


    @Override
    public void A0(Context context) {
        super.A0(context);
        // For a non-Activity context the listener is left unset.
        if (!(context instanceof Activity)) return;
        Activity activity=(Activity) context;
        try {
            // The hosting activity must implement SourceDialogListener. Otherwise attaching fails
            // with a ClassCastException naming the activity.
            listener = (SourceDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement SourceDialogListener");
        }
    }


    @Override
    public void onResult(List locations) {
        Serializable results=null;
        // A null or empty result falls back to the full list stored under "items_bak".
        if (locations!=null && locations.size()>0) {
            // LinkedHashMap keeps entries in the order of the locations list.
            results=new LinkedHashMap();
            // Distances are divided by 1000 and shown with one decimal, for example 1234 → "1.2
            // km" and 15600 → "15.6 km".
            NumberFormat formatter = new DecimalFormat("#0.0");
            for (Object item:locations) {
                Pair location=(Pair)item;
                ((LinkedHashMap)results).put(location.a,formatter.format(((double)location.b)/1000)+" km");
            }
        } else {
            results =
                    (Serializable) Arrays.asList(C().getStringArray("items_bak"));
        }

        final Serializable items=results;
        // If w0 is null, a thread waits one second and tries once more. If it is still null then,
        // the result is dropped.
        if (this.w0!=null) {
            this.w0.post(new Runnable() {
                @Override
                public void run() {
                    Bundle args = new Bundle();
                    // Setting "loaded" to true keeps j2 from starting another location request
                    // when the dialog is rebuilt.
                    args.putSerializable("items", items);
                    args.putBoolean("loaded", true);
                    O1(args);
                    H2();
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
                    if (w0!=null) {
                        w0.post(new Runnable() {
                            @Override
                            public void run() {
                                Bundle args = new Bundle();
                                args.putSerializable("items", items);
                                args.putBoolean("loaded", true);
                                O1(args);
                                H2();
                            }
                        });
                    }
                }
            }).start();
        }

    }
    @Override
    public Dialog j2(Bundle savedInstanceState) {
        // A location fetch starts only for a pending list ("loaded" false) that carries a fallback
        // list.
        if (C()!=null && !C().getBoolean("loaded")) {
            if (C().containsKey("items_bak")) {
                FragmentActivity activity = x();
                // TrainListActivity and TrainListWidgetConfigureActivity supply their own fetcher.
                // Any other host, or none, gets a new one.
                LocationFetcher fetcher = (activity!=null) ? (
                        (activity instanceof TrainListActivity) ? ((TrainListActivity) activity).getLocationFetcher() :
                                (activity instanceof TrainListWidgetConfigureActivity) ? ((TrainListWidgetConfigureActivity) activity).getLocationFetcher() :
                                        new LocationFetcher()
                )
                        : new LocationFetcher();
                // 33826 is a different request code from the 33825 used on the settings screen.
                fetcher.requestLocationPermission(x(), 33826, this); // Request & fetch location
            }
        }
        // In widget mode only the title differs, and X2(this) is not called.
        if (C()!=null && C().getBoolean("is_widget")) {
            f3(f0(R.string.w_station_for_widget)); // Prompt user to select station for widget...
        }
        else {
            X2(this);
            f3(f0(R.string.action_select_station));
        }
        // The handler is empty, so cancel only closes the dialog.
        L2(f0(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }
            );
        c3(f0(R.string.search));
        return super.j2(savedInstanceState);
    }

    public void showWithItems (Activity activity, String[] items, boolean is_widget) {
        Bundle args = new Bundle();
        args.putBoolean("is_widget", is_widget);
        args.putSerializable("items", (Serializable) Arrays.asList(items));
        args.putBoolean("loaded", true);
        O1(args);
        AppCompatActivity a_activity = (AppCompatActivity) activity;
        a_activity.N().l().e(this, "source").i();
    }
    public void showWithPendingItems (Activity activity, String[] items, boolean is_widget) {
        Bundle args = new Bundle();
        args.putBoolean("is_widget", is_widget);
        // The list starts empty. "items_bak" keeps the full list for the fallback in onResult.
        args.putSerializable("items", new ArrayList());
        args.putStringArray("items_bak", items);
        args.putBoolean("loaded", false);
        O1(args);
        AppCompatActivity a_activity = (AppCompatActivity) activity;
        a_activity.N().l().e(this, "source").i();
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        listener.onSourceDismissed();
    }

    @Override
    public void q(Object item, int position) {
        String source=(String)item;
        // Empty entries and the no_network placeholder are ignored, so no signature lookup happens
        // for them.
        if (source==null || source.length()==0 || source.equals(f0(R.string.no_network))) return;
        listener.onSourceSelected(StationManager.instance().getSignatureByName(E(),source),source);
    }
}
