package com.google.android.gms.auth.api.signin;

import android.app.Activity;

/**
 * Stand-in for Google Play services' sign-in entry point.
 */
public final class GoogleSignIn {

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }
}
