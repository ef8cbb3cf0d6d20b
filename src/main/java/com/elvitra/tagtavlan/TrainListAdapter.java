/*
 * Shows trains as rows in a RecyclerView, filled from a list of TrainItem and display flags that
 * setTrains stores. The caller must notify the adapter after setTrains or addItem.
 * onBindViewHolder combines those flags with each item to fill the row's texts: advertised and new
 * time, destination, via stations, track, train name, cancellation and deviations. A tap on a row
 * calls back into the owning activity with the item and its formatted train name.
 */
package com.elvitra.tagtavlan;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rows of the main list: time, new time, destination or origin, via, track, train, deviations
 * and cancellation. A tap opens the train.
 */
class TrainListAdapter extends RecyclerView.Adapter<TrainListAdapter.ViewHolder> {
    private final TrainListActivity activity;
    /**
     * Starts as the activity and is replaced by the context given to setTrains. Binding uses it
     * for resources, colors and station-name lookups.
     */
    private Context context;
    private List<TrainItem> items = new ArrayList<>();
    private boolean departures = true;
    private boolean longNames;
    private boolean showVia = true;
    private boolean extendedDelays;
    private boolean newTimeLeft;
    private boolean filtered;
    private boolean endReached;

    TrainListAdapter(TrainListActivity activity) {
        this.activity = activity;
        this.context = activity;
    }

    /**
     * Only stores the list and flags, so the caller has to notify the adapter or dispatch a diff
     * before the rows change.
     */
    void setTrains(Context context, List<TrainItem> trains, boolean departures, int displayMode, int displaySettings, boolean longNames, boolean showVia, boolean extendedDelays, boolean newTimeLeft, boolean filtered, int tabSetting) {
        this.context = context;
        // A new list, so the old one stays intact as the old side of a diff.
        this.items = new ArrayList<>(trains);
        this.departures = departures;
        this.longNames = longNames;
        this.showVia = showVia;
        this.extendedDelays = extendedDelays;
        this.newTimeLeft = newTimeLeft;
        this.filtered = filtered;
    }

    /**
     * Returns the adapter's own list rather than a copy, so changes made through it change what is
     * bound.
     */
    List<TrainItem> getItems() {
        return items;
    }

    TrainItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Appends without notifying the adapter, so the caller must report the insertion.
     */
    void addItem(TrainItem item) {
        items.add(item);
    }

