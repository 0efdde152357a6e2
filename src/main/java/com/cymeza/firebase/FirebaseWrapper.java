/*
 * Forwards analytics calls to Firebase Analytics through static methods that share one analytics
 * instance and one activity. init must run first; until then, every other public call logs an
 * error and does nothing. Event parameters arrive as a JSON object string and become a Bundle of
 * strings. Screen names are set on the activity's UI thread.
 */
package com.cymeza.firebase;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class FirebaseWrapper
{
    private static final String Tag = "FirebaseWrapper";
    private static FirebaseAnalytics _firebaseAnalytics;
    private static Activity _activity;

    /**
     * Calling this again replaces both stored values.
     */
    public static void init(Activity currentActivity) {
        _activity = currentActivity;
        _firebaseAnalytics = FirebaseAnalytics.getInstance(currentActivity);
    }

    public static void setSessionTimeout(long timeout) {
        if (isFirebaseAvailable())
            _firebaseAnalytics.setSessionTimeoutDuration(timeout);
    }

    /**
     * If the JSON string is malformed, the stack trace is printed and the event is dropped.
     */
    public static void logEvent(String eventName, String eventParams) {
        if (isFirebaseAvailable())
        {
            try {
                Bundle params = jsonToBundle(eventParams);
                _firebaseAnalytics.logEvent(eventName, params);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    public static void logScreen(final String screenName){
        // Returns without logging when no activity is stored.
        if(isFirebaseAvailable() && _activity != null)
            RunOnMainThread(screenName);
    }

    public static void setUserId(String id){
        if(isFirebaseAvailable())
            _firebaseAnalytics.setUserId(id);
    }

    private static boolean isFirebaseAvailable(){
        if (_firebaseAnalytics == null){
            Log.e(Tag, "Firebase isn't inited");
            return false;
        }
        return true;
    }

    private static void RunOnMainThread(final String screenName){
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _firebaseAnalytics.setCurrentScreen(_activity, screenName, null);
            }
        });
    }

    private static Bundle jsonToBundle(String eventParams)
            throws JSONException {

        Bundle bundle = new Bundle();
        JSONObject jObject = new JSONObject(eventParams);
        Iterator<String> keys = jObject.keys();

        while( keys.hasNext() ){
            String key = keys.next();
            // getString turns non-string values into text, so {"level":3} is stored as the string
            // "3".
            String value = jObject.getString(key);
            bundle.putString(key, value);
        }

        return bundle;
    }
}
