/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer: Unity, the game engine that hosts this
 * plug-in, is not rebuilt here. It holds only what the plug-in uses: the game's current activity,
 * set by the game, and UnitySendMessage, which prints each call and keeps it in sentMessages.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {

    public static Activity currentActivity;

    /**
     * Each call as "gameObject.method(message)", in order.
     */
    public static final List<String> sentMessages = new CopyOnWriteArrayList<String>();

    /**
     * Only records the call, unlike Unity, which invokes that GameObject's method.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String call = gameObject + "." + methodName + "(" + message + ")";
        System.out.println("UnitySendMessage " + call);
        sentMessages.add(call);
    }
}
