/*
 * Shows a multiline tooltip view inside a CoordinatorLayout with a fade transition. It places the
 * tooltip through top/center-horizontal gravity plus margins computed from the anchor's position
 * relative to the app's root view. Whether the tooltip is showing is taken from whether the view
 * has a parent. show hides an existing instance, sets the text, computes the layout params and
 * adds the view, and hide removes it.
 */
package com.elvitra.tagtavlan;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.transition.Fade;
import androidx.transition.TransitionManager;

/**
 * A tooltip view shown inside a CoordinatorLayout.
 */
class TapTooltipPopup {
    private final Context context;
    private final View tooltipView;
    private final TextView messageView;
    private final CoordinatorLayout.LayoutParams layoutParams;
    /**
     * windowFrame and both location arrays are scratch buffers reused on each positioning pass.
     */
    private final Rect windowFrame = new Rect();

    private final int[] anchorLocation = new int[2];
    private final int[] rootLocation = new int[2];

    TapTooltipPopup(Context context) {
        this.layoutParams = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.context = context;

        // Inflated without a parent; show attaches it with layoutParams later.
        tooltipView = LayoutInflater.from(context).inflate(R.layout.abc_tooltip, null);
        messageView = tooltipView.findViewById(R.id.message);
        messageView.setSingleLine(false);
        messageView.setLineSpacing(0.f, 1.2f);
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Computes margins into layoutParams: the horizontal margin is the anchor point's offset from
     * the root view's center, and the top margin puts the tooltip above the anchor or at its top.
     */
    private void positionTooltip(View anchorView,
                                 int anchorX,
                                 int anchorY,
                                 boolean fromTouch,
                                 CoordinatorLayout.LayoutParams layoutParams) {
        // Anchors smaller than this threshold use their center instead of the touch point.
        final int threshold = context.getResources().getDimensionPixelOffset(
                R.dimen.tooltip_precise_anchor_threshold);

        int preciseAnchorX = anchorX;
        int preciseAnchorY = anchorY;

        // For example, with a 48 px threshold a 32 px-wide anchor uses x = 16 whatever point was
        // passed.
        if (anchorView.getWidth() >= threshold) {
            // If the anchor's width is >= the threshold, keep the given x.
            preciseAnchorX = anchorX;
        } else {
            // If the anchor's width is < threshold, use the center.
            preciseAnchorX = anchorView.getWidth() / 2;
        }

        if (anchorView.getHeight() >= threshold) {
            // If the anchor's height is >= the threshold, move the y-location up by the extra offset.
            preciseAnchorY = anchorY - context.getResources().getDimensionPixelOffset(
                    R.dimen.tooltip_precise_anchor_extra_offset);
        } else {
            // If the anchor's height is < threshold, use the top of the anchor.
            preciseAnchorY = 0;
        }

        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;


        // A different vertical gap is used for touch and non-touch triggers.
        final int yOffset = context.getResources().getDimensionPixelOffset(fromTouch ?
                R.dimen.tooltip_y_offset_touch : R.dimen.tooltip_y_offset_non_touch);

        final View appView = findRootView(anchorView);
        // Returns with the margins unchanged; show still adds the view.
        if (appView == null) {
            Log.e("TapTooltipPopup", "Cannot find app view");
            return;
        }

        appView.getWindowVisibleDisplayFrame(windowFrame);
        // A frame with negative left and top is replaced by the full display size below the status
        // bar, using 0 when the system status_bar_height dimension is not found.
        if (windowFrame.left < 0 && windowFrame.top < 0) {
            final Resources res = context.getResources();
            final int statusBarHeightId = res.getIdentifier(
                    "status_bar_height", "dimen", "android");
            int statusBarHeight = 0;
            if (statusBarHeightId != 0) {
                statusBarHeight = res.getDimensionPixelSize(statusBarHeightId);
            }
            final DisplayMetrics metrics = res.getDisplayMetrics();
            windowFrame.set(0, statusBarHeight, metrics.widthPixels, metrics.heightPixels);
        }

        appView.getLocationOnScreen(rootLocation);

        anchorView.getLocationOnScreen(anchorLocation);
        // Converts the anchor's screen position to coordinates relative to the root view.
        anchorLocation[0] -= rootLocation[0];
        anchorLocation[1] -= rootLocation[1];

        // With center-horizontal gravity this shifts the tooltip from the center; for example, a
        // 1080 px root, anchor x 100 and point 40 give 100 + 40 − 540 = −400.
        layoutParams.leftMargin = anchorLocation[0] + preciseAnchorX - appView.getWidth() / 2;
        // An unspecified measure gives the tooltip's natural height before it is placed.
        int layoutSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        tooltipView.measure(layoutSpec, layoutSpec);
        int height = tooltipView.getMeasuredHeight();
        // For example, anchor top 600, anchor point 0, y offset 16 and height 80 give 600 + 0 − 16
        // − 80 = 504.
        int positionAbove = anchorLocation[1] + preciseAnchorY - yOffset - height;

        // A non-touch tooltip moves above only when the anchor top plus the tooltip height exceeds
        // the visible frame height. A touch tooltip goes above unless that position would start
        // above the root's top edge.
        if (!fromTouch) {
            if ((anchorLocation[1] + height) > windowFrame.height()) {
                // Place tooltip above the anchor.
                layoutParams.topMargin = positionAbove;
            } else {
                // Place tooltip at the anchor's top.
                layoutParams.topMargin = anchorLocation[1];
            }
        } else {
            if (positionAbove >= 0) {
                // Place tooltip above the anchor.
                layoutParams.topMargin = positionAbove;
            } else {
                // Place tooltip at the anchor's top.
                layoutParams.topMargin = anchorLocation[1];
            }
        }
    }

    /**
     * Uses the root view when it belongs to an application window. Otherwise it walks the
     * ContextWrapper chain to an Activity and uses its decor view, falling back to the root view.
     */
    private static View findRootView(View view) {
        View rootView = view.getRootView();
        final ViewGroup.LayoutParams params = rootView.getLayoutParams();
        if ((params instanceof WindowManager.LayoutParams)
                && (((WindowManager.LayoutParams) params).type
                == WindowManager.LayoutParams.TYPE_APPLICATION)) {
            return rootView;
        }
        for (Context context = view.getContext(); context instanceof ContextWrapper;
             context = ((ContextWrapper) context).getBaseContext()) {
            if (context instanceof Activity) {
                return ((Activity) context).getWindow().getDecorView();
            }
        }
        return rootView;
    }

    void hide(CoordinatorLayout parentLayout) {
        // Does nothing when the view is not attached to a parent.
        if (!isShowing()) {
            return;
        }

        TransitionManager.beginDelayedTransition(parentLayout, new Fade());
        parentLayout.removeView(tooltipView);
    }

    /**
     * @return {@code true} if the tooltip popup is showing, {@code false} otherwise.
     */
    boolean isShowing() {
        return tooltipView.getParent() != null;
    }

    void show(CoordinatorLayout parentLayout, View anchorView,
                       int anchorX, int anchorY, boolean fromTouch, CharSequence message) {
        // A view that already has a parent cannot be added again, so it is removed first.
        if (isShowing()) {
            hide(parentLayout);
        }

        messageView.setText(message);

        positionTooltip(anchorView, anchorX, anchorY, fromTouch, layoutParams);

        // Started before addView so the insertion is animated as a fade.
        TransitionManager.beginDelayedTransition(parentLayout, new Fade());

        parentLayout.addView(tooltipView, layoutParams);
    }
}
