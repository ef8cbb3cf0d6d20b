package com.elvitra.tagtavlan;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class AppFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            //If the remote message has data
            if (remoteMessage.getData().size() > 0) {
                //Skip the message once its optional delay has passed
                if(!remoteMessage.getData().containsKey("delay") || (remoteMessage.getSentTime() + Long.parseLong(remoteMessage.getData().get("delay")) > System.currentTimeMillis())) {
                    String from = remoteMessage.getFrom();
                    // The topic follows "topics/", for example "/topics/AB_CD" gives "AB_CD". The
                    // 7 is the length of "topics/".
                    String topic = from.substring(from.indexOf("topics/") + 7);
                    // The train ident is the part before the first "_", or the whole topic when it
                    // has none. Topic names spell Å, Ä and Ö as
                    // A_A, A_E and O_E, and likewise for lowercase.
                    String trainIdent = topic.substring(0, topic.contains("_") ? topic.indexOf("_") : topic.length()).replace("A_A", "Å").replace("A_E", "Ä").replace("O_E", "Ö").replace("a_a", "å").replace("a_e", "ä").replace("o_e", "ö");
                    // The station is everything after the first "_", or null when the topic has
                    // none.
                    String stationSignature = topic.contains("_") ? topic.substring(topic.indexOf("_") + 1).replace("A_A", "Å").replace("A_E", "Ä").replace("O_E", "Ö").replace("a_a", "å").replace("a_e", "ä").replace("o_e", "ö") : null;
                    Intent intent = new Intent();
                    intent.setAction("ACTION_CHECK_TNOTIFICATIONS");
                    // A missing "back" key counts as false.
                    NotificationAlarmReceiver.checkTrains(this, intent, trainIdent, stationSignature, remoteMessage.getData().containsKey("back") ? Boolean.parseBoolean(remoteMessage.getData().get("back")) : false);
                }
            }
        } catch(Exception ex) {
            // Bad payloads, such as a non-numeric delay, end up here and the message is dropped.
            Common.ignoreException(ex);
        }
    }
}
