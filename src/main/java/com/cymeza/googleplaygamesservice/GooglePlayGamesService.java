/*
 * Connects Google Play Games sign-in to a Unity callback. init stores the activity, the web client
 * id and the CallbackJsonHandler, then starts a silent login if the saved preference allows it.
 * login builds a GoogleSignInClient that asks for a server auth code. It then either tries silent
 * sign-in, falling back to the sign-in screen, or opens that screen directly. The host activity
 * must pass its activity results to processActivityResult. Results are posted as LoginResult JSON
 * to the handler on the Unity thread, and init must run before the other methods because they all
 * read the activity and handler it stores.
 */
package com.cymeza.googleplaygamesservice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Gravity;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.cymeza.JavaHandler.CallbackJsonHandler;
import com.cymeza.JavaHandler.UnityBridge;
import com.cymeza.JavaHandler.UnityCallable;
import com.cymeza.googleplaygamesservice.Data.LoginResult;

public class GooglePlayGamesService {

    private static final String LOG_TAG = GooglePlayGamesService.class.getCanonicalName();
    /**
     * Request code for the sign-in screen; processActivityResult only handles results that carry
     * this code.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Key in the activity's private preferences; a stored true makes init start a silent login.
     */
    private static final String AUTO_SIGN_IN_KEY = "SingIn.userDeclined";
    /**
     * Static so that the static result and callback paths can reach it; init sets it, and a later
     * init replaces it for callbacks still pending.
     */
    private static CallbackJsonHandler _googleSignInHandler = null;
    private static Activity _currentActivity;
    /**
     * Filled by loginSuccess and read by onOk when it builds the success JSON.
     */
    private static String _serverAuthCode;
    private static String _playerId;
    /**
     * Created by login, or by logout with the default games options if login never ran.
     */
    private GoogleSignInClient _googleSignInClient;
    /**
     * Web client id that login passes to requestServerAuthCode.
     */
    private String _clientId;

