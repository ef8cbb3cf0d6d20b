/*
 * Shows the connection-error message in the train-detail fragment's map error text and hides the
 * loading view, reaching the fragment through the MapDataLoader chain. Any exception, such as
 * getString failing on a fragment that is no longer attached, is swallowed.
 */
package com.elvitra.tagtavlan;

import android.view.View;

class MapConnectionErrorRunnable implements Runnable {

    final MapDataLoader parent;

    MapConnectionErrorRunnable(MapDataLoader parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        try {
            parent.holder.builder.parent.holder.fragment.mapErrorText.setText(parent.holder.builder.parent.holder.fragment.getString(R.string.map_error_connection_error_sj));
            parent.holder.builder.parent.holder.fragment.mapErrorText.setVisibility(View.VISIBLE);
            parent.holder.builder.parent.holder.fragment.mapLoadingView.setVisibility(View.GONE);
        } catch (Exception ex) {
            Common.ignoreException(ex);
        }
    }
}
