/*
 * Shows the no-data message in the train-detail fragment's map error text and hides the loading
 * view, reaching the fragment through the MapDataLoader chain. Any exception raised while doing so
 * is swallowed.
 */
package com.elvitra.tagtavlan;

import android.view.View;

class MapNoDataRunnable implements Runnable {

    final MapDataLoader parent;

    MapNoDataRunnable(MapDataLoader parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        try {
            parent.holder.builder.parent.holder.fragment.mapErrorText.setText(parent.holder.builder.parent.holder.fragment.getString(R.string.map_error_no_data));
            parent.holder.builder.parent.holder.fragment.mapErrorText.setVisibility(View.VISIBLE);
            parent.holder.builder.parent.holder.fragment.mapLoadingView.setVisibility(View.GONE);
        } catch (Exception ex) {
            Common.ignoreException(ex);
        }
    }
}
