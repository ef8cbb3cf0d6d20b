package com.elvitra.tagtavlan;

import android.view.View;

/**
 * Only hides the loading view. Unlike the other runnables, it lets exceptions propagate.
 */
class HideMapLoadingRunnable implements Runnable {

    final TrainDetailFragment$20$1$1$3$1 parent;

    HideMapLoadingRunnable(TrainDetailFragment$20$1$1$3$1 parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.holder.builder.parent.holder.fragment.mapLoadingView.setVisibility(View.GONE);
    }
}
