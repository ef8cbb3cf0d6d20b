package com.google.firebase.components;

import com.google.firebase.events.Event;

import java.util.Map;

/**
 * Deferred delivery of a single subscriber entry, for running on that subscriber's executor.
 */
public final class k_2 implements Runnable {
    public final Map.Entry f;

    public k_2(Map.Entry entry, Event event) {
        this.f = entry;
    }

    @Override
    public final void run() {
        EventBus.b(this.f, null);
    }
}
