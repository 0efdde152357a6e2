package com.cymeza.notifications.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cymeza.notifications.NotificationDisplayer;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives the alarms that LocalNotificationsApi sets and shows each one's notification.
 */
public class LocalNotificationListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Map<String, String> data = new HashMap<>();
        data.put("message", intent.getStringExtra("message"));
        // NotificationBuilder reads the sound entry as the text "true" or "false".
        data.put("sound", String.valueOf(intent.getBooleanExtra("sound", false)));
        if (intent.hasExtra("pl")) {
            data.put("pl", intent.getStringExtra("pl"));
        }
        NotificationDisplayer.getInstance(context.getApplicationContext()).sendNotification(data);
    }
}
