package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's player (the engine is a host that cannot run here). It keeps the
 * current activity and prints and keeps, in order, every message the plugin sends to Unity.
 */
public class UnityPlayer {

    public static Activity currentActivity;

    /**
     * Every message sent, oldest first, as {gameObject, method, message}.
     */
    public static final List<String[]> sentMessages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
        synchronized (sentMessages) {
            sentMessages.add(new String[]{gameObject, method, message});
        }
    }
}
