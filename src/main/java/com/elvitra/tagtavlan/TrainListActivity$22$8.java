package com.elvitra.tagtavlan;

class TrainListActivity$22$8 implements Runnable {
    final TrainListActivity$22 this$1;

    TrainListActivity$22$8(TrainListActivity$22 trainListActivity$22) {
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
