package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Firebase Analytics (its servers cannot be reached here): it logs and records every
 * call it is given, in order.
 */
public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    /**
     * Every call, oldest first, as the method's name followed by its arguments.
     */
    public final List<Object[]> calls = new ArrayList<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setSessionTimeoutDuration(long milliseconds) {
        record("setSessionTimeoutDuration", milliseconds);
    }

    public void logEvent(String name, Bundle params) {
        record("logEvent", name, params);
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        record("setCurrentScreen", activity, screenName, screenClassOverride);
    }

    public void setUserId(String id) {
        record("setUserId", id);
    }

    private void record(Object... call) {
        Log.i(TAG, Arrays.toString(call));
        synchronized (calls) {
            calls.add(call);
        }
    }
}
