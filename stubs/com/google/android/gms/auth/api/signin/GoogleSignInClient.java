package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google Play services' sign-in client. The sign-in screen is the host's: the intent
 * only asks for it. Silent sign-in succeeds only for the account signed in before and not signed
 * out since.
 */
public class GoogleSignInClient {

    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";

    static GoogleSignInAccount signedInAccount;

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).putExtra(EXTRA_SERVER_CLIENT_ID, options.serverClientId);
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = signedInAccount;
        if (account == null) {
            return new Task<>(null, new Exception(GoogleSignInStatusCodes.SIGN_IN_REQUIRED + ": sign in required"));
        }
        return new Task<>(account, null);
    }

    public Task<Void> signOut() {
        signedInAccount = null;
        return new Task<>(null, null);
    }
}
