package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Play services' sign-in API. The sign-in screen belongs to the host: its answer
 * carries the status code and, on success, the player id and server auth code under the keys
 * below. An account read from a successful answer stays signed in until signOut.
 */
public class GoogleSignInApi {

    public static final String EXTRA_STATUS_CODE = "googleSignInStatus";
    public static final String EXTRA_PLAYER_ID = "playerId";
    public static final String EXTRA_SERVER_AUTH_CODE = "serverAuthCode";

    /**
     * Null when there is no answer.
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        Status status = new Status(data.getIntExtra(EXTRA_STATUS_CODE, GoogleSignInStatusCodes.SIGN_IN_FAILED));
        String playerId = data.getStringExtra(EXTRA_PLAYER_ID);
        if (!status.isSuccess() || playerId == null) {
            return new GoogleSignInResult(null, status);
        }
        GoogleSignInAccount account = new GoogleSignInAccount(playerId, data.getStringExtra(EXTRA_SERVER_AUTH_CODE));
        GoogleSignInClient.signedInAccount = account;
        return new GoogleSignInResult(account, status);
    }
}
