/*
 * Bridges Firebase push notifications and tokens to a Unity game object through UnitySendMessage.
 * init checks Google Play services, stores the receiver game object name in static state, asks
 * NotificationReceiver to process its cached notifications, and then sends the current token. The
 * send methods drop a message with an error log until a receiver name is set. Each delivery is
 * posted to the UI thread of UnityPlayer.currentActivity.
 */
package com.cymeza.notifications.push;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.cymeza.notifications.NotificationReceiver;
import com.unity3d.player.UnityPlayer;

public class PushNotificationsApi {

    private static final String TAG = PushNotificationsApi.class.getSimpleName();

    private static final String NOTIFICATION_RECEIVED = "OnNotificationReceivedCallback";
    private static final String NOTIFICATION_RECEIVED_WHILE_IN_GAME = "OnNotificationReceivedWhileInGameCallback";
    private static final String TOKEN_RECEIVED = "OnTokenReceivedCallback";

    /**
     * Set true by registerReceiver and never reset in this class, so it only shows that init got
     * past the Play services check once.
     */
    private static boolean receiverRegistered;

    public static boolean isReceiverRegistered() {
        return receiverRegistered;
    }

    /**
     * Uses the activity Unity currently holds; if that is null, the overload logs and returns
     * without registering anything.
     */
    public static void init(String receiver) {
        init(receiver, UnityPlayer.currentActivity);
    }

    /**
     * If the Play services check fails, no receiver name is stored, so later token and
     * notification sends are dropped. Any exception from registration, cached processing or the
     * token fetch is caught and logged, and a name already stored stays in place.
     */
    public static void init(String receiver, Activity activity) {
        if (activity == null) {
            Log.e(TAG, "init: activity is null");
            return;
        }

        try {
            if (!checkPlayServices(activity)) {
                return;
            }

            // Registration must come first because both send paths return early while receiverName
            // is empty.
            registerReceiver(receiver);
            // processCachedNotifications runs after the receiver is registered and before UpdateToken
            NotificationReceiver.getInstance(activity).processCachedNotifications();
            UpdateToken();
        } catch (Exception e) {
            Log.e(TAG, "init: unhandled exception: " + e.toString());
        }
    }

    public static boolean isRegisteredForNotifications() {
        return isRegisteredForNotifications(UnityPlayer.currentActivity);
    }

    /**
     * Reports whether the user allows notifications for this app, not whether a token exists; the
     * activity must be non-null.
     */
    public static boolean isRegisteredForNotifications(Activity activity) {
        return NotificationManagerCompat.from(activity).areNotificationsEnabled();
    }

    /**
     * A null or empty token, or a call before init has stored a receiver name, is only logged; a
     * non-empty token is passed as the message argument of the Unity token callback.
     */
    public static void sendTokenToUnity(final String token) {
        Log.i(TAG, String.format("sendTokenToUnity: %s", token));

        if (TextUtils.isEmpty(token)) {
            Log.e(TAG, "sendTokenToUnity: token is null or empty.");
            return;
        }

        if (TextUtils.isEmpty(receiverName)) {
            Log.e(TAG, "sendTokenToUnity: the receiver was not registered");
            return;
        }

        // The runnable reads receiverName when it runs on the UI thread, so it uses whatever name
        // is stored at that moment.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                UnityPlayer.UnitySendMessage(receiverName, TOKEN_RECEIVED, token);
            }
        });
    }

    public static void sendNotificationToUnity(String notification) {
        sendNotificationToUnity(notification, NOTIFICATION_RECEIVED);
    }

    public static void sendNotificationWhileInGameToUnity(String notification) {
        sendNotificationToUnity(notification, NOTIFICATION_RECEIVED_WHILE_IN_GAME);
    }

    private static void sendNotificationToUnity(String notification, final String callbackMethodName) {
        Log.i(TAG, String.format("sendNotificationToUnity: %s", notification));

        if (TextUtils.isEmpty(receiverName)) {
            Log.e(TAG, "sendNotificationToUnity: the receiver was not registered");
            return;
        }

        // A null payload is sent as an empty string, so the Unity callback receives a non-null
        // argument.
        final String finalMessage = notification == null ? "" : notification;

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                UnityPlayer.UnitySendMessage(receiverName, callbackMethodName, finalMessage);
            }
        });
    }

    private static void registerReceiver(String receiver) {
        receiverRegistered = true;
        receiverName = receiver;
    }

    /**
     * getToken returns null while no token is available yet; sendTokenToUnity then logs and sends
     * nothing.
     */
    private static void UpdateToken() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "UpdateToken: " + refreshedToken);
        sendTokenToUnity(refreshedToken);
    }

    /**
     * Name of the Unity game object that receives every callback; null until init registers one,
     * and each later init overwrites it.
     */
    private static String receiverName;

    /**
     * Returns true only for ConnectionResult.SUCCESS; any other code is logged and Google's error
     * dialog is shown with request code 9000.
     */
    private static boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            Log.e(TAG, "checkPlayServices: error code: " + result);
            Dialog dialog = googleAPI.getErrorDialog(activity, result, 9000);
            dialog.show();
            return false;
        }

        return true;
    }
}
