/*
 * Drives GooglePlayGamesService against the started game activity and records every JSON result it
 * passes to the Unity-side callback handler, in order. Sign-in is answered by reading the
 * activity's next started-for-result intent and feeding a result back, which is how the tests see
 * whether init opened the sign-in screen or signed in silently. Later tests check that a canceled
 * sign-in stops automatic sign-in, that logout ends silent sign-in, and that UnityBridge runs
 * tasks only on the thread that registered it.
 */
package com.cymeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.cymeza.JavaHandler.CallbackJsonHandler;
import com.cymeza.JavaHandler.UnityBridge;
import com.cymeza.googleplaygamesservice.GooglePlayGamesService;
import com.cymeza.unity_app.UnityMainActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {

    /**
     * The request code the sign-in screen must be started with; answerSignInScreen fails if the
     * service uses any other.
     */
    private static final int RC_SIGN_IN = 9001;

    private UnityMainActivity activity;
    private final GooglePlayGamesService service = new GooglePlayGamesService();
    /**
     * Each callback appends here, so an index in this list is the order in which results reached
     * the handler.
     */
    private final List<String> results = new ArrayList<>();
    // Unity's scripts hand in their own handler.
    private final CallbackJsonHandler handler = new CallbackJsonHandler() {
        @Override
        public void onHandleResult(String json) {
            results.add(json);
        }
    };

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        activity = TestSupport.startGame(null);
        UnityBridge.registerMessageHandler();
    }

    @Test
    public void playServicesCheckShowsUpdateDialogWhenOutdated() {
        // reset set the availability result to SUCCESS, so the first check passes; switching it to
        // an update-required result must both fail the check and show a dialog.
        assertTrue(service.isGooglePlayServicesAvailable(activity));

        GoogleApiAvailability.getInstance().setConnectionResultForTest(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED);
        assertFalse(service.isGooglePlayServicesAvailable(activity));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void signInScreenResultReachesHandler() throws Exception {
        service.init(activity, "web-client", handler);
        // A fresh player has no saved sign-in, so init alone must not open the sign-in screen.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        signIn("player-1", "auth-1");

        assertEquals(1, results.size());
        JSONObject result = new JSONObject(results.get(0));
        // A successful sign-in reports "l" as 1 and puts the player id and auth code under "g".
        assertEquals(1, result.getInt("l"));
        assertEquals("player-1", result.getJSONObject("g").getString("p"));
        assertEquals("auth-1", result.getJSONObject("g").getString("a"));
    }

    @Test
    public void canceledSignInSendsErrorAndStopsAutoSignInAndFailedOneSendsError() throws Exception {
        service.init(activity, "web-client", handler);

        service.login(false);
        // A result code of 16 with no data must still produce one result, whose "e" object carries
        // that same code.
        answerSignInScreen(16, null);
        assertEquals(16, new JSONObject(results.get(0)).getJSONObject("e").getInt("c"));
        // After that failed attempt, a new init must not open the sign-in screen on its own.
        service.init(activity, "web-client", handler);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        service.login(false);
        // A canceled screen whose data carries status 12500 must yield "l" 2 and an "e" object
        // with that code and a message.
        answerSignInScreen(Activity.RESULT_CANCELED, new Intent().putExtra(GoogleSignInApi.EXTRA_STATUS_CODE, 12500));
        JSONObject result = new JSONObject(results.get(1));
        assertEquals(2, result.getInt("l"));
        assertEquals(12500, result.getJSONObject("e").getInt("c"));
        assertTrue(result.getJSONObject("e").has("m"));
    }

    @Test
    public void logoutBeforeAnyLoginLogsOut() {
        service.init(activity, "web-client", handler);
        service.logout();
        shadowOf(Looper.getMainLooper()).idle();
        // Logging out with no sign-in yet still sends exactly one result, {"l":0}.
        assertEquals("[{\"l\":0}]", results.toString());
    }

    @Test
    public void signedInPlayerSignsInSilentlyUntilLogout() throws Exception {
        service.init(activity, "web-client", handler);
        signIn("player-2", "auth-2");

        // A second init after a successful sign-in returns the same player through the handler
        // without opening the screen, giving a second result.
        service.init(activity, "web-client", handler);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(2, results.size());
        assertEquals("player-2", new JSONObject(results.get(1)).getJSONObject("g").getString("p"));

        service.logout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"l\":0}", results.get(2));

        // After logout, init neither opens the screen nor sends a result, so the count stays at
        // three.
        service.init(activity, "web-client", handler);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(3, results.size());
    }

    @Test
    public void unityThreadRunsOnRegisteringThreadAndDropsBeforeRegistering() throws Exception {
        // Clears the handler that setUp registered, so the first task has no Unity thread to run
        // on.
        TestSupport.reset();
        final Thread[] ranOn = new Thread[1];
        final CountDownLatch ran = new CountDownLatch(1);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                ranOn[0] = Thread.currentThread();
                ran.countDown();
            }
        };

        // With nothing registered the task is dropped and a warning is logged under "UnityBridge";
        // waiting 100 ms confirms it never ran.
        UnityBridge.runOnUnityThread(task);
        assertFalse(ran.await(100, TimeUnit.MILLISECONDS));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UnityBridge");
        assertEquals(Log.WARN, logs.get(logs.size() - 1).type);

        HandlerThread unityThread = new HandlerThread("Unity");
        unityThread.start();
        // Registering from inside the new thread makes that thread the target, so the same task,
        // whose latch is still at one, must now run there.
        new Handler(unityThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                UnityBridge.registerMessageHandler();
                UnityBridge.runOnUnityThread(task);
            }
        });
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertSame(unityThread, ranOn[0]);
        unityThread.quit();
    }

    /**
     * Signs in through the screen with status 0 and the given player id and auth code.
     */
    private void signIn(String playerId, String authCode) {
        service.login(false);
        answerSignInScreen(Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignInApi.EXTRA_STATUS_CODE, 0)
                .putExtra(GoogleSignInApi.EXTRA_PLAYER_ID, playerId)
                .putExtra(GoogleSignInApi.EXTRA_SERVER_AUTH_CODE, authCode));
    }

    /**
     * Plays the host's part: the sign-in screen answers, and Android hands the answer back.
     */
    private void answerSignInScreen(int resultCode, Intent answer) {
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RC_SIGN_IN, screen.requestCode);
        // Hands the answer back for the intent the activity started, then idles the main looper so
        // results posted there reach the handler.
        shadowOf(activity).receiveResult(screen.intent, resultCode, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
