/*
 * Sorts trains by a parsed time string: earliest first, or latest first when the activity shows
 * past trains. Which time a train uses depends on the two flags: either the advertised time only,
 * or a real-time choice among the actual, estimated and advertised times.
 */
package com.elvitra.tagtavlan;

import java.util.Comparator;
import java.util.Date;

import org.apache.commons.lang3.time.FastDateFormat;

class TrainTimeComparator implements Comparator<TrainItem> {

    final boolean useRealTime;

    final boolean useActualTime;

    final FastDateFormat format;

    final TrainListLoader holder;

    TrainTimeComparator(TrainListLoader holder, FastDateFormat format, boolean useRealTime, boolean useActualTime) {
        this.holder = holder;
        this.format = format;
        this.useRealTime = useRealTime;
        this.useActualTime = useActualTime;
    }

    public int compare(TrainItem trainItem, TrainItem trainItem2) {
        String time;
        String time2;
        try {
            FastDateFormat fastDateFormat = this.format;
            if (this.useRealTime) {
                // In real-time mode, the time at location is used when it is set. Otherwise a
                // valid, non-preliminary estimate is used, and failing that the advertised time.
                // When there is no estimate and useActualTime is false, the advertised time is
                // used even if a time at location exists.
                time = trainItem.estimatedTime != null || this.useActualTime ? trainItem.timeAtLocation == null ? (trainItem.estimatedTime == null || !trainItem.estimateValid || trainItem.estimatePreliminary) ? trainItem.advertisedTime : trainItem.estimatedTime : trainItem.timeAtLocation : trainItem.advertisedTime;
            } else {
                time = trainItem.advertisedTime;
            }
            // Each chosen string must parse with the given format. A string that fails to parse
            // ends in the catch below.
            Date date = fastDateFormat.parse(time);
            FastDateFormat fastDateFormat2 = this.format;
            if (this.useRealTime) {
                time2 = trainItem2.estimatedTime != null || this.useActualTime ? trainItem2.timeAtLocation == null ? (trainItem2.estimatedTime == null || !trainItem2.estimateValid || trainItem2.estimatePreliminary) ? trainItem2.advertisedTime : trainItem2.estimatedTime : trainItem2.timeAtLocation : trainItem2.advertisedTime;
            } else {
                time2 = trainItem2.advertisedTime;
            }
            Date date2 = fastDateFormat2.parse(time2);
            long j = 0;
            if (!this.holder.activity.showPast) {
                if (date.getTime() <= date2.getTime()) {
                    // Example: 10:05 against 10:10 gives -1 here, so the earlier train comes
                    // first. With showPast the same pair gives 1, so the later train comes first.
                    // Results are only -1, 0 or 1, so the int cast is exact.
                    j = (date.getTime() > date2.getTime() ? 1 : (date.getTime() == date2.getTime() ? 0 : -1)) != 0 ? -1 : 0;
                } else {
                    j = 1;
                }
            } else if (date.getTime() >= date2.getTime()) {
                j = (date.getTime() > date2.getTime() ? 1 : (date.getTime() == date2.getTime() ? 0 : -1)) != 0 ? -1 : 0;
            } else {
                j = 1;
            }
            return (int) j;
        } catch (Exception e) {
            Common.ignoreException(e);
            return 0;
        }
    }
}
