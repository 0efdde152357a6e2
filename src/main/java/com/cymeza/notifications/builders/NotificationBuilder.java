/*
 * Base for turning a string map of notification entries into a platform Notification, with the
 * wrapped context supplying resources, the package name and the launch intent. Subclasses decide
 * through isApplicable whether a map suits them. In build they start from prepareInternalBuilder,
 * which sets the channel on API 26 and up, the sound, auto-cancel and a content intent that
 * reopens the app with every entry copied into its extras. The title and both icons come from app
 * resources looked up by name at run time.
 */
package com.cymeza.notifications.builders;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.cymeza.notifications.NotificationHelper;

import java.util.Map;

public abstract class NotificationBuilder extends ContextWrapper {

    private final String ChannelName;
    private static final String TAG = NotificationBuilder.class.getSimpleName();

    private static final String BIG_ICON_KEY = "ic_notifications";
    private static final String SMALL_ICON_KEY = "ic_notifications_small";
    private static final String NOTIFICATION_TITLE_KEY = "notification_title";

    protected static final String SOUND_KEY = "sound";
    protected static final String MESSAGE_KEY = "message";

    protected NotificationBuilder(Context base, String channelName) {
        super(base);

        ChannelName = channelName;
    }

    public abstract Boolean isApplicable(Map<String, String> notificationBundle);

    public abstract Notification build(Map<String, String> notificationBundle);

    protected Notification.Builder prepareInternalBuilder(Map<String, String> notificationBundle) {
        Notification.Builder builder = new Notification.Builder(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(ChannelName);
        }

        // Sound stays on unless the entry is exactly "false", and a missing entry falls back to
        // "true", so values such as "False" or "0" still play the default notification sound.
        String sound = NotificationHelper.getOrDefault(notificationBundle, SOUND_KEY, "true");
        if (!sound.equals("false")) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        // Auto-cancel removes the notification once it is tapped; subclasses may replace this
        // content intent later.
        builder.setAutoCancel(true).setContentIntent(buildNotificationIntent(notificationBundle));

        return builder;
    }

    private PendingIntent buildNotificationIntent(Map<String, String> notificationBundle) {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Every map entry becomes a string extra, so the launched activity sees the same keys the
        // notification was built from.
        launchIntent.putExtras(createBundle(notificationBundle));

        // A request code derived from the entries gives each notification a PendingIntent of its
        // own, so FLAG_UPDATE_CURRENT does not hand an older notification the newest extras.
        return PendingIntent.getActivity(this, getRequestCode(notificationBundle, 0),
                launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * A request code of this notification's own; the offset keeps its several intents apart.
     */
    protected int getRequestCode(Map<String, String> notificationBundle, int offset) {
        // Equal maps have equal hash codes, so notifications with identical entries share intents;
        // e.g. a hash of 5 gives 155 with offset 0 and 156 with offset 1, and large hashes wrap in
        // int arithmetic.
        return 31 * notificationBundle.hashCode() + offset;
    }

    protected Bundle createBundle(Map<String, String> notificationBundle) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : notificationBundle.entrySet())
            bundle.putString(entry.getKey(), entry.getValue());
        return bundle;
    }

    protected String getTitle() {
        int titleResId = getResources()
                .getIdentifier(NOTIFICATION_TITLE_KEY, "string", getPackageName());
        // getIdentifier returns 0 when no resource has that name, so a missing title string is
        // logged and the title is left empty rather than throwing.
        if (titleResId == 0) {
            Log.e(TAG, "getTitle: can't find resource for key [" + NOTIFICATION_TITLE_KEY + "]");
            return "";
        }
        return getString(titleResId);
    }

    protected int getSmallIcon() {
        // Yields 0 when the app has no drawable of that name.
        return getResources().
                getIdentifier(SMALL_ICON_KEY, "drawable", getPackageName());
    }

    protected Bitmap getBigIcon() {
        int resId = getResources().
                getIdentifier(BIG_ICON_KEY, "drawable", getPackageName());
        return BitmapFactory.decodeResource(getResources(), resId);
    }
}
