/*
 * Orders train announcements by their advertised time, parsed with the given format, earliest
 * first. At equal times, one whose ActivityType starts with "Av" sorts after one that does not,
 * and two of the same kind compare equal. If parsing or a field access throws, the pair compares
 * as 0.
 */
package com.elvitra.tagtavlan;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

class AnnouncementComparator implements Comparator<TVDTO.TrainAnnouncement> {

    final AnnouncementTableUpdater parent;
    final SimpleDateFormat format;

    AnnouncementComparator(AnnouncementTableUpdater parent, SimpleDateFormat format) {
        this.parent = parent;
        this.format = format;
    }

    @Override
    public int compare(TVDTO.TrainAnnouncement s1, TVDTO.TrainAnnouncement s2) {
        try {
            Date s1Time = format.parse(s1.AdvertisedTimeAtLocation);
            Date s2Time = format.parse(s2.AdvertisedTimeAtLocation);

            // Example: two announcements both at 10:15, where s1's ActivityType starts with "Av"
            // and s2's does not, return 1, so s1 lands after s2.
            boolean s1IsDeparture = s1.ActivityType.startsWith("Av");
            boolean s2IsDeparture = s2.ActivityType.startsWith("Av");

            if (s1Time.getTime() > s2Time.getTime()) {
                return 1;
            } else if (s1Time.getTime() == s2Time.getTime()) {
                if (s1IsDeparture && !s2IsDeparture) {
                    return 1;
                } else if (s1IsDeparture == s2IsDeparture) {
                    return 0;
                } else {
                    return -1;
                }
            } else {
                return -1;
            }
        } catch(Exception ex) {
            Common.ignoreException(ex);
            return 0;
        }
    }
}
