/*
 * Scroll view that stays out of gestures beginning on an optional map wrapper view. Both handlers
 * look only at the down action. If its raw screen point lies inside the wrapper they return false,
 * so the scroll view neither intercepts nor consumes that gesture and the children keep it.
 */
package com.elvitra.tagtavlan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class DetailScrollView extends ScrollView {
    private View mapWrapper;

    public DetailScrollView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public DetailScrollView(Context context, AttributeSet attr, int style) {
        super(context, attr, style);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && mapWrapper != null) {
            if (Common.isPointInView(mapWrapper, ev.getRawX(), ev.getRawY())) {
                return false;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && mapWrapper != null) {
            if (Common.isPointInView(mapWrapper, ev.getRawX(), ev.getRawY())) {
                return false;
            }
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Until this is called with a view, both handlers behave exactly like ScrollView.
     */
    public void setMapWrapper(View mapWrapper) { this.mapWrapper = mapWrapper; }
}
