/*
 * Reloads the train list when the user swipes to refresh, reaching the activity and the
 * RecyclerView through the setup and startup runnables.
 */
package com.elvitra.tagtavlan;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

class TrainListRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    final TrainListSetupRunnable setup;

    TrainListRefreshListener(TrainListSetupRunnable setup) {
        this.setup = setup;
    }

    @Override
    public void onRefresh() {
        TrainListStartupRunnable startup = this.setup.loader.startup;
        startup.activity.refreshTrains(startup.trainList, true, false, false, false, true);
    }
}
