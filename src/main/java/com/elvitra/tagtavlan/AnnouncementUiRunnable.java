/*
 * Shows one train announcement in the detail screen. It takes the first announcement of the
 * secondary response and derives the train name and title from it, storing both in the fragment.
 * It then shows or hides the toolbar, the title and stats views, and five info sections, and sets
 * the info header. Last, it starts a background thread running AnnouncementTableUpdater to build
 * the stop table. Before each block of view work it checks isAdded, so a detached fragment stops
 * the update partway. The fields that run() does not read are kept for code reached through this
 * object; TableUpdateRunnable, for example, reads trainPassed and resultHolder back through
 * builder.parent.
 */
package com.elvitra.tagtavlan;

import android.content.res.TypedArray;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TableLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

class AnnouncementUiRunnable implements Runnable {
    /**
     * Only stores its arguments. Nothing is computed until run().
     */
    AnnouncementUiRunnable(TrainDetailLoader holder, TVDTO.Main secondaryResponse, boolean useCache, TrainDetailFragment.ResultM resultHolder, TypedArray[] recycleLater, boolean otherActivityNotified, boolean trainPassed, boolean usedFallbackDate) {
        this.holder = holder;
        this.secondaryResponse = secondaryResponse;
        this.useCache = useCache;
        this.resultHolder = resultHolder;
        this.recycleLater = recycleLater;
        this.otherActivityNotified = otherActivityNotified;
        this.trainPassed = trainPassed;
        this.usedFallbackDate = usedFallbackDate;
    }

