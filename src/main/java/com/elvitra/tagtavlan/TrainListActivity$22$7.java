package com.elvitra.tagtavlan;

import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.navigation.NavigationView;

/**
 * Runs after a load completes. It restores scroll and records what is shown. Once no load is still
 * running, it resets the progress UI and rebuilds the toolbar text.
 */
class TrainListActivity$22$7 implements Runnable {
    final TrainListLoader this$1;
    final boolean val$autoCompleteDeparture;
    final boolean val$option;
    final boolean val$extraList;
    final String val$currentSignature;
    final boolean val$filtered;
    final String val$lastSignature;
    final boolean val$noItemScroll;
    final String val$size;
    final SpannableString val$tooltip;

    /**
     * Arguments arrive in a different order from the field declarations. The third one is stored
     * as size, which serves as the shown name and the toolbar title.
     */
    TrainListActivity$22$7(TrainListLoader trainListActivity$22, String str, boolean z, String str2, boolean z2, boolean z3, boolean z4, String str3, SpannableString spannableString, boolean z5) {
        this.this$1 = trainListActivity$22;
        this.val$lastSignature = str;
        this.val$noItemScroll = z;
        this.val$size = str2;
        this.val$option = z2;
        this.val$autoCompleteDeparture = z3;
        this.val$extraList = z4;
        this.val$currentSignature = str3;
        this.val$tooltip = spannableString;
        this.val$filtered = z5;
    }

