/*
 * Hides the train-detail fragment's map loading view, reaching the fragment through the
 * MapDataLoader's holder and builder chain.
 */
package com.elvitra.tagtavlan;

import android.view.View;

class HideMapLoadingRunnable implements Runnable {

    final MapDataLoader parent;

    HideMapLoadingRunnable(MapDataLoader parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.holder.builder.parent.holder.fragment.mapLoadingView.setVisibility(View.GONE);
    }
}
