package com.elvitra.tagtavlan;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Appends a further batch of trains to the tab's adapter after its current items.
 */
class AppendTrainsRunnable implements Runnable {
    final TrainListLoader this$1;
    final ArrayList val$moreTrains;
    final int val$pos;

    AppendTrainsRunnable(TrainListLoader trainListActivity$22, ArrayList arrayList, int i) {
        this.this$1 = trainListActivity$22;
        this.val$moreTrains = arrayList;
        this.val$pos = i;
    }

    @Override
    public void run() {
        Iterator it = this.val$moreTrains.iterator();
        while (it.hasNext()) {
            this.this$1.activity.adapters[this.this$1.index].addItem((TrainItem) it.next());
        }
        // Given pos and the number of appended trains, e.g. pos 20 and 5 trains.
        this.this$1.recyclerView.getAdapter().notifyItemRangeInserted(this.val$pos, this.val$moreTrains.size());
    }
}
