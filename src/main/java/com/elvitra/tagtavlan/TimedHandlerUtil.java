/*
 * Posts one Runnable on one Handler after a delay; restart cancels queued posts first, so only one
 * run stays pending.
 */
package com.elvitra.tagtavlan;

import android.os.Handler;

public class TimedHandlerUtil {
    private Runnable task;
    private Handler handler;

    public TimedHandlerUtil(Runnable task, Handler handler) {
        this.task = task;
        this.handler = handler;
    }

    public void restart(long delayMs) {
        cancel();
        scheduleDelayed(delayMs);
    }

    /**
     * Calling this again without cancel queues another run.
     */
    public void scheduleDelayed(long delayMs) {
        handler.postDelayed(task, delayMs);
    }
    public void cancel() {
        handler.removeCallbacks(task);
    }
}
