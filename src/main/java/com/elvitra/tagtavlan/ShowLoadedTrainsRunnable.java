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
    final TrainListLoader this$1;
    final List this$2$items;
    final List val$newItems;
    final DiffUtil.DiffResult val$diffResult;
    final boolean val$doDiff;

    /**
     * The last flag is stored as doDiff. When doDiff is false, the jump to the top below is no
     * longer limited to lists already at the top.
     */
    ShowLoadedTrainsRunnable(TrainListLoader trainListActivity$22, List list, List newItems, DiffUtil.DiffResult diffResult, boolean z) {
        this.this$1 = trainListActivity$22;
        this.this$2$items = list;
        this.val$newItems = newItems;
        this.val$diffResult = diffResult;
        this.val$doDiff = z;
    }

    @Override
    public void run() {
        // Animation is used only for animated or auto-updating loads when items is non-empty;
        // otherwise no animator is set.
        this.this$1.recyclerView.setItemAnimator((this.this$1.animateChanges || this.this$1.autoUpdate) && this.this$2$items.size() > 0 ? new DefaultItemAnimator() : null);
        this.this$1.activity.adapters[this.this$1.index].setTrains(this.this$1.context, this.val$newItems, this.this$1.departure, this.this$1.activity.displayMode, this.this$1.activity.displaySettings, TrainListActivity.prefs.getBoolean("always_use_long_station_names", false), TrainListActivity.prefs.getBoolean("show_via_in_list2", true), TrainListActivity.prefs.getBoolean("show_extended_delays", false), TrainListActivity.prefs.getString("switch_new_time", "RIGHT").equals("LEFT"), this.this$1.activity.filterSignature != null, this.this$1.activity.tabSettings[this.this$1.index]);
        // The diff is dispatched after setTrains, so the adapter already holds newItems when the
        // change notifications arrive.
        this.val$diffResult.dispatchUpdatesTo(this.this$1.activity.adapters[this.this$1.index]);
        // Jump back to the top unless the list is meant to keep its scroll position
        if (!this.this$1.noScroll && (!this.val$doDiff || this.this$1.scrollAtTop && ((LinearLayoutManager) this.this$1.recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == 0) && (!this.this$1.activity.preserveScroll || ((LinearLayoutManager) this.this$1.recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == 0)) {
            this.this$1.recyclerView.scrollToPosition(0);
        }
        // The adapter is attached only once; later runs keep the one already set.
        if (this.this$1.recyclerView.getAdapter() == null) {
            this.this$1.recyclerView.setAdapter(this.this$1.activity.adapters[this.this$1.index]);
        }
        if (this.this$1.activity.errorSnackbar != null) {
            this.this$1.activity.errorSnackbar.dismiss();
        }
    }
}
