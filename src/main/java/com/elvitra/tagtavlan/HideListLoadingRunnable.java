package com.elvitra.tagtavlan;

class HideListLoadingRunnable implements Runnable {
    final TrainListLoader this$1;

    HideListLoadingRunnable(TrainListLoader trainListActivity$22) {
        this.this$1 = trainListActivity$22;
    }

    /**
     * Hides the progress indicators only. List contents and error state stay as they are.
     */
    @Override
    public void run() {
        if (this.this$1.activity.snackbar != null) {
            this.this$1.activity.snackbar.dismiss();
        }
        this.this$1.activity.findViewById(R.id.loading_top).setVisibility(4);
    }
}
