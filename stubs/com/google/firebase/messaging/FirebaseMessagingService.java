// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging), which these machines lack.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service push messages arrive at; subclasses override the callbacks. Nothing delivers
 * messages here, so a test calls onMessageReceived itself.
 */
public class FirebaseMessagingService extends Service {

    public FirebaseMessagingService() {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    public void onDeletedMessages() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
