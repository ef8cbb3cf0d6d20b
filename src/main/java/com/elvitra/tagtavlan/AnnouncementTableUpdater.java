/*
 * Builds the timetable rows for one train. It merges the fresh result into the cached
 * announcements, or loads them and adds placeholder stops from a via lookup. It then drops or
 * reorders repeated entries and turns each stop into a TableRow with track, arrival time and
 * departure time. State is read from and written back to the fragment reached through
 * parent.holder: its announcement list, its prepended and appended station lists and its map
 * locations. The finished rows and the computed notification-area visibilities go to a
 * TableUpdateRunnable posted with runOnUiThread. Each stage checks isAdded and returns without
 * posting anything once the fragment is detached.
 */
package com.elvitra.tagtavlan;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

class AnnouncementTableUpdater implements Runnable {
    /**
     * One-element array holding the row-striping counter, so each row's increment is made in place
     * and is seen by whoever passed the array in.
     */
    final int[] colorIndex;
    final TableLayout table;
    final TVDTO.TrainAnnouncement announcement;
    /**
     * Source of useCache, the resultHolder with the main and via responses, the holder fragment,
     * recycleLater and otherActivityNotified.
     */
    final AnnouncementUiRunnable parent;
    AnnouncementTableUpdater(AnnouncementUiRunnable parent, int[] colorIndex, TableLayout table, TVDTO.TrainAnnouncement announcement) {
        this.parent = parent;
        this.colorIndex = colorIndex;
        this.table = table;
        this.announcement = announcement;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void run() {
        // The list that is deduplicated and drawn as rows; fullAnnouncements is the list finally
        // handed to TableUpdateRunnable.
        List<TVDTO.TrainAnnouncement> announcements;
        List<TVDTO.TrainAnnouncement> fullAnnouncements;

        // Cached mode merges the latest result into the fragment's existing list instead of
        // rebuilding it from the response.
        if (parent.useCache) {
            // Works on a copy; the fragment's field is only replaced at the end of this branch.
            announcements = new ArrayList<>(parent.holder.fragment.announcements);

            // check if already added
            if (parent.resultHolder.mainResponse.RESPONSE.RESULT[0].TrainAnnouncement != null && parent.resultHolder.mainResponse.RESPONSE.RESULT[0].TrainAnnouncement.length > 0) {

                boolean listChanged = false;
                // Entries are matched by ActivityId; for example, with cached ids [A, B], an
                // incoming B replaces index 1, a deleted B removes it, and an incoming C is new
                // and goes through the train filter below.
                for (TVDTO.TrainAnnouncement incoming : parent.resultHolder.mainResponse.RESPONSE.RESULT[0].TrainAnnouncement) {
                    int pos = -1;
                    for (int j = 0; j < announcements.size(); j++) {
                        if (TextUtils.equals(incoming.ActivityId, announcements.get(j).ActivityId)) {
                            pos = j;
                            break;
                        }
                    }
                    // Known entries are replaced or removed and then skipped with continue, so the
                    // train-ident filter applies only to newly added entries.
                    if (pos > -1) {
                        if (incoming.Deleted) {
                            announcements.remove(pos);
                        } else {
                            announcements.set(pos, incoming);
                        }
                        continue;
                    }
                    // Outside extraMode a new entry for another train ident is dropped; an entry
                    // with a null ident is kept.
                    if (!parent.holder.fragment.extraMode && incoming.AdvertisedTrainIdent != null && !incoming.AdvertisedTrainIdent.equalsIgnoreCase(parent.holder.fragment.trainId))
                        continue;
                    announcements.add(incoming);
                    listChanged = true;
                }

                // sort by time
                if (listChanged) {
                    // Advertised time order; at equal times arrivals come before departures.
                    final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                    // Sorting happens only when an entry was appended, so replaced entries keep
                    // their position; one formatter is created per sort and shared by every
                    // comparison.
                    Collections.sort(announcements, new AnnouncementComparator(this, df));
                }
            }
            // The copy is taken before deduplication; the list stored in the fragment on the next
            // line is the same object that the dedup pass later edits.
            fullAnnouncements = new ArrayList<>(announcements);
            parent.holder.fragment.announcements = announcements;
        } else {
            // Two separate lists start from the same array, so index i names the same entry in
            // both while the filter below removes from each.
            announcements = new ArrayList<>(Arrays.asList(parent.resultHolder.mainResponse.RESPONSE.RESULT[0].TrainAnnouncement));
            fullAnnouncements = new ArrayList<>(Arrays.asList(parent.resultHolder.mainResponse.RESPONSE.RESULT[0].TrainAnnouncement));

            if (!parent.holder.fragment.extraMode) {
                // Walks backwards so a removal does not shift the entries not yet visited.
                for (int i = announcements.size() - 1; i >= 0; i--) {
                    if (announcements.get(i).AdvertisedTrainIdent != null && !announcements.get(i).AdvertisedTrainIdent.equalsIgnoreCase(parent.holder.fragment.trainId)) {
                        announcements.remove(i);
                        fullAnnouncements.remove(i);
                    }
                }
            }

            // for VIA trains, prepend/append the stops outside the main list
            if (parent.resultHolder.viaResponse != null && parent.resultHolder.viaResponse.RESPONSE.RESULT[0].TrainAnnouncement != null && parent.resultHolder.viaResponse.RESPONSE.RESULT[0].TrainAnnouncement.length > 0) {
                // First and last come from the raw main array, not the filtered list, and supply
                // the ids and end stations for the placeholders.
                TVDTO.TrainAnnouncement first = parent.resultHolder.mainResponse.RESPONSE.RESULT[0].TrainAnnouncement[0];
                TVDTO.TrainAnnouncement last = parent.resultHolder.mainResponse.RESPONSE.RESULT[0].TrainAnnouncement[parent.resultHolder.mainResponse.RESPONSE.RESULT[0].TrainAnnouncement.length - 1];

                // Cleared before rebuilding so repeated runs do not pile up old stations.
                parent.holder.fragment.prependedStations.clear();
                parent.holder.fragment.appendedStations.clear();

                // Stop codes already in the main result; a via stop whose LocationName is in this
                // set gets no placeholder.
                HashSet<String> mainLocations = new HashSet<>(parent.resultHolder.mainResponse.RESPONSE.RESULT[0].TrainAnnouncement.length);
                for (int i = 0; i < parent.resultHolder.mainResponse.RESPONSE.RESULT[0].TrainAnnouncement.length; i++) {
                    String sig = parent.resultHolder.mainResponse.RESPONSE.RESULT[0].TrainAnnouncement[i].LocationSignature;
                    if (sig != null) mainLocations.add(sig);
                }

                for (int i = 0; i < parent.resultHolder.viaResponse.RESPONSE.RESULT[0].TrainAnnouncement.length; i++) {
                    TVDTO.TrainAnnouncement viaAnn = parent.resultHolder.viaResponse.RESPONSE.RESULT[0].TrainAnnouncement[i];

                    // Both sides are extended when both are known.
                    if (parent.resultHolder.hasFromLocation) {
                        if (viaAnn.ViaFromLocation != null) {
                            // Walks ViaFromLocation backwards while inserting at index 0, so the
                            // head ends up in array order; for [P, Q] the list becomes [P, Q,
                            // ...], and the origin inserted afterwards lands in front as [O, P, Q,
                            // ...].
                            for (int j = viaAnn.ViaFromLocation.length - 1; j >= 0; j--) {
                                if (!mainLocations.contains(viaAnn.ViaFromLocation[j].LocationName)) {
                                    TVDTO.TrainAnnouncement newAnn = new TVDTO.TrainAnnouncement();
                                    // Placeholder ids join the first entry's id with the stop
                                    // name, so each placeholder stop gets its own id; time and
                                    // track are "?" since the via data gives none.
                                    newAnn.ActivityId = first.ActivityId + "_" + viaAnn.ViaFromLocation[j].LocationName;
                                    // The type begins with "Av", so the departure test used when
                                    // drawing rows treats the placeholder as a departure.
                                    newAnn.ActivityType = "Avgang";
                                    newAnn.Advertised = true;
                                    newAnn.AdvertisedTimeAtLocation = "?";
                                    newAnn.LocationSignature = viaAnn.ViaFromLocation[j].LocationName;
                                    newAnn.TrackAtLocation = "?";
                                    announcements.add(0, newAnn);
                                    parent.holder.fragment.prependedStations.add(0, viaAnn.ViaFromLocation[j].LocationName);
                                }
                            }
                        }
                        // Adds the origin station itself ahead of the via stops when it is missing
                        // from the main result; with several via announcements this can repeat,
                        // and the entryKey pass below drops repeats with equal flag, type, stop
                        // and time.
                        if (!mainLocations.contains(first.FromLocation[0].LocationName)) {
                            TVDTO.TrainAnnouncement newAnn = new TVDTO.TrainAnnouncement();
                            newAnn.ActivityId = first.ActivityId + "_" + first.FromLocation[0].LocationName;
                            newAnn.ActivityType = "Avgang";
                            newAnn.Advertised = true;
                            newAnn.AdvertisedTimeAtLocation = "?";
                            newAnn.LocationSignature = first.FromLocation[0].LocationName;
                            newAnn.TrackAtLocation = "?";
                            announcements.add(0, newAnn);
                            parent.holder.fragment.prependedStations.add(0, first.FromLocation[0].LocationName);
                        }
                    }
                    if (parent.resultHolder.hasToLocation) {
                        if (viaAnn.ViaToLocation != null) {
                            // Via destinations are appended in array order, and the final
                            // destination follows them.
                            for (int j = 0; j < viaAnn.ViaToLocation.length; j++) {
                                if (!mainLocations.contains(viaAnn.ViaToLocation[j].LocationName)) {
                                    TVDTO.TrainAnnouncement newAnn = new TVDTO.TrainAnnouncement();
                                    newAnn.ActivityId = last.ActivityId + "_" + viaAnn.ViaToLocation[j].LocationName;
                                    // This type does not begin with "Av", so these placeholders
                                    // are drawn as arrivals.
                                    newAnn.ActivityType = "Ankomst";
                                    newAnn.Advertised = true;
                                    newAnn.AdvertisedTimeAtLocation = "?";
                                    newAnn.LocationSignature = viaAnn.ViaToLocation[j].LocationName;
                                    newAnn.TrackAtLocation = "?";
                                    announcements.add(newAnn);
                                    parent.holder.fragment.appendedStations.add(viaAnn.ViaToLocation[j].LocationName);
                                }
                            }
                        }
                        if (!mainLocations.contains(last.ToLocation[0].LocationName)) {
                            TVDTO.TrainAnnouncement newAnn = new TVDTO.TrainAnnouncement();
                            newAnn.ActivityId = last.ActivityId + "_" + last.ToLocation[0].LocationName;
                            newAnn.ActivityType = "Ankomst";
                            newAnn.Advertised = true;
                            newAnn.AdvertisedTimeAtLocation = "?";
                            newAnn.LocationSignature = last.ToLocation[0].LocationName;
                            newAnn.TrackAtLocation = "?";
                            announcements.add(newAnn);
                            parent.holder.fragment.appendedStations.add(last.ToLocation[0].LocationName);
                        }
                    }
                }
            }
            parent.holder.fragment.announcements = announcements;
        }

        // now fill in table
        parent.holder.fragment.mapLocations = new ArrayList<>(announcements.size());
        try {
            List<String> existingEntries = new ArrayList<>(announcements.size());
            List<String> existingLocations = new ArrayList<>(announcements.size());
            for (int i = 0; i < announcements.size(); i++) {
                TVDTO.TrainAnnouncement a = announcements.get(i);

                if (!parent.holder.fragment.isAdded()) return;

                // Example: an advertised and an unadvertised placeholder departure at stop X give
                // entryKeys "trueAvgangX?" and "falseAvgangX?" but share the stopKey "AvgangX?".
                String entryKey = a.Advertised + a.ActivityType + a.LocationSignature + a.AdvertisedTimeAtLocation;
                // Same key without the Advertised flag, so an advertised and an unadvertised copy
                // of one stop match here but not in entryKey.
                String stopKey = a.ActivityType + a.LocationSignature + a.AdvertisedTimeAtLocation;

                // An exact repeat is removed and i is stepped back, so the entry that slides into
                // index i is checked next.
                if (existingEntries.contains(entryKey)) {
                    announcements.remove(i);
                    i--;
                } else if (existingLocations.contains(stopKey)) {
                    // same activity, stop and time seen before: move this entry past the next one
                    if (i + 1 < announcements.size()) {
                        // The current entry swaps with the next one and i skips ahead; for [E1,
                        // E2, N] with E2 repeating E1's stopKey the list becomes [E1, N, E2], and
                        // N is neither checked nor recorded.
                        Collections.swap(announcements, i, i + 1);
                        i++;
                    }
                }
                existingEntries.add(entryKey);
                existingLocations.add(stopKey);
            }
            // On success the deduplicated list, placeholders included, becomes the list handed on.
            fullAnnouncements = announcements;
        } catch (Exception e) {
            Common.ignoreException(e);
            // On any exception both names point at the same emptied list.
            fullAnnouncements.clear();
            announcements = fullAnnouncements;
        }

        // once a later stop has an actual time, mark the stop before it as passed
        if (!parent.holder.fragment.showExtendedDelays) {
            for (int i = announcements.size() - 1; i >= 1; i--) {
                if (announcements.get(i).TimeAtLocation != null && announcements.get(i - 1).TimeAtLocation == null)
                    announcements.get(i - 1).TimeAtLocation = announcements.get(i - 1).EstimatedTimeAtLocation != null ? announcements.get(i - 1).EstimatedTimeAtLocation : announcements.get(i - 1).AdvertisedTimeAtLocation;
            }
        }

        // setForeground exists only from API 23, so that is the only case where rows use a ripple
        // foreground over a plain colour.
        boolean useAttributes = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        if (useAttributes) {
            final int[] attrs = new int[]{android.R.attr.selectableItemBackground};
            // recycleLater[0] holds the TypedArray that is read for each row's foreground.
            parent.recycleLater[0] = parent.holder.fragment.context.obtainStyledAttributes(attrs);
        }

        final List<TableRow> rows = new ArrayList<>(announcements.size());

        // notification area
        int notificationAreaVisibility = parent.holder.fragment.notificationArea.getVisibility();
        int outsideSwedenVisibility = parent.holder.fragment.outsideSwedenText.getVisibility();
        CharSequence outsideSwedenText = parent.holder.fragment.outsideSwedenText.getText();
        int notificationSpinnerVisibility = parent.holder.fragment.notificationSpinner.getVisibility();
        int notificationSettingsVisibility = parent.holder.fragment.notificationSettingsView.getVisibility();
        int notificationDaysVisibility = parent.holder.fragment.notificationDaysView.getVisibility();

        // Decides whether the first row shows an arrival time; get(0) requires at least one
        // announcement.
        boolean firstIsArrival = announcements.get(0).ActivityType.startsWith("An");
        boolean showShortsNote = false, hasReplacementTrain = false;
        // set once the notification station has been met in the list
        boolean stationSeen = false;

        // idx is also advanced inside the body when a row consumes two entries.
        for (int idx = 0; idx < announcements.size(); idx++) {
            TVDTO.TrainAnnouncement ann = announcements.get(idx);

            if (!parent.holder.fragment.isAdded()) return;

            boolean departures = ann.ActivityType.startsWith("Av"),
                    standalone = false;
            int lastEntryIndex = idx;
            TVDTO.TrainAnnouncement ann2 = null;

            // A new map location is added only when the stop code differs from the previous one,
            // so arrival and departure at one station share an index.
            if (parent.holder.fragment.mapLocations.size() < 1 || !parent.holder.fragment.mapLocations.get(parent.holder.fragment.mapLocations.size() - 1).signature.equals(ann.LocationSignature))
                parent.holder.fragment.mapLocations.add(new MapLocation(ann.LocationSignature, null, false, false, false));
            int mapLocIdx = parent.holder.fragment.mapLocations.size() - 1;

            TableRow row = new TableRow(parent.holder.fragment.context);
            int elevation = 4;
            // Elevation of 4dp converted to pixels for the current display density.
            row.setElevation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, elevation, parent.holder.fragment.context.getResources().getDisplayMetrics()));
            row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            final int pad = parent.holder.fragment.getResources().getDimensionPixelSize(R.dimen.table_row_padding);
            row.setPaddingRelative(pad, pad / 2, pad, pad / 2);
            row.setGravity(Gravity.CENTER_VERTICAL);
            if (ann.Advertised) {
                if (useAttributes) {
                    // Each row takes the counter's value and then advances it: value 0 gives the
                    // odd colour and leaves 1, so the next row gets the even colour. Advertised
                    // entries use normal stripes and unadvertised ones use warning stripes.
                    row.setBackgroundColor(ContextCompat.getColor(parent.holder.fragment.context, ((colorIndex[0]++ % 2) == 0) ? R.color.colorRowOdd : R.color.colorRowEven));
                } else {
                    // Before API 23 there is no foreground ripple, so clickable background
                    // drawables are used instead of plain colours.
                    row.setBackground(AppCompatResources.getDrawable(parent.holder.fragment.context, ((colorIndex[0]++ % 2) == 0) ? R.drawable.clickable_background_row_odd : R.drawable.clickable_background_row_even));
                }
            } else {
                if (useAttributes) {
                    row.setBackgroundColor(ContextCompat.getColor(parent.holder.fragment.context, ((colorIndex[0]++ % 2) == 0) ? R.color.colorRowWarningOdd : R.color.colorRowWarningEven));
                } else {
                    row.setBackground(AppCompatResources.getDrawable(parent.holder.fragment.context, ((colorIndex[0]++ % 2) == 0) ? R.drawable.clickable_background_row_warning_odd : R.drawable.clickable_background_row_warning_even));
                }
            }

            if (!parent.holder.fragment.isAdded()) return;

            String displayName = StationManager.instance().getName(parent.holder.fragment.context, ann.LocationSignature, parent.holder.fragment.longStationNames);

            TextView name = new TextView(parent.holder.fragment.context);
            name.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            name.setTextColor(ContextCompat.getColor(parent.holder.fragment.context, R.color.colorAccent));
            // Falls back to the raw stop code when StationManager has no display name.
            name.setText(displayName != null ? displayName : ann.LocationSignature);
            row.addView(name);

            if (!parent.holder.fragment.isAdded()) return;

            TextView track = new TextView(parent.holder.fragment.context);
            track.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            track.setPaddingRelative(pad, 0, 0, 0);
            track.setTextColor(ContextCompat.getColor(parent.holder.fragment.context, R.color.colorAccent));
            if (ann.TrackAtLocation != null) {
                String trackAtLocation;
                // An "x" track on an arrival followed by another entry at the same station shows
                // that next entry's track.
                if (ann.TrackAtLocation.equalsIgnoreCase("x") && !departures && idx + 1 < announcements.size() && ann.LocationSignature.equalsIgnoreCase(announcements.get(idx + 1).LocationSignature)) {
                    trackAtLocation = announcements.get(idx + 1).TrackAtLocation;
                } else {
                    trackAtLocation = ann.TrackAtLocation;
                }
                track.setText(trackAtLocation);
            } else track.setText("?");
            row.addView(track);

            if (!parent.holder.fragment.isAdded()) return;

            // standalone is computed only when a next entry exists, so the last entry is never
            // standalone.
            if (idx + 1 < announcements.size()) {
                ann2 = announcements.get(idx + 1);
                // not the first stop, and the next entry is not the other activity at this station
                standalone = (ann2.ActivityType.equals(ann.ActivityType) || !ann2.LocationSignature.equals(ann.LocationSignature)) && idx > 0;
            }

            boolean hasETAD = Common.hasDelay(ann, parent.holder.fragment.showExtendedDelays);

            final LinearLayout timeLayout = new LinearLayout(parent.holder.fragment.context);
            timeLayout.setOrientation(LinearLayout.VERTICAL);
            timeLayout.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            timeLayout.setPaddingRelative(pad, 0, 0, 0);

            TextView timeD = new TextView(parent.holder.fragment.context);
            timeD.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            // Red-style importance colour for a cancellation without replacement; otherwise accent
            // when there is no estimate, dark accent when an estimate exists or none is expected,
            // and the done colour once an actual time exists.
            timeD.setTextColor(ContextCompat.getColor(parent.holder.fragment.context, ann.Canceled && !ann.checkReplacement() ? R.color.colorImportant : (ann.TimeAtLocation == null ? ((ann.EstimatedTimeAtLocation == null && !ann.hasNoEstimatedTime()) ? R.color.colorAccent : R.color.colorAccentDark) : R.color.colorDone)));
            timeD.setGravity(Gravity.END);
            timeD.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            // The planned time is struck through whenever something supersedes it: cancellation,
            // an estimate, a missing estimate or a delay.
            if ((ann.Canceled && !ann.checkReplacement()) || ann.EstimatedTimeAtLocation != null || ann.hasNoEstimatedTime()|| hasETAD) {
                // strike through
                timeD.setPaintFlags(timeD.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            // A second line appears for an entry that is not really cancelled and has an estimate
            // or no-estimate marker, or for a delay.
            boolean hasSecondLine = (ann.isNotReallyCanceled() && (ann.EstimatedTimeAtLocation != null || ann.hasNoEstimatedTime())) || hasETAD;

            // The arrival column is blank for a standalone departure and for the first row when
            // the list starts with a departure.
            if ((standalone && departures) || (idx == 0 && !firstIsArrival)) {
                timeD.setText("");
                hasSecondLine = false;
            } else {
                // The replacement label goes inline only when there is no second line; otherwise
                // the second line carries it.
                String replace = ann.checkReplacement() && !hasSecondLine ? "(" + ann.getReplacementLabel() + ") " : "";
                if (ann.checkReplacement()) hasReplacementTrain = true;
                timeD.setText(replace + parent.holder.fragment.formatTime(ann.AdvertisedTimeAtLocation));
            }
            timeLayout.addView(timeD);
            // Marks the stop as reached from the first entry's actual time.
            parent.holder.fragment.mapLocations.get(mapLocIdx).arrived = ann.TimeAtLocation != null;

            if (!parent.holder.fragment.isAdded()) return;

            if (hasSecondLine) {
                // delayed
                TextView timeA = new TextView(parent.holder.fragment.context);
                timeA.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                timeA.setTextColor(ContextCompat.getColor(parent.holder.fragment.context, ann.TimeAtLocation == null ? R.color.colorNote : R.color.colorDone));
                timeA.setGravity(Gravity.END);
                timeA.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);

                if (ann.TimeAtLocation == null) {
                    // delayed and not arrived or departed yet
                    if (ann.hasNoEstimatedTime()) {
                        // No estimated time is expected, so dashes replace the time.
                        timeA.setText("‒‒:‒‒");
                    } else {
                        String replacement = null;
                        // A preliminary estimate gets the short preliminary label, joined with any
                        // replacement label.
                        if (ann.EstimatedTimeIsPreliminary) {
                            // Sets showShortsNote, which later shows the estimated and no-boarding
                            // note.
                            showShortsNote = true;
                            replacement = ann.checkReplacement() ? ann.getReplacementLabel() + ", " + parent.holder.fragment.getString(R.string.preliminary_short) : parent.holder.fragment.getString(R.string.preliminary_short);
                        } else {
                            if (ann.checkReplacement()) {
                                replacement = ann.getReplacementLabel();
                            }
                        }
                        timeA.setText((replacement != null ? "(" + replacement + ") " : "") + parent.holder.fragment.formatTime(ann.EstimatedTimeAtLocation));
                    }
                } else {
                    // delayed and departed
                    timeA.setText((ann.checkReplacement() ? "(" + ann.getReplacementLabel() + ") " : "") + parent.holder.fragment.formatTime(ann.TimeAtLocation));
                }
                timeLayout.addView(timeA);
            }

            if (!parent.holder.fragment.isAdded()) return;

            row.addView(timeLayout);

            if (!parent.holder.fragment.isAdded()) return;

            boolean departs2;
            // Merges an entry with the next one when that next entry is the other activity at the
            // same station.
            if (!standalone && idx+1 < announcements.size() && (!announcements.get(idx + 1).ActivityType.equals(ann.ActivityType) && announcements.get(idx + 1).LocationSignature.equals(ann.LocationSignature))) {
                // arrival and departure at the same station share one row
                lastEntryIndex++;
                ann = announcements.get(lastEntryIndex);

                departs2 = ann.ActivityType.startsWith("Av");
                // departures is forced true so the right column shows the merged entry's time,
                // while departs2 records whether that entry really is a departure.
                departures = true;
            } else {
                departs2 = departures;
            }
            // Moves the loop index past the consumed entry, so it is not drawn again as its own
            // row.
            idx = lastEntryIndex;

            if (!parent.holder.fragment.isAdded()) return;

            // In extraMode a merged row whose second entry is advertised is repainted with normal
            // stripes; colorIndex[0] - 1 is the value used for this row, so parity is kept and the
            // counter is not advanced again.
            if (parent.holder.fragment.extraMode && !standalone && ann.Advertised) {
                if (useAttributes) {
                    row.setBackgroundColor(ContextCompat.getColor(parent.holder.fragment.context, (((colorIndex[0] - 1) % 2) == 0) ? R.color.colorRowOdd : R.color.colorRowEven));
                } else {
                    row.setBackground(AppCompatResources.getDrawable(parent.holder.fragment.context, (((colorIndex[0] - 1) % 2) == 0) ? R.drawable.clickable_background_row_odd : R.drawable.clickable_background_row_even));
                }
            }

            // Recomputed for the entry now in ann, which is the second entry of a merged row.
            hasETAD = Common.hasDelay(ann, parent.holder.fragment.showExtendedDelays);

            final LinearLayout timeLayout2 = new LinearLayout(parent.holder.fragment.context);
            timeLayout2.setOrientation(LinearLayout.VERTICAL);
            timeLayout2.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            timeLayout2.setPaddingRelative(pad, 0, 0, 0);

            TextView timeD2 = new TextView(parent.holder.fragment.context);
            timeD2.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            timeD2.setTextColor(ContextCompat.getColor(parent.holder.fragment.context, ann.Canceled && !ann.checkReplacement() ? R.color.colorImportant : (ann.TimeAtLocation == null ? ((ann.EstimatedTimeAtLocation == null && !ann.hasNoEstimatedTime()) ? R.color.colorAccent : R.color.colorAccentDark) : R.color.colorDone)));
            timeD2.setGravity(Gravity.END);
            timeD2.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            // Extra end padding keeps the right column clear of the row edge.
            timeD2.setPaddingRelative(0, 0, pad * 2, 0);
            if ((ann.Canceled && !ann.checkReplacement()) || ann.EstimatedTimeAtLocation != null || ann.hasNoEstimatedTime() || hasETAD) {
                // strike through
                timeD2.setPaintFlags(timeD2.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            hasSecondLine = (ann.isNotReallyCanceled() && (ann.EstimatedTimeAtLocation != null || ann.hasNoEstimatedTime())) || hasETAD;

            // The departure column is blank for a standalone arrival and for an unmerged
            // non-departure, such as the final arrival.
            if ((standalone && !departs2) || !departures) {
                boolean leaveBlank = true;
                // Only standalone arrivals check OtherInformation; the first text with either
                // prefix shows the short no-boarding label and sets showShortsNote.
                if (standalone && ann.OtherInformation != null) {
                    for (String info : ann.OtherInformation) {
                        if (info.startsWith("Ingen påstigning") || info.startsWith("Endast avstigande")) {
                            leaveBlank = false;
                            showShortsNote = true;
                            timeD2.setText(parent.holder.fragment.getString(R.string.no_boarding_short));

                            // makes sure no strikethrough
                            timeD2.setPaintFlags(timeD2.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                            break;
                        }
                    }
                }
                if (leaveBlank) {
                    timeD2.setText("");
                }
            } else {
                String replace = ann.checkReplacement() && !hasSecondLine ? "(" + ann.getReplacementLabel() + ") " : "";
                if (ann.checkReplacement()) hasReplacementTrain = true;
                timeD2.setText(replace + parent.holder.fragment.formatTime(ann.AdvertisedTimeAtLocation));
            }
            timeLayout2.addView(timeD2);
            // Departed comes from the right-column entry's actual time, and cancellation is
            // recorded only when that entry is a departure.
            parent.holder.fragment.mapLocations.get(mapLocIdx).departed = ann.TimeAtLocation != null;
            if (departs2) parent.holder.fragment.mapLocations.get(mapLocIdx).canceled = ann.Canceled;

            if (!parent.holder.fragment.isAdded()) return;

            // The right column gets a second line only for merged rows or standalone departures
            // whose entry needs one.
            if ((!standalone || departs2) && departures && hasSecondLine) {
                // delayed
                TextView timeA2 = new TextView(parent.holder.fragment.context);
                timeA2.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                timeA2.setTextColor(ContextCompat.getColor(parent.holder.fragment.context, ann.TimeAtLocation == null ? R.color.colorNote : R.color.colorDone));
                timeA2.setGravity(Gravity.END);
                timeA2.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                timeA2.setPaddingRelative(0, 0, pad * 2, 0);

                if (ann.TimeAtLocation == null) {
                    // delayed and not arrived or departed yet
                    if (ann.hasNoEstimatedTime()) {
                        timeA2.setText("‒‒:‒‒");
                    } else {
                        String replacement = null;
                        if (ann.EstimatedTimeIsPreliminary) {
                            showShortsNote = true;
                            replacement = ann.checkReplacement() ? ann.getReplacementLabel() + ", " + parent.holder.fragment.getString(R.string.preliminary_short) : parent.holder.fragment.getString(R.string.preliminary_short);
                        } else {
                            if (ann.checkReplacement()) {
                                replacement = ann.getReplacementLabel();
                            }
                        }
                        timeA2.setText((replacement != null ? "(" + replacement + ") " : "") + parent.holder.fragment.formatTime(ann.EstimatedTimeAtLocation));
                    }
                } else {
                    // delayed and departed
                    timeA2.setText((ann.checkReplacement() ? "(" + ann.getReplacementLabel() + ") " : "") + parent.holder.fragment.formatTime(ann.TimeAtLocation));
                }
                timeLayout2.addView(timeA2);
            }

            if (!parent.holder.fragment.isAdded()) return;

            row.addView(timeLayout2);

            row.setClickable(true);

            if (useAttributes) {
                try {
                    // Every row reads index 0 of the one TypedArray; if that fails, useAttributes
                    // turns false and the remaining rows get no foreground.
                    Drawable drawable = parent.recycleLater[0].getDrawable(0);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        row.setForeground(drawable);
                    }
                } catch (Exception e) {
                    Common.ignoreException(e);
                    useAttributes = false;
                }
            }

            // In a merged row the listener gets the second entry, which has the same stop code.
            row.setOnClickListener(new AnnouncementClickListener(this, ann));

            if (!parent.holder.fragment.isAdded()) return;

            // Rows are only collected here; they reach the table through TableUpdateRunnable.
            rows.add(row);

            // The notification area is offered only at a departure from the chosen station, with
            // no forced history, an advertised stop and no earlier notification.
            if (parent.holder.fragment.forceHistory == null && parent.holder.fragment.stationAdvertised && !parent.otherActivityNotified && parent.holder.fragment.stationName != null && departs2 && ann.LocationSignature.equalsIgnoreCase(parent.holder.fragment.stationSignature)) {
                boolean abroad = Common.isRestrictedRegion(ann.LocationSignature);
                // A stop where notifications are restricted shows the outside-region text instead
                // of the spinner.
                if (abroad) {
                    outsideSwedenText = parent.holder.fragment.getString(R.string.notification_outside_sweden);
                    outsideSwedenVisibility = View.VISIBLE;
                } else if (stationSeen) {
                    outsideSwedenText = parent.holder.fragment.getString(R.string.notification_station_twice, parent.holder.fragment.stationName);
                    outsideSwedenVisibility = View.VISIBLE;
                }
                notificationDaysVisibility = View.GONE;
                notificationSpinnerVisibility = (!abroad && !stationSeen) ? View.VISIBLE : View.GONE;
                // Settings show when the selected spinner item has a state above 0, and the days
                // view only for state 2, both only on the first non-restricted match.
                notificationSettingsVisibility = (!abroad && !stationSeen && ((TaggedString) parent.holder.fragment.notificationSpinner.getSelectedItem()).state > 0) ? View.VISIBLE : View.GONE;

                if (!abroad && !stationSeen && ((TaggedString) parent.holder.fragment.notificationSpinner.getSelectedItem()).state == 2) {
                    notificationDaysVisibility = View.VISIBLE;
                }
                // Set after the first match, so any later departure from the same station takes
                // the station-twice branch.
                stationSeen = true;
                notificationAreaVisibility = View.VISIBLE;
            }
        }

        // Checked once more so nothing is posted to a detached fragment.
        if (!parent.holder.fragment.isAdded()) return;

        // Posts the rows, the visibilities and notes, and the final announcement list to the UI
        // thread, where TableUpdateRunnable applies them.
        parent.holder.fragment.getActivity().runOnUiThread(new TableUpdateRunnable(this, rows, notificationAreaVisibility, outsideSwedenVisibility, outsideSwedenText, notificationSpinnerVisibility, notificationSettingsVisibility, notificationDaysVisibility, showShortsNote, hasReplacementTrain, fullAnnouncements));
    }
}
