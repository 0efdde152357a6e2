package com.cymeza.notifications.push;

import com.cymeza.notifications.NotificationDisplayer;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives push messages from Firebase and shows their data through NotificationDisplayer.
 */
public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        NotificationDisplayer.getInstance(getApplicationContext()).sendNotification(message.getData());
    }
}
