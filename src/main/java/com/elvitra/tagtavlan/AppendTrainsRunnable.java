/*
 * Appends a batch of already-loaded trains to the end of one tab's adapter and reports them to the
 * RecyclerView as a single inserted range.
 */
package com.elvitra.tagtavlan;

import java.util.ArrayList;
import java.util.Iterator;

class AppendTrainsRunnable implements Runnable {
    final TrainListLoader holder;
    final ArrayList<TrainItem> moreTrains;
    final int pos;

    AppendTrainsRunnable(TrainListLoader holder, ArrayList<TrainItem> moreTrains, int pos) {
        this.holder = holder;
        this.moreTrains = moreTrains;
        this.pos = pos;
    }

    @Override
    public void run() {
        Iterator<TrainItem> it = this.moreTrains.iterator();
        while (it.hasNext()) {
            this.holder.activity.adapters[this.holder.index].addItem(it.next());
        }
        // One notification covers the whole batch, so pos must be the index of the first appended
        // item; for example, 20 existing rows plus 10 new ones give pos 20 and a size of 10.
        this.holder.recyclerView.getAdapter().notifyItemRangeInserted(this.pos, this.moreTrains.size());
    }
}
