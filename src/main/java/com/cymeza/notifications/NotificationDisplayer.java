/*
 * sendNotification routes push data. While the foreground flag is set, the data goes to
 * NotificationReceiver; otherwise it is turned into a system notification. The rich builder is
 * tried before the simple one, and whatever notification comes back is posted under an increasing
 * id. The foreground flag is not read from the system, so callers must keep it current with
 * setIsInForeground.
 */
package com.cymeza.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.cymeza.notifications.builders.SimpleNotificationBuilder;
import com.cymeza.notifications.builders.rich.RichNotificationBuilder;

import java.util.Map;

/**
 * Process-wide singleton that shows push data as system notifications on the cymeza_default
 * channel, or passes it to NotificationReceiver while the game is in the foreground.
 */
public class NotificationDisplayer extends ContextWrapper {


    /**
     * Channel id given to both builders and registered by initChannels on Android O and later.
     */
    private static final String PRIMARY_CHANNEL = "cymeza_default";
    private static final String PRIMARY_CHANNEL_NAME = "Primary Channel";
    private static final String TAG = NotificationDisplayer.class.getSimpleName();
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile NotificationDisplayer instance = null;
    private final SimpleNotificationBuilder SimpleBuilder = new SimpleNotificationBuilder(this, PRIMARY_CHANNEL);
    private final RichNotificationBuilder RichBuilder = new RichNotificationBuilder(this, PRIMARY_CHANNEL);
    private NotificationManager manager;
    private boolean isInForeground;

    /**
     * Last id used. Ids start at 1 and count up until clearMessages resets them, so a new
     * notification does not replace an earlier one.
     */
    private int notificationId = 0;

    private NotificationDisplayer(Context base) {
        super(base);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initChannels();
        }

    }

    /**
     * The context passed on the first call stays the base for the rest of the process; contexts
     * passed later are ignored.
     */
    public static NotificationDisplayer getInstance(Context context) {
        NotificationDisplayer localInstance = instance;
        if (localInstance == null) {
            synchronized (NotificationDisplayer.class) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = instance = new NotificationDisplayer(context);
                }
            }
        }
        return localInstance;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void initChannels() {
        NotificationChannel channel = new NotificationChannel(PRIMARY_CHANNEL, PRIMARY_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        getManager().createNotificationChannel(channel);
    }

    public void setIsInForeground(boolean isInForeground) {
        this.isInForeground = isInForeground;
    }

    public void sendNotification(Map<String, String> data) {
        if (data == null) {
            Log.e(TAG, "sendNotification: notification bundle is null");
            return;
        }

        // Foreground data skips the builders, so no system notification is shown for it.
        if (isInForeground) {
            Log.i(TAG, "sendNotification: game is in foreground, trying to send notification to unity.");
            NotificationReceiver.getInstance(getApplicationContext()).tryProcessReceivedNotification(data);
            return;
        }


        Notification nativeNotification = null;

        // Rich takes precedence. If neither builder applies, or the chosen one returns null, the
        // method returns without showing anything.
        if (RichBuilder.isApplicable(data)) {
            nativeNotification = RichBuilder.build(data);
        } else if (SimpleBuilder.isApplicable(data)) {
            nativeNotification = SimpleBuilder.build(data);
        }

        if (nativeNotification == null) {
            Log.e(TAG, "sendNotification: built notification is null");
            return;
        }

        getManager().notify(getNextNotificationId(), nativeNotification);

        Log.i(TAG, "sendNotification: notification added to service for displaying");

    }

    public void clearMessages() {
        // Cancels all of this app's notifications and restarts numbering at 1. A SecurityException
        // is printed and leaves the counter unchanged.
        try {
            getManager().cancelAll();
            notificationId = 0;
        } catch (SecurityException se) {
            se.printStackTrace();
        }
    }

    private int getNextNotificationId() {
        return ++notificationId;
    }

    private NotificationManager getManager() {
        // Fetched on first use; the constructor's initChannels call is normally that first use.
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }
}
