package com.cymeza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStore;
import com.cymeza.JavaHandler.CallbackJsonHandler;
import com.cymeza.JavaHandler.UnityBridge;
import com.cymeza.billing.PurchaseHelper;
import com.cymeza.device.info.CommonInfoProvider;
import com.cymeza.device.info.SystemInfoProvider;
import com.cymeza.googleplaygamesservice.GooglePlayGamesService;
import com.cymeza.notifications.local.LocalNotificationsApi;
import com.cymeza.notifications.push.PushNotificationsApi;
import com.cymeza.unity_app.UnityMainActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: Android (Robolectric) starts the game from the manifest, and this plays the part of
 * Unity's C# scripts and of the hosts around them, calling the plugin as a game does. Every message
 * that reaches Unity is printed. Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void playAsTheGame() throws Exception {
        UnityMainActivity activity = TestSupport.startGame(null);
        UnityBridge.registerMessageHandler();

        // Billing, with the Play Store stand-in installed on the device.
        InAppBillingStore store = new InAppBillingStore(activity);
        store.addProduct("gems", 990000, "USD", "Gems");
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        PurchaseHelper.Init("Shop");
        TestSupport.awaitMessage("OnInitCompleteSuccess");
        PurchaseHelper.LoadStore("gems");
        TestSupport.awaitMessage("OnInventoryLoadSuccess");
        System.out.println("GetDetailsById(gems) price: " + PurchaseHelper.GetDetailsById("gems").getPriceAmount());

        // Play Games sign-in; the host's sign-in screen answers for player "player-1".
        GooglePlayGamesService playGames = new GooglePlayGamesService();
        playGames.init(activity, "web-client-id", new CallbackJsonHandler() {
            @Override
            public void onHandleResult(String json) {
                System.out.println("CallbackJsonHandler.onHandleResult(" + json + ")");
            }
        });
        playGames.login(false);
        ShadowActivity.IntentForResult signInScreen = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(signInScreen.intent, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignInApi.EXTRA_STATUS_CODE, 0)
                .putExtra(GoogleSignInApi.EXTRA_PLAYER_ID, "player-1")
                .putExtra(GoogleSignInApi.EXTRA_SERVER_AUTH_CODE, "auth-code-1"));
        shadowOf(Looper.getMainLooper()).idle();

        // Push registration.
        PushNotificationsApi.init("Push");
        shadowOf(Looper.getMainLooper()).idle();

        // A local notification, fired by AlarmManager.
        LocalNotificationsApi.init(activity);
        LocalNotificationsApi.schedule("{\"i\":1,\"m\":\"Your crops are ready\",\"ds\":3600,\"s\":1}");
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        System.out.println("Alarm set for: " + shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());

        // Device info.
        System.out.println("CommonInfoProvider.fetch: " + CommonInfoProvider.fetch(activity));
        System.out.println("SystemInfoProvider.fetch: " + SystemInfoProvider.fetch(activity));
    }
}
