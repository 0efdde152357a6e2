package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance id (its servers cannot be reached here): the token is made once,
 * on first use, and kept for the life of the install's process.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
