/*
 * Shows tap-triggered tooltips for views inside a CoordinatorLayout. attachTooltip creates a
 * handler that becomes the anchor's click listener. A click sets the anchor point to the view's
 * center and shows a TapTooltipPopup, which a posted dismissRunnable hides after 3000 ms. Two
 * static fields coordinate all handlers: sActiveHandler owns the visible popup and sPendingHandler
 * owns the scheduled long-press runnable, so at most one of each exists. Showing a tooltip hides
 * another anchor's tooltip, and attaching empty text detaches and hides the tooltip for that
 * anchor.
 */
package com.elvitra.tagtavlan;

import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewConfigurationCompat;

class TapTooltipHandler implements View.OnClickListener {
    private TapTooltipPopup popup;
    private final View anchorView;
    private int anchorX;
    private int anchorY;

    private final CharSequence tooltipText;

    /**
     * Shared by every handler; setPendingHandler and hidePopup are the only places that change
     * sPendingHandler.
     */
    private static TapTooltipHandler sPendingHandler;
    private static TapTooltipHandler sActiveHandler;

    private final int hoverSlop;
    private final CoordinatorLayout parentLayout;
    private boolean touchTriggered;
    /**
     * Posted by scheduleLongPress while this handler is pending; it shows the popup as not
     * touch-triggered.
     */
    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            TapTooltipHandler.this.showPopup(false);
        }
    };

    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            TapTooltipHandler.this.hidePopup();
        }
    };

    /**
     * The new handler is reachable through the anchor's click listener, which replaces any
     * listener the anchor had.
     */
    private TapTooltipHandler(CoordinatorLayout parent, View anchor, CharSequence text) {
        this.parentLayout = parent;
        this.anchorView = anchor;
        this.tooltipText = text;
        this.hoverSlop = ViewConfigurationCompat.getScaledHoverSlop(
                ViewConfiguration.get(anchor.getContext()));
        resetAnchor();

        // Give the anchor a borderless selectable background for touch feedback.
        try {
            TypedValue outValue = new TypedValue();
            anchor.getContext().getTheme().resolveAttribute(
                    android.R.attr.selectableItemBackgroundBorderless, outValue, true);
            // When the theme attribute does not resolve to a resource id, outValue.data is tried
            // as the drawable id; any failure leaves the background as it was.
            if (outValue.resourceId != 0) {
                anchor.setBackground(
                        ContextCompat.getDrawable(anchor.getContext(), outValue.resourceId));
            } else {
                anchor.setBackground(ContextCompat.getDrawable(anchor.getContext(), outValue.data));
            }
        }
        catch(Exception e) {
            Common.ignoreException(e);
        }

        anchorView.setOnClickListener(this);
    }

    private void cancelLongPress() {
        anchorView.removeCallbacks(longPressRunnable);
    }

    /**
     * Integer.MAX_VALUE marks that no tap point has been recorded.
     */
    private void resetAnchor() {
        anchorX = Integer.MAX_VALUE;
        anchorY = Integer.MAX_VALUE;
    }

    private void scheduleLongPress() {
        anchorView.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
    }

    /**
     * Cancels the previous pending handler's long press before scheduling the new one, so at most
     * one long-press runnable is queued; passing null only cancels.
     */
    private static void setPendingHandler(TapTooltipHandler pendingHandler) {
        if (sPendingHandler != null) {
            sPendingHandler.cancelLongPress();
        }
        sPendingHandler = pendingHandler;
        if (sPendingHandler != null) {
            sPendingHandler.scheduleLongPress();
        }
    }

    /**
     * Clears a pending long press for this anchor first, so a stale handler for the same view
     * cannot show its popup later.
     */
    public static void attachTooltip(CoordinatorLayout parent, View anchor, CharSequence text) {
        if ((sPendingHandler != null) && (sPendingHandler.anchorView == anchor)) {
            setPendingHandler(null);
        }
        // Null or empty text hides this anchor's tooltip if it is the visible one, and makes the
        // view non-clickable.
        if (TextUtils.isEmpty(text)) {
            if (sActiveHandler != null && sActiveHandler.anchorView == anchor) {
                sActiveHandler.hidePopup();
            }
            anchor.setOnClickListener(null);
            anchor.setClickable(false);
        } else {
            new TapTooltipHandler(parent, anchor, text);
        }
    }

    /**
     * Clears only static state that this handler owns; on a handler that is neither active nor
     * pending, it just removes its dismiss callback.
     */
    void hidePopup() {
        if (sActiveHandler == this) {
            sActiveHandler = null;
            if (popup != null) {
                popup.hide(parentLayout);
                popup = null;
                resetAnchor();
            } else {
                Log.e("TapTooltipHandler", "sActiveHandler.popup == null");
            }
        }
        if (sPendingHandler == this) {
            setPendingHandler(null);
        }
        anchorView.removeCallbacks(dismissRunnable);
    }

    @Override
    public void onClick(View v) {
        // The tap point is the anchor's center in its own coordinates; for example, a 96×48 view
        // gives (48, 24).
        anchorX = v.getWidth() / 2;
        anchorY = v.getHeight() / 2;
        showPopup(true);
    }

    void showPopup(boolean touchTriggered) {
        // Positioning needs the anchor's on-screen location, so a detached view shows nothing.
        if (!ViewCompat.isAttachedToWindow(anchorView)) {
            return;
        }

        setPendingHandler(null);

        // Another anchor's tooltip gives way to this one.
        if (sActiveHandler != null && sActiveHandler != this) {
            sActiveHandler.hidePopup();
        }

        // After the hide above, a non-null sActiveHandler can only be this handler.
        if (sActiveHandler != null) {
            // A tooltip is already shown: only restart its dismiss timer.
            anchorView.removeCallbacks(dismissRunnable);
            anchorView.postDelayed(dismissRunnable, 3000);
            return;
        }

        // Marked active before the popup is built, so a hidePopup call triggered while showing
        // still finds this handler.
        sActiveHandler = this;
        this.touchTriggered = touchTriggered;
        popup = new TapTooltipPopup(anchorView.getContext());
        popup.show(parentLayout, anchorView, anchorX, anchorY, this.touchTriggered, tooltipText);
        anchorView.removeCallbacks(dismissRunnable);
        anchorView.postDelayed(dismissRunnable, 3000);
    }
}