    @Override
    public void run() {
        // The stats menu is enabled before any isAdded check, so it happens even when the fragment
        // has already detached.
        if (this.holder.fragment.getActivity() instanceof TrainDetailActivity) {
            ((TrainDetailActivity)this.holder.fragment.getActivity()).enableStatsMenu();
        }
        // Only the first result and its first announcement are used, so the response must hold at
        // least one of each; otherwise this line throws and nothing is caught here.
        TVDTO.TrainAnnouncement announcement = this.secondaryResponse.RESPONSE.RESULT[0].TrainAnnouncement[0];
        // This method only ever clears the flag and never sets it back to true.
        if (!announcement.Advertised) {
            this.holder.fragment.stationAdvertised = false;
        }
        // In extraMode the advertised ident fills trainId only while it is null, so a value that
        // is already set is kept.
        if (this.holder.fragment.extraMode && this.holder.fragment.trainId == null) {
            this.holder.fragment.trainId = announcement.AdvertisedTrainIdent;
        }
        // The fragment state above is updated even when the fragment is detached; the view work
        // that follows is not.
        if (!this.holder.fragment.isAdded()) {
            return;
        }
        if (announcement.ProductInformation != null) {
            String name = TextUtils.join(" ", announcement.ProductInformation);
            // This is a case-sensitive substring search on the joined product text. For example,
            // product info {"X", "TiB"} joins to "X TiB" and sets the flag.
            this.holder.fragment.alwaysFetchPosition = name.contains("TiB") || name.contains("ergslagen") || name.contains("gkompaniet");
            if (!this.holder.fragment.extraMode) {
                // Outside extraMode the name uses trainId; in extraMode it uses the technical
                // ident of the announcement.
                this.holder.fragment.trainName = String.format(this.holder.fragment.getString(R.string.train_with_name), name, this.holder.fragment.trainId);
            } else {
                this.holder.fragment.trainName = String.format(this.holder.fragment.getString(R.string.train_with_name), name, announcement.TechnicalTrainIdent);
            }
            // The toolbar is retitled only in single-pane layout under TrainDetailActivity. Any
            // exception is swallowed, so a failing toolbar does not stop the rest of the update.
            if (!this.holder.fragment.isTwoPane) {
                try {
                    if (this.holder.fragment.getActivity() instanceof TrainDetailActivity) {
                        Toolbar toolbar = ((TrainDetailActivity)this.holder.fragment.getActivity()).toolbar;
                        toolbar.setTitle(this.holder.fragment.trainName);
                        Common.fitToolbarTitle(toolbar);
                    }
                }
                catch (Exception e) {
                    Common.ignoreException(e);
                }
            }
        } else if (this.holder.fragment.extraMode && announcement.ProductInformation == null) {
            this.holder.fragment.trainName = String.format(this.holder.fragment.getString(R.string.train_without_name), announcement.TechnicalTrainIdent);
            if (!this.holder.fragment.isTwoPane) {
                try {
                    if (this.holder.fragment.getActivity() instanceof TrainDetailActivity) {
                        Toolbar toolbar = ((TrainDetailActivity)this.holder.fragment.getActivity()).toolbar;
                        toolbar.setTitle(this.holder.fragment.trainName);
                        Common.fitToolbarTitle(toolbar);
                    }
                }
                catch (Exception e) {
                    Common.ignoreException(e);
                }
            }
        }
        // Unlike trainName, the override always uses the advertised ident, with or without a
        // product name.
        if (this.holder.fragment.extraMode) {
            if (announcement.ProductInformation != null) {
                this.holder.fragment.trainNameOverride = String.format(this.holder.fragment.getString(R.string.train_with_name), TextUtils.join(" ", announcement.ProductInformation), announcement.AdvertisedTrainIdent);
            } else {
                this.holder.fragment.trainNameOverride = String.format(this.holder.fragment.getString(R.string.train_without_name), announcement.AdvertisedTrainIdent);
            }
        }
        if (!this.holder.fragment.isAdded()) {
            return;
        }
        // The in-layout title and stats row are used in two-pane layout or under the list,
        // notifications or stats activities. In the remaining case the title is shown in the
        // toolbar instead.
        if (this.holder.fragment.isTwoPane || this.holder.fragment.getActivity() instanceof TrainListActivity || this.holder.fragment.getActivity() instanceof NotificationsActivity || this.holder.fragment.getActivity() instanceof StatsActivity) {
            this.holder.titleView.setText(this.holder.fragment.trainName);
            this.holder.titleView.setVisibility(View.VISIBLE);
            if (!this.holder.fragment.forceNoStats) {
                this.holder.statsView.setVisibility(View.VISIBLE);
            } else {
                this.holder.statsView.setVisibility(View.GONE);
            }
        } else {
            this.holder.titleView.setVisibility(View.GONE);
            this.holder.statsView.setVisibility(View.GONE);
        }
        if (!this.holder.fragment.isAdded()) {
            return;
        }
        // Records whether any info section became visible. This decides whether the other-info
        // text gets a heading and whether the info header is shown.
        boolean detailsShown = false;
        if (announcement.Deviation != null) {
            // Deviations and services are joined with joinWithCommas; composition, booking and
            // other info are joined with joinAsSentences.
            this.holder.deviationView.setText(TrainDetailFragment.buildStyledTitle(this.holder.fragment.context, this.holder.fragment.getString(R.string.train_detail_html1), TrainDetailFragment.joinWithCommas(announcement.Deviation)));
            this.holder.deviationView.setVisibility(View.VISIBLE);
            detailsShown = true;
        } else {
            this.holder.deviationView.setVisibility(View.GONE);
        }
        if (!this.holder.fragment.isAdded()) {
            return;
        }
        if (announcement.Service != null) {
            this.holder.serviceView.setText(TrainDetailFragment.buildStyledTitle(this.holder.fragment.context, this.holder.fragment.getString(R.string.train_detail_html2), TrainDetailFragment.joinWithCommas(announcement.Service)));
            this.holder.serviceView.setVisibility(View.VISIBLE);
            detailsShown = true;
        } else {
            this.holder.serviceView.setVisibility(View.GONE);
        }
        if (!this.holder.fragment.isAdded()) {
            return;
        }
        if (announcement.TrainComposition != null) {
            this.holder.compositionView.setText(TrainDetailFragment.buildStyledTitle(this.holder.fragment.context, this.holder.fragment.getString(R.string.train_detail_html3), TrainDetailFragment.joinAsSentences(announcement.TrainComposition)));
            this.holder.compositionView.setVisibility(View.VISIBLE);
            detailsShown = true;
        } else {
            this.holder.compositionView.setVisibility(View.GONE);
        }
        if (!this.holder.fragment.isAdded()) {
            return;
        }
        if (announcement.Booking != null) {
            this.holder.bookingView.setText(TrainDetailFragment.buildStyledTitle(this.holder.fragment.context, this.holder.fragment.getString(R.string.train_detail_html4), TrainDetailFragment.joinAsSentences(announcement.Booking)));
            this.holder.bookingView.setVisibility(View.VISIBLE);
            detailsShown = true;
        } else {
            this.holder.bookingView.setVisibility(View.GONE);
        }
        if (!this.holder.fragment.isAdded()) {
            return;
        }
        if (announcement.OtherInformation != null) {
            // The mask must be set before setText,
            // because links are applied at that point.
            this.holder.otherInfoView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
            this.holder.otherInfoView.setLinksClickable(true);
            this.holder.otherInfoView.setLinkTextColor(ContextCompat.getColor(this.holder.fragment.context, R.color.colorAccent));
            // Other info gets a styled heading only when an earlier section is visible; on its own
            // it is shown as plain text.
            this.holder.otherInfoView.setText(detailsShown ? TrainDetailFragment.buildStyledTitle(this.holder.fragment.context, this.holder.fragment.getString(R.string.train_detail_html5), TrainDetailFragment.joinAsSentences(announcement.OtherInformation)) : TrainDetailFragment.joinAsSentences(announcement.OtherInformation));
            this.holder.otherInfoView.setVisibility(View.VISIBLE);
            detailsShown = true;
        } else {
            this.holder.otherInfoView.setVisibility(View.GONE);
        }
        if (!this.holder.fragment.isAdded()) {
            return;
        }
        if (detailsShown) {
            this.holder.infoHeaderView.setVisibility(View.VISIBLE);
            // When the station lookup returns null, the raw LocationSignature is shown in the
            // parentheses instead.
            if (announcement.LocationSignature != null) {
                String station = StationManager.instance().getName(this.holder.fragment.context, announcement.LocationSignature, this.holder.fragment.longStationNames);
                this.holder.infoHeaderView.setText(this.holder.fragment.getString(R.string.train_detail_info) + " (" + (station == null ? announcement.LocationSignature : station) + ")");
            }
            // The 26 dp top padding separates the stops header from the info block. The else
            // branch does not reset it.
            this.holder.stopsHeaderView.setPadding(0, Common.dpToPixels(this.holder.fragment.context, 26.0f), 0, 0);
        } else {
            this.holder.infoHeaderView.setVisibility(View.GONE);
        }
        if (!this.holder.fragment.isAdded()) {
            return;
        }
        TableLayout table = this.holder.rootView.findViewById(R.id.train_detail_table);
        // A one-element array serves as a mutable int that starts at 0 and is shared with
        // AnnouncementTableUpdater.
        int[] colorIndex = new int[1];
        colorIndex[0] = 0;
        if (!this.holder.fragment.isAdded()) {
            return;
        }
        // The table rows are built on a new thread. TableUpdateRunnable later receives that
        // updater as its builder and reaches this object through builder.parent.
        new Thread(new AnnouncementTableUpdater(this, colorIndex, table, announcement)).start();
    }

    final TrainDetailLoader holder;
    final TVDTO.Main secondaryResponse;
    final boolean useCache;
    final TrainDetailFragment.ResultM resultHolder;
    final TypedArray[] recycleLater;
    final boolean otherActivityNotified;
    /**
     * Read by TableUpdateRunnable to choose where notification settings are saved.
     */
    final boolean trainPassed;
    final boolean usedFallbackDate;
}
