package com.cymeza;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.cymeza.JavaHandler.UnityBridge;
import com.cymeza.billing.PurchaseHelper;
import com.cymeza.notifications.NotificationDisplayer;
import com.cymeza.notifications.NotificationReceiver;
import com.cymeza.notifications.local.LocalNotificationsApi;
import com.cymeza.notifications.push.PushNotificationsApi;
import com.cymeza.unity_app.UnityMainActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the game as Android does and reads what reached Unity. The plugin keeps process-wide
 * state, which Robolectric does not reset between tests, so reset() clears it.
 */
public final class TestSupport {

    public static void reset() throws ReflectiveOperationException {
        PurchaseHelper.Destroy();
        setStatic(NotificationDisplayer.class, "instance", null);
        setStatic(NotificationReceiver.class, "instance", null);
        setStatic(PushNotificationsApi.class, "receiverRegistered", false);
        setStatic(PushNotificationsApi.class, "receiverName", null);
        setStatic(LocalNotificationsApi.class, "scheduledNotificationList", null);
        setStatic(UnityBridge.class, "unityMainThreadHandler", null);
        GoogleApiAvailability.getInstance().setConnectionResultForTest(ConnectionResult.SUCCESS);
        UnityPlayer.currentActivity = null;
        synchronized (UnityPlayer.sentMessages) {
            UnityPlayer.sentMessages.clear();
        }
    }

    /**
     * Launches the manifest's launcher activity, with the given extras, up to resumed.
     */
    public static UnityMainActivity startGame(Bundle extras) throws ClassNotFoundException {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (extras != null) {
            launch.putExtras(extras);
        }
        Class<? extends UnityMainActivity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(UnityMainActivity.class);
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    /**
     * Runs the main thread until a message to the method reaches Unity; its text, or null after
     * five seconds.
     */
    public static String awaitMessage(String method) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String message = lastMessage(method);
            if (message != null) {
                return message;
            }
            Thread.sleep(10);
        }
        return null;
    }

    /**
     * The text of the last message to the method that reached Unity, or null.
     */
    public static String lastMessage(String method) {
        shadowOf(Looper.getMainLooper()).idle();
        synchronized (UnityPlayer.sentMessages) {
            for (int i = UnityPlayer.sentMessages.size() - 1; i >= 0; i--) {
                if (UnityPlayer.sentMessages.get(i)[1].equals(method)) {
                    return UnityPlayer.sentMessages.get(i)[2];
                }
            }
        }
        return null;
    }

    static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
