/*
 * Pull-to-refresh container that leaves touches on an optional map wrapper and notification
 * spinner to those views, unless a downward drag has started elsewhere. onInterceptTouchEvent
 * keeps a copy of the gesture's first event and turns on dragging once a move lies below it and
 * outside the map. Up or cancel resets both. While not dragging, both handlers return false for
 * any event whose raw point lies inside either view. isMapTouchActive reports on the stored down
 * event for other code.
 */
package com.elvitra.tagtavlan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class DetailSwipeRefreshLayout extends SwipeRefreshLayout {
    MotionEvent lastDownEvent;
    float downY;
    private View mapWrapper;
    private View notificationSpinner;
    private boolean dragging = false;

    public DetailSwipeRefreshLayout(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The framework reuses the passed event, so a copy is kept and later recycled on
                // up or cancel.
                downY = (lastDownEvent = MotionEvent.obtain(ev)).getY();
                break;

            case MotionEvent.ACTION_MOVE:
                if (lastDownEvent != null) {
                    // Example: a down at y=100 and a move to y=130 give 30 > 0, so dragging starts
                    // if the move is off the map. Upward moves never start it.
                    if (ev.getY() - lastDownEvent.getY() > 0  && (mapWrapper == null || !Common.isPointInView(mapWrapper, ev.getRawX(), ev.getRawY()))) {
                        dragging = true;
                    }
                } else {
                    // Without a recorded down, the first move becomes the reference point.
                    downY = (lastDownEvent = MotionEvent.obtain(ev)).getY();
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (lastDownEvent != null) {
                    lastDownEvent.recycle();
                    lastDownEvent = null;
                    dragging = false;
                }
                break;
        }

        if (!dragging && mapWrapper != null) {
            if (Common.isPointInView(mapWrapper, ev.getRawX(), ev.getRawY())) {
                return false;
            }
        }
        if (!dragging && notificationSpinner != null) {
            if (Common.isPointInView(notificationSpinner, ev.getRawX(), ev.getRawY())) {
                return false;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging && mapWrapper != null) {
            if (Common.isPointInView(mapWrapper, ev.getRawX(), ev.getRawY())) {
                return false;
            }
        }
        if (!dragging && notificationSpinner != null) {
            if (Common.isPointInView(notificationSpinner, ev.getRawX(), ev.getRawY())) {
                return false;
            }
        }
        // Reset here too, because once this layout intercepts, the rest of the gesture arrives in
        // onTouchEvent rather than onInterceptTouchEvent.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (lastDownEvent != null) {
                    lastDownEvent.recycle();
                    lastDownEvent = null;
                    dragging = false;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * True while a gesture that went down on the map is in progress.
     */
    public boolean isMapTouchActive() {
        return !dragging && lastDownEvent != null && mapWrapper != null
                && Common.isPointInView(mapWrapper, lastDownEvent.getRawX(), lastDownEvent.getRawY());
    }

    public void setMapWrapper(View mapWrapper) { this.mapWrapper = mapWrapper; }
    public void setNotificationSpinner(View notificationSpinner) { this.notificationSpinner = notificationSpinner; }
}