    /**
     * The position of the same train at the same time, or -1.
     */
    int indexOfItem(TrainItem item) {
        // Linear scan where the first match wins, so with duplicates the lowest position is
        // returned. TextUtils.equals also matches two null idents or times.
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).trainIdent, item.trainIdent) && TextUtils.equals(items.get(i).advertisedTime, item.advertisedTime)) {
                return i;
            }
        }
        return -1;
    }

    void setEndReached(boolean endReached) {
        this.endReached = endReached;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.train_list_content, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final TrainItem item = items.get(position);
        // newTimeLeft swaps the two views. When it is true, the advertised time goes in delayView
        // and the estimate in timeView.
        TextView oldTime = newTimeLeft ? holder.delayView : holder.timeView;
        TextView newTime = newTimeLeft ? holder.timeView : holder.delayView;
        // Copied into an ArrayList because the list returned by Arrays.asList is fixed-size, and
        // the remove calls below would fail on it. The copy also leaves item.deviations untouched.
        ArrayList<String> infos = item.deviations != null ? new ArrayList<>(Arrays.asList(item.deviations)) : new ArrayList<String>();

        oldTime.setText(Common.formatDisplayTime(context.getResources(), item.advertisedTime));
        oldTime.setVisibility(View.VISIBLE);
        // Paint flags are reset on every bind because holders are recycled, and a strikethrough
        // from an earlier row would otherwise remain.
        oldTime.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
        oldTime.setTextColor(ContextCompat.getColor(context, Common.hasItemDelay(item, true) ? R.color.colorNote : R.color.colorAccent));
        String destination = StationManager.instance().getName(context, item.destination, longNames);
        // Falls back to the raw destination when the station lookup returns null.
        holder.destinationView.setText(destination != null ? destination : item.destination);

        String via = "";
        if (showVia && item.via != null) {
            for (int i = 0; i < item.via.length; i++) {
                String name = StationManager.instance().getName(context, item.via[i].LocationName, false);
                via += (i > 0 ? ", " : "") + (name != null ? name : item.via[i].LocationName).replace(' ', '\u00a0');
            }
        }
        holder.viaView.setText(via);
        holder.viaView.setVisibility(via.length() > 0 ? View.VISIBLE : View.GONE);

        // A dash stands in when the track is null.
        holder.trackView.setText(context.getString(R.string.track) + ": " + (item.track != null ? item.track : "\u2014"));
        final String trainName = item.productInformation != null
                ? String.format(context.getString(R.string.train_with_name), TextUtils.join(" ", item.productInformation), item.trainIdent)
                : String.format(context.getString(R.string.train_without_name), item.trainIdent);
        holder.trainView.setText(trainName);

        // Hidden first and shown again only for a preliminary estimate, so a recycled row does not
        // keep an old label.
        holder.newTimeLabelView.setVisibility(View.GONE);
        // A valid estimate with no new time strikes out the advertised time and shows placeholder
        // dashes instead of a time.
        if (item.noEstimatedTime && item.estimateValid) {
            oldTime.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            newTime.setText("\u2012\u2012:\u2012\u2012");
            newTime.setVisibility(View.VISIBLE);
        } else if (item.estimatedTime != null && item.estimateValid) {
            oldTime.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            newTime.setText(Common.formatDisplayTime(context.getResources(), item.estimatedTime));
            newTime.setVisibility(View.VISIBLE);
            if (item.estimatePreliminary) {
                holder.newTimeLabelView.setText(R.string.time_is_preliminary_short);
                holder.newTimeLabelView.setVisibility(View.VISIBLE);
                // ArrayList.remove(Object) drops only the first equal entry, so the deviation text
                // repeated by the label is not shown twice.
                infos.remove("Prel. tid");
            }
        } else {
            newTime.setVisibility(View.GONE);
        }
        // The placeholder and the estimate share the same color and flags, so these are applied
        // once for either branch.
        if (newTime.getVisibility() == View.VISIBLE) {
            newTime.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
            newTime.setTextColor(ContextCompat.getColor(context, R.color.colorNote));
        }

        if (item.canceled) {
            // A cancelled train with a replacement skips the strikethrough here, but a strike set
            // by an estimate branch above still stays.
            if (!item.hasReplacement) {
                oldTime.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            }
            holder.canceledView.setText(departures ? R.string.departure_canceled : R.string.arrival_canceled);
            holder.canceledView.setVisibility(View.VISIBLE);
            // The cancellation view already says this, so the matching deviation entry is removed.
            infos.remove("Inst\u00e4llt");
        } else {
            holder.canceledView.setVisibility(View.GONE);
        }

        holder.infoView.setText(TextUtils.join("\n", infos));
        holder.infoView.setVisibility(infos.size() > 0 ? View.VISIBLE : View.GONE);

        // Alternating backgrounds depend on position, so a row moved by a diff is restyled only
        // when it is rebound.
        holder.rootView.setBackgroundResource(position % 2 == 0 ? R.drawable.clickable_background_row_odd : R.drawable.clickable_background_row_even);
        // The listener captures this bind's item and trainName, and each rebind replaces it.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showTrain(item, trainName);
            }
        });
    }

    /**
     * Looks up a row's views once per inflated layout, so binding does not repeat findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final View rootView;
        final TextView timeView;
        final TextView delayView;
        final TextView newTimeLabelView;
        final TextView destinationView;
        final TextView viaView;
        final TextView trackView;
        final TextView trainView;
        final TextView canceledView;
        final TextView infoView;

        ViewHolder(View view) {
            super(view);
            rootView = view;
            timeView = view.findViewById(R.id.train_item_time);
            delayView = view.findViewById(R.id.train_item_time_delay);
            newTimeLabelView = view.findViewById(R.id.train_item_newtime);
            destinationView = view.findViewById(R.id.train_item_destination);
            viaView = view.findViewById(R.id.train_item_via);
            trackView = view.findViewById(R.id.train_item_track);
            trainView = view.findViewById(R.id.train_item_train);
            canceledView = view.findViewById(R.id.train_item_canceled);
            infoView = view.findViewById(R.id.train_item_info);
        }
    }
}
