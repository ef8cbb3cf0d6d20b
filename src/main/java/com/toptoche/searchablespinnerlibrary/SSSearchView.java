/*
 * On Android P and later, clearFocus() is ignored for one second after markCleared(); otherwise it
 * behaves as the AppCompat search view's.
 */
package com.toptoche.searchablespinnerlibrary;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.SearchView;

class SSSearchView extends SearchView {

    private long lastClearNanos = 0L;
    private boolean suppressClear = false;

    public SSSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SSSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // true within one second after markCleared()
    private boolean isRecentlyCleared() {
        // The difference of two nanoTime readings is compared, not the raw values: cleared at 5.0
        // s and checked at 5.4 s gives 0.4e9, below 1e9, so true.
        return (System.nanoTime() - lastClearNanos < 1000000000L);
    }

    @Override
    public void clearFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (isRecentlyCleared()) return;
        }

        super.clearFocus();
    }

    public void markCleared() {
        lastClearNanos = System.nanoTime();
    }
}
