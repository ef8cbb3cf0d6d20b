/*
 * Reloads the train list through the activity's loadTrains, passing the train_list view and a
 * fixed set of eight flags.
 */
package com.elvitra.tagtavlan;

class TrainListAutoUpdateRunnable implements Runnable {
    final TrainListLoader holder;

    TrainListAutoUpdateRunnable(TrainListLoader holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        this.holder.activity.loadTrains(this.holder.activity.findViewById(R.id.train_list), true, false, false, false, true, true, false);
    }
}
