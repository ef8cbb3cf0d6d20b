package com.elvitra.tagtavlan;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

class TrainListActivity$10$1$2$1 implements SwipeRefreshLayout.OnRefreshListener {

    final TrainListActivity$10$1$2 this$3;

    TrainListActivity$10$1$2$1(TrainListActivity$10$1$2 trainListActivity$10$1$2) {
        this.this$3 = trainListActivity$10$1$2;
    }

    @Override
    public void onRefresh() {
        TrainListActivity$10 trainListActivity$10 = this.this$3.this$2.this$1;
        // Pull-to-refresh passes false as the third flag, while the startup refresh passes true.
        // The other flags are the same.
        trainListActivity$10.this$0.refreshTrains((RecyclerView) trainListActivity$10.val$trainList, true, false, false, false, true);
    }
}
