package com.cymeza.notifications;

import android.content.Context;
import android.util.Log;

import com.cymeza.notifications.push.PushNotificationsApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Process-wide singleton that hands notifications to Unity through PushNotificationsApi, each as a
 * JSON object of its entries. Notifications that Unity cannot take yet are kept in memory until
 * processCachedNotifications.
 */
public class NotificationReceiver {

    private static final String TAG = NotificationReceiver.class.getSimpleName();
    private static NotificationReceiver instance = null;

    private final List<String> cachedNotifications = new ArrayList<>();

    private NotificationReceiver() {
    }

    public static synchronized NotificationReceiver getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationReceiver();
        }
        return instance;
    }

    /**
     * A push that arrived while the game is in the foreground goes to Unity at once when a receiver
     * is registered, and is kept otherwise.
     */
    public void tryProcessReceivedNotification(Map<String, String> data) {
        if (PushNotificationsApi.isReceiverRegistered()) {
            PushNotificationsApi.sendNotificationWhileInGameToUnity(new JSONObject(data).toString());
        } else {
            cacheNotification(data);
        }
    }

    /**
     * Keeps a notification until processCachedNotifications, e.g. the one the game was opened from.
     */
    public synchronized void cacheNotification(Map<String, String> data) {
        Log.i(TAG, "cacheNotification: " + data);
        cachedNotifications.add(new JSONObject(data).toString());
    }

    /**
     * Sends every kept notification to Unity once, oldest first, and forgets it.
     */
    public void processCachedNotifications() {
        List<String> notifications;
        synchronized (this) {
            notifications = new ArrayList<>(cachedNotifications);
            cachedNotifications.clear();
        }
        for (String notification : notifications) {
            PushNotificationsApi.sendNotificationToUnity(notification);
        }
    }
}