    //region BACKEND METHODS
    public static boolean processActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns true only for RC_SIGN_IN, so the caller can tell the result was consumed here. A
        // successful result goes to loginSuccess. resultCode 16 counts as a user cancel and also
        // turns auto sign-in off, so the next init does not retry it.
        if (requestCode == RC_SIGN_IN) {
            final GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result != null && result.isSuccess()) {
                loginSuccess(result.getSignInAccount());
            } else if (resultCode == 16) {
                //User canceled login
                setAutoSignInMode(false);
                onError("Sign in canceled by user", resultCode);
            } else if (result != null) {
                // A result that exists but failed carries its own Status, and that status code is
                // reported instead of resultCode.
                final Status status = result.getStatus();
                onError("GoogleSignInResult error: " + status, status.getStatusCode());
            } else {
                // If no result could be read from the intent, the raw resultCode is turned into
                // text by GoogleSignInStatusCodes.
                onError(GoogleSignInStatusCodes.getStatusCodeString(resultCode), resultCode);
            }
            return true;
        }
        return false;
    }

    /**
     * Places Play Games popups at the top centre of the activity window and stores the server auth
     * code. It then looks up the player id asynchronously. onOk runs only after that lookup
     * succeeds, so both values are set before the success JSON is built.
     */
    private static void loginSuccess(GoogleSignInAccount signInAccount) {
        Games.getGamesClient(_currentActivity, signInAccount).setViewForPopups(_currentActivity.getWindow().getDecorView());
        Games.getGamesClient(_currentActivity, signInAccount).setGravityForPopups(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        _serverAuthCode = signInAccount.getServerAuthCode();
        Games.getPlayersClient(_currentActivity, signInAccount).getCurrentPlayerId().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (task.isSuccessful()) {
                    _playerId = task.getResult();
                    Log.d(LOG_TAG, String.format("Login success. PlayerId = [%s]", _playerId));
                    onOk();
                } else {
                    // A failed lookup is reported without a status code; the auth code already
                    // stored stays in _serverAuthCode.
                    Exception exception = task.getException();
                    String errMsg = exception != null
                            ? exception.getMessage() : "could not find message in exception";
                    onError(String.format("Loading playerID error! %s", errMsg));
                }
            }
        });
    }

    private static void onOk() {
        // The JSON is built inside the runnable, so it uses the field values as they are when the
        // Unity thread runs it.
        UnityBridge.runOnUnityThread(new Runnable() {
            @Override
            public void run() {
                Log.d(LOG_TAG, String.format("Login ok. PlayerId = [%s], AuthCode = [%s]", _playerId, _serverAuthCode));
                _googleSignInHandler.onHandleResult(LoginResult.Success(_playerId, _serverAuthCode));
            }
        });
    }

    private static void onError(final String error) {
        // Logs straight away, but delivers the error to the handler later on the Unity thread.
        Log.e(LOG_TAG, String.format("Login error. Error = [%s]", error));
        UnityBridge.runOnUnityThread(new Runnable() {
            @Override
            public void run() {
                _googleSignInHandler.onHandleResult(LoginResult.Error(error));
            }
        });
    }

    private static void onError(final String error, final int errorCode) {
        // Same delivery as onError(String), with errorCode also carried into the error JSON.
        Log.e(LOG_TAG, String.format("Login error. Error = [%s]", error));
        UnityBridge.runOnUnityThread(new Runnable() {
            @Override
            public void run() {
                _googleSignInHandler.onHandleResult(LoginResult.Error(error, errorCode));
            }
        });
    }
    //endregion

    //region UNITY METHODS
    @UnityCallable
    public boolean isGooglePlayServicesAvailable(Activity activity) {
        // Returns true only for ConnectionResult.SUCCESS. For SERVICE_VERSION_UPDATE_REQUIRED it
        // also shows the Play Services error dialog on the given activity; any other failure is
        // only logged.
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int connectionResult = apiAvailability.isGooglePlayServicesAvailable(activity);
        if (connectionResult != ConnectionResult.SUCCESS) {
            if (connectionResult == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                // Request code 0 is not RC_SIGN_IN, so processActivityResult returns false for
                // this dialog's result.
                Dialog dialog = apiAvailability.getErrorDialog(activity, connectionResult, /* PLAY_SERVICES_RESOLUTION_REQUEST */ 0);
                if (dialog != null) {
                    dialog.show();
                }
            }
            Log.w(LOG_TAG, "Google Play Services unavailable, connection result: " + apiAvailability.getErrorString(connectionResult));
            return false;
        }
        return true;
    }

    /**
     * Sets the activity, handler and client id that login, logout and the callbacks depend on. If
     * an earlier login left auto sign-in on, it calls login(true) at once.
     */
    @UnityCallable
    public void init(Activity activity, String webClientId, CallbackJsonHandler googleSignInHandler) {
        _currentActivity = activity;
        _googleSignInHandler = googleSignInHandler;
        _clientId = webClientId;
        if (autoSignModeEnabled()) {
            login(true);
        }
    }

    /**
     * Builds a new client on each call, using DEFAULT_GAMES_SIGN_IN plus a server auth code
     * request for _clientId. A silent call can still open the sign-in screen when silent sign-in
     * fails, and that screen's outcome comes back through processActivityResult.
     */
    @UnityCallable
    public void login(boolean isSilent) {
        // Set before the attempt, so the next init tries silent sign-in even if this one fails;
        // only a canceled sign-in screen turns it off again.
        setAutoSignInMode(true);
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestServerAuthCode(_clientId)
                .build();
        _googleSignInClient = GoogleSignIn.getClient(_currentActivity, gso);
        if (isSilent) {
            Log.d(LOG_TAG, "Start silent login in.");
            signInSilently();
        } else {
            Log.d(LOG_TAG, "Start sign in activity.");
            Intent signInIntent = _googleSignInClient.getSignInIntent();
            _currentActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    /**
     * Turns auto sign-in off before signing out, so the next init stays idle even if signOut
     * fails.
     */
    @UnityCallable
    public void logout() {
        setAutoSignInMode(false);
        if (_googleSignInClient == null) {
            _googleSignInClient = GoogleSignIn.getClient(_currentActivity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        }
        // The listener is tied to _currentActivity, so the Tasks API drops it if that activity
        // stops before sign-out completes.
        _googleSignInClient.signOut().addOnCompleteListener(_currentActivity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    UnityBridge.runOnUnityThread(new Runnable() {
                        @Override
                        public void run() {
                            _googleSignInHandler.onHandleResult(LoginResult.Logout());
                        }
                    });
                } else {
                    // A failed sign-out is sent to the handler as a login error with no status
                    // code.
                    onError(String.format("signOut(): failed!. Exception = %s", task.getException()));
                }
            }
        });
    }
    //endregion

    //region SUPPORT METHODS
    private void signInSilently() {
        // Any failure here opens the interactive sign-in screen instead of reporting an error, so
        // errors from this path arrive through processActivityResult.
        Log.d(LOG_TAG, "Silent sign in.");
        _googleSignInClient.silentSignIn().addOnCompleteListener(_currentActivity, new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                if (task.isSuccessful()) {
                    loginSuccess(task.getResult());
                } else {
                    Intent signInIntent = _googleSignInClient.getSignInIntent();
                    _currentActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
                }
            }
        });
    }

    /**
     * Static so that processActivityResult can call it. It writes to the preferences private to
     * _currentActivity, and apply saves them asynchronously.
     */
    private static void setAutoSignInMode(boolean isEnable) {
        SharedPreferences.Editor editor = _currentActivity.getPreferences(Activity.MODE_PRIVATE).edit();
        editor.putBoolean(AUTO_SIGN_IN_KEY, isEnable);
        editor.apply();
    }

    /**
     * Defaults to false, so a fresh install signs in only after login has been called once.
     */
    private boolean autoSignModeEnabled() {
        SharedPreferences prefs = _currentActivity.getPreferences(Activity.MODE_PRIVATE);
        return prefs.getBoolean(AUTO_SIGN_IN_KEY, false);
    }
    //endregion
}
