package com.elvitra.tagtavlan;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

class TrainListActivity$10$1$2$1 implements SwipeRefreshLayout.OnRefreshListener {

    final TrainListActivity$10$1$2 setup;

    TrainListActivity$10$1$2$1(TrainListActivity$10$1$2 setup) {
        this.setup = setup;
    }

    @Override
    public void onRefresh() {
        TrainListActivity$10 startup = this.setup.loader.startup;
        // Pull-to-refresh passes false as the third flag, while the startup refresh passes true.
        // The other flags are the same.
        startup.activity.refreshTrains((RecyclerView) startup.trainList, true, false, false, false, true);
    }
}
