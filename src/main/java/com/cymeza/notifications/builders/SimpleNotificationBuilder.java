/*
 * Builds a plain text notification from any non-null map: the shared base setup, the "message"
 * entry as content, ticker and expanded text, and the app's title and icons.
 */
package com.cymeza.notifications.builders;

import android.app.Notification;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class SimpleNotificationBuilder extends NotificationBuilder {

    private static final String TAG = SimpleNotificationBuilder.class.getSimpleName();

    public SimpleNotificationBuilder(Context base, String channelName) {
        super(base, channelName);
    }

    @Override
    public Boolean isApplicable(Map<String, String> notificationBundle) {
        // Accepts every map, null included; build is what turns a null map away by returning null.
        return true;
    }

    @Override
    public Notification build(Map<String, String> notificationBundle) {

        if (notificationBundle == null) {
            Log.e(TAG, "build: notification bundle is null");
            return null;
        }

        Notification.Builder builder = prepareInternalBuilder(notificationBundle);

        // A missing "message" entry yields null text in all three places below.
        String message = notificationBundle.get(MESSAGE_KEY);
        builder
                .setContentText(message)
                .setTicker(message)
                .setStyle(new Notification.BigTextStyle().bigText(message));

        builder.setLargeIcon(getBigIcon())
                .setSmallIcon(getSmallIcon())
                .setContentTitle(getTitle());

        return builder.build();
    }
}
