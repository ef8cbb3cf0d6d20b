package com.elvitra.tagtavlan;

class StopRefreshingRunnable implements Runnable {
    final TrainListActivity$22$7 this$2;

    StopRefreshingRunnable(TrainListActivity$22$7 trainListActivity$22$7) {
        this.this$2 = trainListActivity$22$7;
    }

    /**
     * Clears the refreshing state; a NullPointerException here is ignored.
     */
    @Override
    public void run() {
        try {
            this.this$2.this$1.swipeRefresh.setRefreshing(false);
        } catch (NullPointerException ignored) {
            Common.ignoreException(ignored);
        }
    }
}
