package com.elvitra.tagtavlan;

class TrainListActivity$22$7$1 implements Runnable {
    final TrainListActivity$22$7 this$2;

    TrainListActivity$22$7$1(TrainListActivity$22$7 trainListActivity$22$7) {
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
