package com.elvitra.tagtavlan;

class TrainDetailFragment$20$1$1$3$3 implements Runnable {
    final TrainDetailFragment$20$1$1$3 holder;

    TrainDetailFragment$20$1$1$3$3(TrainDetailFragment$20$1$1$3 holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        // Requests a full refresh of the detail view, with all three flags true.
        this.holder.wrapper.state.host.detail.refreshTrainData(this.holder.wrapper.state.host.view, true, true, true);
    }
}
