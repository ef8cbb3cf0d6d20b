/*
 * Completes a train list load. It restores the saved scroll position for a reloaded station and
 * records which station and mode are now shown. Once no relevant list is still loading, it tears
 * down the loading indicators, re-enables controls, rebuilds the toolbar text and schedules the
 * next update. The toolbar layout depends on display rotation: otherwise there is a title plus a
 * mode subtitle with an icon, while at 90 or 270 degrees everything is folded into one title. In
 * each layout the tooltip is attached to the toolbar TextView whose text matches what was set, and
 * swipe-to-refresh is stopped last by posting StopRefreshingRunnable.
 */
package com.elvitra.tagtavlan;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

class TrainListFinishedRunnable implements Runnable {
    final TrainListLoader holder;
    final boolean showPast;
    final boolean departures;
    /**
     * When true, the list at loading[1] must also have finished before the loading UI is torn
     * down, and landscape titles use the extra/via wording.
     */
    final boolean extraList;
    final String filterSignature;
    /**
     * Adds the filtered suffix to landscape titles and picks the filter-marked icons in portrait.
     */
    final boolean filtered;
    final String stationSignature;
    /**
     * When true, the saved scroll item is not restored.
     */
    final boolean noItemScroll;
    final String stationName;
    /**
     * Attached to whichever toolbar TextView shows the mode text or the combined title.
     */
    final SpannableString tooltip;

    /**
     * Arguments arrive in a different order from the field declarations. The third one is stored
     * as stationName, which serves as the shown name and the toolbar title.
     */
    TrainListFinishedRunnable(TrainListLoader holder, String stationSignature, boolean noItemScroll, String stationName, boolean departures, boolean showPast, boolean extraList, String filterSignature, SpannableString tooltip, boolean filtered) {
        this.holder = holder;
        this.stationSignature = stationSignature;
        this.noItemScroll = noItemScroll;
        this.stationName = stationName;
        this.departures = departures;
        this.showPast = showPast;
        this.extraList = extraList;
        this.filterSignature = filterSignature;
        this.tooltip = tooltip;
        this.filtered = filtered;
    }