    @Override
    public void run() {
        TextView item;
        try {
            // Restore the saved scroll position when the same station was loaded again
            if (this.this$1.filter == null || this.this$1.filter.equalsIgnoreCase(this.val$lastSignature)) {
                // Restores only when a top item was saved, restoring was requested and
                // noItemScroll is off.
                if (this.this$1.activity.scrollItems[this.this$1.index] != null && this.this$1.restoreScroll && !this.val$noItemScroll) {
                    int i = this.this$1.activity.adapters[this.this$1.index].indexOfItem(this.this$1.activity.scrollItems[this.this$1.index]);
                    // indexOfItem gives -1 when the saved item is no longer listed; the scroll is
                    // then skipped.
                    if (i > -1) {
                        ((LinearLayoutManager) this.this$1.recyclerView.getLayoutManager()).scrollToPositionWithOffset(i, this.this$1.activity.scrollOffsets[this.this$1.index]);
                    }
                }
            }
        } catch (Exception ignored) {
            Common.ignoreException(ignored);
        }
        // This is recorded even when restoring the scroll failed above.
        this.this$1.activity.shownSignature = this.val$lastSignature;
        this.this$1.activity.shownName = this.val$size;
        this.this$1.activity.shownOption = this.val$option;
        this.this$1.activity.shownPast = this.val$autoCompleteDeparture;
        boolean[] loading = this.this$1.activity.loading;
        // The progress UI is reset only when the main load is done and, for extraList, the second
        // one too. Whichever load finishes first leaves it in place.
        if (!loading[0] && (!this.val$extraList || !loading[1])) {
            if (this.this$1.activity.snackbar != null) {
                this.this$1.activity.snackbar.dismiss();
            }
            // loading_top keeps its space (INVISIBLE), while train_list_loading leaves the layout
            // (GONE).
            this.this$1.activity.findViewById(R.id.loading_top).setVisibility(4);
            this.this$1.activity.findViewById(R.id.train_list_loading).setVisibility(8);
            this.this$1.activity.setControlsEnabled(this.this$1.navigationView, true);
            this.this$1.activity.setDrawerEnabled((NavigationView) this.this$1.activity.findViewById(R.id.favs_drawer), true, true);
            StringBuilder stringBuilder;
            String string;
            if (this.this$1.activity.toolbar != null) {
                // Rotations 1 and 3 are ROTATION_90 and ROTATION_270.
                int rotation = ((WindowManager) this.this$1.activity.getSystemService("window")).getDefaultDisplay().getRotation();
                String string2;
                // Portrait shows the mode as subtitle, landscape puts everything into the title
                if (rotation != 1 && rotation != 3) {
                    String str = this.val$currentSignature;
                    if (str == null) {
                        if (!this.val$autoCompleteDeparture) {
                            if (this.this$1.departure) {
                                string2 = this.this$1.activity.getString(R.string.action_departures);
                            } else {
                                string2 = this.this$1.activity.getString(R.string.action_arrivals);
                            }
                        } else {
                            if (this.this$1.departure) {
                                string2 = this.this$1.activity.getString(R.string.action_departures_past);
                            } else {
                                string2 = this.this$1.activity.getString(R.string.action_arrivals_past);
                            }
                        }
                    } else {
                        // With a currentSignature, the subtitle shows that station's name instead
                        // of the mode text.
                        string2 = StationManager.instance().getName(this.this$1.context, str, TrainListActivity.prefs.getBoolean("always_use_long_station_names", false));
                    }
                    // The title falls back to lastSignature when no name is known.
                    this.this$1.activity.toolbar.setTitle(this.val$size == null ? this.val$lastSignature : this.val$size);
                    this.this$1.activity.toolbar.setSubtitle(string2);
                    ViewGroup viewGroup = this.this$1.activity.toolbar;
                    // The subtitle view is found by matching its text without regard to case. A
                    // title with the same text would be decorated too.
                    for (int i2 = 0; i2 < viewGroup.getChildCount(); i2++) {
                        View childAt = viewGroup.getChildAt(i2);
                        if (childAt instanceof TextView) {
                            item = (TextView) childAt;
                            if (!TextUtils.isEmpty(item.getText().toString()) && item.getText().toString().equalsIgnoreCase(string2)) {
                                int drawable;
                                TapTooltipHandler.attachTooltip((CoordinatorLayout) this.this$1.activity.findViewById(R.id.tl_root), childAt, this.val$tooltip);
                                if (this.val$currentSignature == null) {
                                    // A drawable of 0 clears the left icon when nothing is
                                    // filtered.
                                    drawable = this.val$filtered ? R.drawable.ic_filter_list_mini_white_24dp : 0;
                                } else if (!this.val$filtered) {
                                    if (this.this$1.departure) {
                                        // Chevron for current trains, history for past ones. Right
                                        // for departures, left for arrivals, with filter variants
                                        // when filtered.
                                        drawable = !this.val$autoCompleteDeparture ? R.drawable.ic_chevron_right_crop_white_24dp : R.drawable.ic_history_right_white_24dp;
                                    } else {
                                        drawable = !this.val$autoCompleteDeparture ? R.drawable.ic_chevron_left_crop_white_24dp : R.drawable.ic_history_left_white_24dp;
                                    }
                                } else if (this.this$1.departure) {
                                    drawable = !this.val$autoCompleteDeparture ? R.drawable.ic_chevron_right_filter_white_24dp : R.drawable.ic_history_right_filter_white_24dp;
                                } else {
                                    drawable = !this.val$autoCompleteDeparture ? R.drawable.ic_chevron_left_filter_white_24dp : R.drawable.ic_history_left_filter_white_24dp;
                                }
                                item.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
                                // A 6 dp gap converted to pixels for this display.
                                item.setCompoundDrawablePadding(Common.dpToPixels(this.this$1.activity.getApplicationContext(), 6.0f));
                            }
                        }
                    }
                } else {
                    String str4;
                    // extraList uses the extra/via wording; otherwise the departures/arrivals
                    // wording is used.
                    if (!this.val$extraList) {
                        String str3;
                        stringBuilder = new StringBuilder();
                        if (this.val$currentSignature == null) {
                            if (!this.val$autoCompleteDeparture) {
                                if (this.this$1.departure) {
                                    str3 = this.this$1.activity.getString(R.string.action_departures);
                                } else {
                                    str3 = this.this$1.activity.getString(R.string.action_arrivals);
                                }
                            } else {
                                if (this.this$1.departure) {
                                    str3 = this.this$1.activity.getString(R.string.action_departures_past);
                                } else {
                                    str3 = this.this$1.activity.getString(R.string.action_arrivals_past);
                                }
                            }
                            // The filtered label is appended after one space only when filtered.
                            string2 = stringBuilder.append(str3).append(this.val$filtered ? " " + this.this$1.activity.getString(R.string.filtered) : "").toString();
                        } else {
                            if (!this.val$autoCompleteDeparture) {
                                if (this.this$1.departure) {
                                    str3 = this.this$1.activity.getString(R.string.dep_to);
                                } else {
                                    str3 = this.this$1.activity.getString(R.string.arr_from);
                                }
                            } else {
                                if (this.this$1.departure) {
                                    str3 = this.this$1.activity.getString(R.string.past_dep_to);
                                } else {
                                    str3 = this.this$1.activity.getString(R.string.past_arr_from);
                                }
                            }
                            string2 = stringBuilder.append(str3).append(" ").append(StationManager.instance().getName(this.this$1.context, this.val$currentSignature, TrainListActivity.prefs.getBoolean("always_use_long_station_names", false))).append(this.val$filtered ? " " + this.this$1.activity.getString(R.string.filtered) : "").toString();
                        }
                        stringBuilder = new StringBuilder();
                        // For a name N and text T the title becomes "N: T".
                        str4 = stringBuilder.append(this.val$size == null ? this.val$lastSignature : this.val$size).append(": ").append(string2).toString();
                        this.this$1.activity.toolbar.setTitle(str4);
                        this.this$1.activity.toolbar.setSubtitle(null);
                    } else {
                        if (this.val$currentSignature == null) {
                            string = this.this$1.activity.getString(!this.val$autoCompleteDeparture ? R.string.trains_extra : R.string.past_trains_extra);
                        } else {
                            string = new StringBuilder().append(this.this$1.activity.getString(!this.val$autoCompleteDeparture ? R.string.trains_via : R.string.past_trains_via)).append(" ").append(StationManager.instance().getName(this.this$1.context, this.val$currentSignature, TrainListActivity.prefs.getBoolean("always_use_long_station_names", false))).toString();
                        }
                        String string3 = this.val$filtered ? string + " " + this.this$1.activity.getString(R.string.filtered) : string;
                        StringBuilder stringBuilder2 = new StringBuilder();
                        str4 = stringBuilder2.append(this.val$size == null ? this.val$lastSignature : this.val$size).append(": ").append(string3).toString();
                        this.this$1.activity.toolbar.setTitle(str4);
                        this.this$1.activity.toolbar.setSubtitle(null);
                    }
                    ViewGroup viewGroup = this.this$1.activity.toolbar;
                    for (int i4 = 0; i4 < viewGroup.getChildCount(); i4++) {
                        View childAt2 = viewGroup.getChildAt(i4);
                        if (childAt2 instanceof TextView) {
                            item = (TextView) childAt2;
                            // Here the match is against the full title, so the tooltip lands on
                            // the title view.
                            if (!TextUtils.isEmpty(item.getText().toString()) && item.getText().toString().equalsIgnoreCase(str4)) {
                                TapTooltipHandler.attachTooltip((CoordinatorLayout) this.this$1.activity.findViewById(R.id.tl_root), childAt2, this.val$tooltip);
                            }
                        }
                    }
                }
            }
            // Only loads that are not auto-updates schedule the next update.
            if (!this.this$1.autoUpdate) {
                this.this$1.activity.scheduleUpdate();
            }
            try {
                // Posted to the layout's queue, so it runs after this runnable has returned.
                this.this$1.swipeRefresh.post(new StopRefreshingRunnable(this));
            } catch (NullPointerException ignored2) {
                Common.ignoreException(ignored2);
            }
        }
    }
}
