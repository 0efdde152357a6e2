package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Play services' signed-in account: its id, which the Games stand-in gives as
 * the player id, and the server auth code.
 */
public class GoogleSignInAccount {

    private final String id;
    private final String serverAuthCode;

    GoogleSignInAccount(String id, String serverAuthCode) {
        this.id = id;
        this.serverAuthCode = serverAuthCode;
    }

    public String getId() {
        return id;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
