package com.elvitra.tagtavlan;

import java.util.Comparator;
import java.util.Date;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Orders trains by parsed time: upcoming lists ascend, past lists descend.
 */
class TrainTimeComparator implements Comparator<TrainItem> {

    final boolean val$useRealTime;

    final boolean val$useActualTime;

    final FastDateFormat val$format;

    final TrainListLoader this$1;

    TrainTimeComparator(TrainListLoader trainListActivity$22, FastDateFormat fastDateFormat, boolean z, boolean z2) {
        this.this$1 = trainListActivity$22;
        this.val$format = fastDateFormat;
        this.val$useRealTime = z;
        this.val$useActualTime = z2;
    }

    public int compare(TrainItem trainItem, TrainItem trainItem2) {
        String str;
        String str2;
        try {
            FastDateFormat fastDateFormat = this.val$format;
            if (this.val$useRealTime) {
                // Advertised time is used when there is no estimate and useActualTime is off.
                // Otherwise actual time is used if present, then a valid, non-preliminary
                // estimate, else advertised.
                str = trainItem.estimatedTime != null || this.val$useActualTime ? trainItem.timeAtLocation == null ? (trainItem.estimatedTime == null || !trainItem.estimateValid || trainItem.estimatePreliminary) ? trainItem.advertisedTime : trainItem.estimatedTime : trainItem.timeAtLocation : trainItem.advertisedTime;
            } else {
                str = trainItem.advertisedTime;
            }
            Date date = fastDateFormat.parse(str);
            FastDateFormat fastDateFormat2 = this.val$format;
            if (this.val$useRealTime) {
                str2 = trainItem2.estimatedTime != null || this.val$useActualTime ? trainItem2.timeAtLocation == null ? (trainItem2.estimatedTime == null || !trainItem2.estimateValid || trainItem2.estimatePreliminary) ? trainItem2.advertisedTime : trainItem2.estimatedTime : trainItem2.timeAtLocation : trainItem2.advertisedTime;
            } else {
                str2 = trainItem2.advertisedTime;
            }
            Date date2 = fastDateFormat2.parse(str2);
            long j = 0;
            if (!this.this$1.activity.showPast) {
                if (date.getTime() <= date2.getTime()) {
                    // Example: 10:05 against 10:10 gives -1 here, so the earlier train comes
                    // first. With isPast the same pair gives 1, so the later train comes first.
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
            // Unparseable or null times make the pair compare as equal.
            Common.ignoreException(e);
            return 0;
        }
    }
}
