/*
 * As a ComponentCallbacks2 implementation, it passes only the exact TRIM_MEMORY_UI_HIDDEN trim
 * level on to its listener's onUiHidden. Every other trim level, configuration change and
 * low-memory call does nothing.
 */
package com.elvitra.tagtavlan;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

/**
 * Tells its listener when the app's UI has gone to the background.
 */
public class MemoryBoss implements ComponentCallbacks2 {
    interface MemoryBossListener {
        void onUiHidden();
    }

    private final MemoryBossListener listener;

    MemoryBoss(MemoryBossListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTrimMemory(int level) {
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            listener.onUiHidden();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }
}
