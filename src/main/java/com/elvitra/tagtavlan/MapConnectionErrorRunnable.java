package com.elvitra.tagtavlan;

import android.view.View;

/**
 * Swaps the loading view for the connection error message. Exceptions thrown by these view updates
 * are swallowed.
 */
class MapConnectionErrorRunnable implements Runnable {

    final TrainDetailFragment$20$1$1$3$1 parent;

    MapConnectionErrorRunnable(TrainDetailFragment$20$1$1$3$1 parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        try {
            parent.this$4.this$3.this$2.this$1.this$0.mapErrorText.setText(parent.this$4.this$3.this$2.this$1.this$0.f0(R.string.map_error_connection_error_sj));
            parent.this$4.this$3.this$2.this$1.this$0.mapErrorText.setVisibility(View.VISIBLE);
            parent.this$4.this$3.this$2.this$1.this$0.mapLoadingView.setVisibility(View.GONE);
        } catch (Exception ex) {
            Common.ignoreException(ex);
        }
    }
}
