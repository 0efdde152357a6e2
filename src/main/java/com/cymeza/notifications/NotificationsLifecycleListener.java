package com.cymeza.notifications;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells NotificationDisplayer whether the game is in the foreground, and keeps for Unity the
 * entries of the notification that an activity was opened from.
 */
public class NotificationsLifecycleListener implements Application.ActivityLifecycleCallbacks {

    // Every notification carries a message, so an intent with one was built from a notification.
    private static final String MESSAGE_KEY = "message";

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Bundle extras = activity.getIntent().getExtras();
        if (savedInstanceState != null || extras == null || !extras.containsKey(MESSAGE_KEY)) {
            return;
        }

        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            String value = extras.getString(key);
            if (value != null) {
                data.put(key, value);
            }
        }
        NotificationReceiver.getInstance(activity.getApplicationContext()).cacheNotification(data);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        NotificationDisplayer.getInstance(activity.getApplicationContext()).setIsInForeground(true);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        NotificationDisplayer.getInstance(activity.getApplicationContext()).setIsInForeground(false);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