    @Override
    public void run() {
        TextView item;
        // Any exception here, such as a ClassCastException when the layout manager is not a
        // LinearLayoutManager, only skips the restore; the rest of run still executes.
        try {
            // Restore the saved scroll position when the same station was loaded again
            if (this.holder.stationSignature == null || this.holder.stationSignature.equalsIgnoreCase(this.stationSignature)) {
                if (this.holder.activity.scrollItems[this.holder.index] != null && this.holder.restoreScroll && !this.noItemScroll) {
                    // The saved item is looked up in the adapter's new data rather than reusing an
                    // old index; -1 means it is gone, and then no scroll happens.
                    int position = this.holder.activity.adapters[this.holder.index].indexOfItem(this.holder.activity.scrollItems[this.holder.index]);
                    if (position > -1) {
                        ((LinearLayoutManager) this.holder.recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, this.holder.activity.scrollOffsets[this.holder.index]);
                    }
                }
            }
        } catch (Exception ignored) {
            Common.ignoreException(ignored);
        }
        // These fields are updated on every finish, even when another list is still loading.
        this.holder.activity.shownSignature = this.stationSignature;
        this.holder.activity.shownName = this.stationName;
        this.holder.activity.shownDepartures = this.departures;
        this.holder.activity.shownPast = this.showPast;
        boolean[] loading = this.holder.activity.loading;
        // Everything below waits until loading[0] is false and, for an extra list, loading[1] as
        // well; for example, extraList true with loading {false, true} leaves the indicators and
        // toolbar untouched in this run.
        if (!loading[0] && (!this.extraList || !loading[1])) {
            if (this.holder.activity.snackbar != null) {
                this.holder.activity.snackbar.dismiss();
            }
            this.holder.activity.findViewById(R.id.loading_top).setVisibility(View.INVISIBLE);
            // The top indicator keeps its space as INVISIBLE, while the full-list loader is
            // removed from the layout as GONE.
            this.holder.activity.findViewById(R.id.train_list_loading).setVisibility(View.GONE);
            this.holder.activity.setControlsEnabled(this.holder.navigationView, true);
            this.holder.activity.setDrawerEnabled(this.holder.activity.findViewById(R.id.favs_drawer), true, true);
            StringBuilder stringBuilder;
            String viaText;
            if (this.holder.activity.toolbar != null) {
                // Rotation is measured relative to the device's natural orientation.
                int rotation = ((WindowManager) this.holder.activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                String modeText;
                // Portrait shows the mode as subtitle, landscape puts everything into the title
                if (rotation != Surface.ROTATION_90 && rotation != Surface.ROTATION_270) {
                    // Without a filter, the subtitle follows showPast and departure; for example,
                    // showPast false with departure true gives action_departures.
                    String filterSignature = this.filterSignature;
                    if (filterSignature == null) {
                        if (!this.showPast) {
                            if (this.holder.departure) {
                                modeText = this.holder.activity.getString(R.string.action_departures);
                            } else {
                                modeText = this.holder.activity.getString(R.string.action_arrivals);
                            }
                        } else {
                            if (this.holder.departure) {
                                modeText = this.holder.activity.getString(R.string.action_departures_past);
                            } else {
                                modeText = this.holder.activity.getString(R.string.action_arrivals_past);
                            }
                        }
                    } else {
                        // With a filterSignature, the subtitle shows that station's name instead
                        // of the mode text.
                        modeText = StationManager.instance().getName(this.holder.context, filterSignature, TrainListActivity.prefs.getBoolean("always_use_long_station_names", false));
                    }
                    // The title falls back to stationSignature when no name is known.
                    this.holder.activity.toolbar.setTitle(this.stationName == null ? this.stationSignature : this.stationName);
                    this.holder.activity.toolbar.setSubtitle(modeText);
                    ViewGroup viewGroup = this.holder.activity.toolbar;
                    // Finds the subtitle's TextView by comparing each child's text to modeText,
                    // ignoring case; any child with equal text, even the title, gets the tooltip
                    // and icon.
                    for (int i = 0; i < viewGroup.getChildCount(); i++) {
                        View child = viewGroup.getChildAt(i);
                        if (child instanceof TextView) {
                            item = (TextView) child;
                            if (!TextUtils.isEmpty(item.getText().toString()) && item.getText().toString().equalsIgnoreCase(modeText)) {
                                int drawable;
                                TapTooltipHandler.attachTooltip(this.holder.activity.findViewById(R.id.tl_root), child, this.tooltip);
                                // With no filterSignature there is a filter icon only when
                                // filtered, and otherwise 0 for none. With a filterSignature,
                                // chevrons point right for departures and left for arrivals,
                                // history variants replace them for past trains, and filtered adds
                                // the filter mark.
                                if (this.filterSignature == null) {
                                    drawable = this.filtered ? R.drawable.ic_filter_list_mini_white_24dp : 0;
                                } else if (!this.filtered) {
                                    if (this.holder.departure) {
                                        drawable = !this.showPast ? R.drawable.ic_chevron_right_crop_white_24dp : R.drawable.ic_history_right_white_24dp;
                                    } else {
                                        drawable = !this.showPast ? R.drawable.ic_chevron_left_crop_white_24dp : R.drawable.ic_history_left_white_24dp;
                                    }
                                } else if (this.holder.departure) {
                                    drawable = !this.showPast ? R.drawable.ic_chevron_right_filter_white_24dp : R.drawable.ic_history_right_filter_white_24dp;
                                } else {
                                    drawable = !this.showPast ? R.drawable.ic_chevron_left_filter_white_24dp : R.drawable.ic_history_left_filter_white_24dp;
                                }
                                // The icon is placed to the left of the text; 0 clears any icon
                                // set by an earlier run.
                                item.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
                                // 6 dp is converted to pixels for the current screen density.
                                item.setCompoundDrawablePadding(Common.dpToPixels(this.holder.activity.getApplicationContext(), 6.0f));
                            }
                        }
                    }
                } else {
                    String title;
                    // With a single list, the title becomes "name: label" with an optional
                    // filtered suffix; for example, departures through a filter station read
                    // "name: dep_to station filtered", and the subtitle is cleared.
                    if (!this.extraList) {
                        String label;
                        stringBuilder = new StringBuilder();
                        if (this.filterSignature == null) {
                            if (!this.showPast) {
                                if (this.holder.departure) {
                                    label = this.holder.activity.getString(R.string.action_departures);
                                } else {
                                    label = this.holder.activity.getString(R.string.action_arrivals);
                                }
                            } else {
                                if (this.holder.departure) {
                                    label = this.holder.activity.getString(R.string.action_departures_past);
                                } else {
                                    label = this.holder.activity.getString(R.string.action_arrivals_past);
                                }
                            }
                            modeText = stringBuilder.append(label).append(this.filtered ? " " + this.holder.activity.getString(R.string.filtered) : "").toString();
                        } else {
                            if (!this.showPast) {
                                if (this.holder.departure) {
                                    label = this.holder.activity.getString(R.string.dep_to);
                                } else {
                                    label = this.holder.activity.getString(R.string.arr_from);
                                }
                            } else {
                                if (this.holder.departure) {
                                    label = this.holder.activity.getString(R.string.past_dep_to);
                                } else {
                                    label = this.holder.activity.getString(R.string.past_arr_from);
                                }
                            }
                            modeText = stringBuilder.append(label).append(" ").append(StationManager.instance().getName(this.holder.context, this.filterSignature, TrainListActivity.prefs.getBoolean("always_use_long_station_names", false))).append(this.filtered ? " " + this.holder.activity.getString(R.string.filtered) : "").toString();
                        }
                        stringBuilder = new StringBuilder();
                        // stationSignature stands in for the name when stationName is null, as in
                        // portrait.
                        title = stringBuilder.append(this.stationName == null ? this.stationSignature : this.stationName).append(": ").append(modeText).toString();
                        this.holder.activity.toolbar.setTitle(title);
                        this.holder.activity.toolbar.setSubtitle(null);
                    } else {
                        // For an extra list, the label is trains_extra or its past form when there
                        // is no filter station, or trains_via plus that station's name when there
                        // is one.
                        if (this.filterSignature == null) {
                            viaText = this.holder.activity.getString(!this.showPast ? R.string.trains_extra : R.string.past_trains_extra);
                        } else {
                            viaText = new StringBuilder().append(this.holder.activity.getString(!this.showPast ? R.string.trains_via : R.string.past_trains_via)).append(" ").append(StationManager.instance().getName(this.holder.context, this.filterSignature, TrainListActivity.prefs.getBoolean("always_use_long_station_names", false))).toString();
                        }
                        String shownText = this.filtered ? viaText + " " + this.holder.activity.getString(R.string.filtered) : viaText;
                        StringBuilder stringBuilder2 = new StringBuilder();
                        title = stringBuilder2.append(this.stationName == null ? this.stationSignature : this.stationName).append(": ").append(shownText).toString();
                        this.holder.activity.toolbar.setTitle(title);
                        this.holder.activity.toolbar.setSubtitle(null);
                    }
                    ViewGroup viewGroup = this.holder.activity.toolbar;
                    // Here the tooltip goes to the child whose text equals the full title, and no
                    // icon is set.
                    for (int i = 0; i < viewGroup.getChildCount(); i++) {
                        View child = viewGroup.getChildAt(i);
                        if (child instanceof TextView) {
                            item = (TextView) child;
                            if (!TextUtils.isEmpty(item.getText().toString()) && item.getText().toString().equalsIgnoreCase(title)) {
                                TapTooltipHandler.attachTooltip(this.holder.activity.findViewById(R.id.tl_root), child, this.tooltip);
                            }
                        }
                    }
                }
            }
            // A new update is scheduled only after loads that were not auto-updates.
            if (!this.holder.autoUpdate) {
                this.holder.activity.scheduleUpdate();
            }
            try {
                // View.post queues the stop so it runs after this runnable returns; a
                // NullPointerException, such as one from a null swipeRefresh, is swallowed.
                this.holder.swipeRefresh.post(new StopRefreshingRunnable(this));
            } catch (NullPointerException ignored2) {
                Common.ignoreException(ignored2);
            }
        }
    }
}
