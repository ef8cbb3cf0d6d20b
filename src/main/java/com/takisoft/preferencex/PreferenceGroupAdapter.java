package com.takisoft.preferencex;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceViewHolder;

/**
 * Adapter for a PreferenceGroup that hides one view of each bound item
 * and removes the left padding of linear layouts inside frame-layout items.
 */
public class PreferenceGroupAdapter extends androidx.preference.PreferenceGroupAdapter {

    public PreferenceGroupAdapter(PreferenceGroup preferenceGroup) {
        super(preferenceGroup);
    }

    /**
     * The base binding runs first so that the changes below are not overwritten by it.
     */
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Every item layout must contain this view; a missing view leaves null here and the call
        // throws.
        holder.findViewById(R.id.a).setVisibility(View.GONE);

        View view = holder.itemView;
        // Only frame-layout item views are adjusted; others keep their padding.
        if (view instanceof FrameLayout) {
            final ViewGroup container = (FrameLayout) view;

            // clear the left padding of the child layouts
            final int childCount = container.getChildCount();
            // Only direct children are checked, so nested linear layouts keep their padding.
            for (int i = 0; i < childCount; i++) {
                final View child = container.getChildAt(i);
                if (child instanceof LinearLayout) {
                    // Re-running this on each rebind of a recycled view is harmless, since left is
                    // always set to zero.
                    child.setPadding(0, child.getPaddingTop(), child.getPaddingRight(),
                            child.getPaddingBottom());
                }
            }
        }
    }
}
