/*
 * Turns off the swipe-refresh spinner for the list of the parent TrainListFinishedRunnable. It
 * reads parent.holder.swipeRefresh only when run, so a null holder or view at that point lands in
 * the caught NullPointerException.
 */
package com.elvitra.tagtavlan;

class StopRefreshingRunnable implements Runnable {
    final TrainListFinishedRunnable parent;

    StopRefreshingRunnable(TrainListFinishedRunnable parent) {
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
