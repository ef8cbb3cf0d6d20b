package com.elvitra.tagtavlan;

class TrainDetailFragment$20$1$1$3$3 implements Runnable {
    final TableUpdateRunnable holder;

    TrainDetailFragment$20$1$1$3$3(TableUpdateRunnable holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        // Requests a full refresh of the detail view, with all three flags true.
        this.holder.builder.parent.holder.fragment.refreshTrainData(this.holder.builder.parent.holder.rootView, true, true, true);
    }
}
