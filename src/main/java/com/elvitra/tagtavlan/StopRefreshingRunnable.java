package com.elvitra.tagtavlan;

class StopRefreshingRunnable implements Runnable {
    final TrainListActivity$22$7 parent;

    StopRefreshingRunnable(TrainListActivity$22$7 parent) {
        this.parent = parent;
    }

    /**
     * Clears the refreshing state; a NullPointerException here is ignored.
     */
    @Override
    public void run() {
        try {
            this.parent.holder.swipeRefresh.setRefreshing(false);
        } catch (NullPointerException ignored) {
            Common.ignoreException(ignored);
        }
    }
}
