package com.cymeza.JavaHandler;

import android.os.Handler;
import android.util.Log;

/**
 * Bridges help connect Java classes and methods to Unity (C#).
 */
public final class UnityBridge {

    /**
     * Handler of the Unity main thread, created on the thread that registered it.
     */
    private static Handler unityMainThreadHandler;

    /**
     * Call from Unity C# to create unity main thread handler.
     * Then with unityMainThreadHandler can pass messages to Unity C# main thread.
     */
    @UnityCallable
    public static void registerMessageHandler() {
        // Only the first call creates the handler. A no-argument Handler binds to the calling
        // thread's Looper, so this must be called from the Unity main thread.
        if (unityMainThreadHandler == null) {
            // we will post in unity thread. Every message you sent to this handler will be run in unityThread.
            unityMainThreadHandler = new Handler();
            Log.d("UnityBridge", "Unity main thread handler created.");
        }
    }

    /**
     * Run runnable on Unity main thread.
     * @param runnable you code to run in Unity Main Thread.
     */
    public static void runOnUnityThread(Runnable runnable) {
        // check if register message handler is called before so unityMainThreadHandler was initialized
        if (unityMainThreadHandler != null && runnable != null) // all ok. can post runnable to unity thread
            unityMainThreadHandler.post(runnable);

        else { // something go wrong :(
            // The runnable is dropped, not queued, and only a log line is written.
            if (unityMainThreadHandler == null)
                Log.w("UnityBridge", "Could not run on Unity Thread. unityMainThreadHandler not set!. Check execution order in Unity.");
            else
                Log.e("UnityBridge", "runnable is null. Check call in android studio.");
        }

    }
}
