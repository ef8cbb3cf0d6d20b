package com.elvitra.tagtavlan;

/**
 * One DISTINCT result, holding its announcements with array-valued fields.
 */
class TVDistinctDTO$Result {
    TVDistinctDTO$TrainAnnouncement[] TrainAnnouncement;
}
