/*
 * Clears loading feedback by dismissing the activity's current snackbar, if there is one, and
 * hiding the top loading indicator; as INVISIBLE, the indicator keeps its layout space.
 */
package com.elvitra.tagtavlan;

import android.view.View;

class HideListLoadingRunnable implements Runnable {
    final TrainListLoader holder;

    HideListLoadingRunnable(TrainListLoader holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        if (this.holder.activity.snackbar != null) {
            this.holder.activity.snackbar.dismiss();
        }
        this.holder.activity.findViewById(R.id.loading_top).setVisibility(View.INVISIBLE);
    }
}
