package com.elvitra.tagtavlan;

import android.view.View;

/**
 * Swaps the loading view for the no-data message. Any exception thrown while updating the views is
 * swallowed.
 */
class MapNoDataRunnable implements Runnable {

    final TrainDetailFragment$20$1$1$3$1 parent;

    MapNoDataRunnable(TrainDetailFragment$20$1$1$3$1 parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        try {
            parent.this$4.this$3.this$2.this$1.this$0.mapErrorText.setText(parent.this$4.this$3.this$2.this$1.this$0.f0(R.string.map_error_no_data));
            parent.this$4.this$3.this$2.this$1.this$0.mapErrorText.setVisibility(View.VISIBLE);
            parent.this$4.this$3.this$2.this$1.this$0.mapLoadingView.setVisibility(View.GONE);
        } catch (Exception ex) {
            Common.ignoreException(ex);
        }
    }
}
