package uk.lgl;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for outside code that the host activity starts first and that cannot be had here; it
 * only logs the call.
 */
public class MainActivity {

    public static void Start(Context context) {
        Log.i("uk.lgl.MainActivity", "Start: " + context.getClass().getName());
    }
}
