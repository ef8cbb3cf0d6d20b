/*
 * Triggers a train data refresh on the detail fragment reached through the holder chain, passing
 * its root view and three true flags.
 */
package com.elvitra.tagtavlan;

class AutoRefreshRunnable implements Runnable {
    final TableUpdateRunnable holder;

    AutoRefreshRunnable(TableUpdateRunnable holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        this.holder.builder.parent.holder.fragment.refreshTrainData(this.holder.builder.parent.holder.rootView, true, true, true);
    }
}
