/*
 * Stand-in for Unity's UnityPlayer (the engine is not here). It keeps the current activity and
 * hands every UnitySendMessage to the host runner's listener, printing it as one line.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /** Receives each message that the SDK sends to the game. */
    public interface MessageListener {
        void onMessage(String gameObject, String method, String message);
    }

    public static Activity currentActivity;
    public static MessageListener listener;

    /**
     * Unity delivers the message to the named GameObject's method, while this stub only prints it
     * and calls the listener.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
        if (listener != null) listener.onMessage(gameObject, method, message);
    }
}
