/*
 * Holds one notification setting as read from JSON; NotificationsActivity skips entries whose
 * check is null and treats state 2 as recurring, any other state as once-only.
 */
package com.elvitra.tagtavlan;

class NotificationSettings {
    String check;
    boolean enabled;
    int state;
    String train;
    String trainName = "";
    String at;
    String time;
    String destination;
    String activityId;
    String timeSched;
    boolean cancellations;
    boolean delays;
    boolean trackChanges;
    boolean monday;
    boolean tuesday;
    boolean wednesday;
    boolean thursday;
    boolean friday;
    boolean saturday;
    boolean sunday;

    NotificationSettings() {
    }
}
