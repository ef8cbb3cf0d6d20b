package com.elvitra.tagtavlan;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.List;

/**
 * Applies a finished load to one tab's list. It swaps in the new items, applies the precomputed
 * diff, then settles scroll and adapter.
 */
class ShowLoadedTrainsRunnable implements Runnable {
    final TrainListLoader holder;
    final List<TrainItem> oldItems;
    final List<TrainItem> newItems;
    final DiffUtil.DiffResult diffResult;
    final boolean incrementalUpdate;

    /**
     * The last flag is stored as incrementalUpdate. When incrementalUpdate is false, the jump to
     * the top below is no longer limited to lists already at the top.
     */
    ShowLoadedTrainsRunnable(TrainListLoader holder, List<TrainItem> oldItems, List<TrainItem> newItems, DiffUtil.DiffResult diffResult, boolean incrementalUpdate) {
        this.holder = holder;
        this.oldItems = oldItems;
        this.newItems = newItems;
        this.diffResult = diffResult;
        this.incrementalUpdate = incrementalUpdate;
    }

    @Override
    public void run() {
        // Animation is used only for animated or auto-updating loads when oldItems is non-empty;
        // otherwise no animator is set.
        this.holder.recyclerView.setItemAnimator((this.holder.animateChanges || this.holder.autoUpdate) && this.oldItems.size() > 0 ? new DefaultItemAnimator() : null);
        this.holder.activity.adapters[this.holder.index].setTrains(this.holder.context, this.newItems, this.holder.departure, this.holder.activity.displayMode, this.holder.activity.displaySettings, TrainListActivity.prefs.getBoolean("always_use_long_station_names", false), TrainListActivity.prefs.getBoolean("show_via_in_list2", true), TrainListActivity.prefs.getBoolean("show_extended_delays", false), TrainListActivity.prefs.getString("switch_new_time", "RIGHT").equals("LEFT"), this.holder.activity.filterSignature != null, this.holder.activity.tabSettings[this.holder.index]);
        // The diff is dispatched after setTrains, so the adapter already holds newItems when the
        // change notifications arrive.
        this.diffResult.dispatchUpdatesTo(this.holder.activity.adapters[this.holder.index]);
        // Jump back to the top unless the list is meant to keep its scroll position
        if (!this.holder.noScroll && (!this.incrementalUpdate || this.holder.scrollAtTop && ((LinearLayoutManager) this.holder.recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == 0) && (!this.holder.activity.preserveScroll || ((LinearLayoutManager) this.holder.recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == 0)) {
            this.holder.recyclerView.scrollToPosition(0);
        }
        // The adapter is attached only once; later runs keep the one already set.
        if (this.holder.recyclerView.getAdapter() == null) {
            this.holder.recyclerView.setAdapter(this.holder.activity.adapters[this.holder.index]);
        }
        if (this.holder.activity.errorSnackbar != null) {
            this.holder.activity.errorSnackbar.dismiss();
        }
    }
}
