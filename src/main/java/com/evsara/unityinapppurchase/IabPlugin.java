package com.evsara.unityinapppurchase;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * The plug-in's bridge to the Unity game: results go to the game object through
 * UnityPlayer.UnitySendMessage.
 */
public class IabPlugin {

    /**
     * The name of the game object in the Unity scene that receives every message this class sends.
     */
    private static final String GAME_OBJECT = "IabPlugin";

    private static IabPlugin instance;

    /**
     * Synchronized so that threads asking for the first time all get the same instance.
     */
    public static synchronized IabPlugin getInstance() {
        if (instance == null)
            instance = new IabPlugin();
        return instance;
    }

    /**
     * The game is running while its activity is there and not finishing.
     */
    public boolean isGameRunning() {
        Activity activity = UnityPlayer.currentActivity;
        return activity != null && !activity.isFinishing();
    }

    /**
     * The game's activity is not the one in front.
     */
    public boolean isGameInBackground() {
        return !UnityPlayer.currentActivity.hasWindowFocus();
    }

    public void onClickedRtmqNotification(String message) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, "OnClickedRtmqNotification", message);
    }

    public void onSmsSent(int dialogId) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, "OnSmsSent", String.valueOf(dialogId));
    }

    public void onSmsFailed(int dialogId, int errorCode) {
        // Both numbers travel in one string, dialog id first. For example, dialogId 7 and
        // errorCode 5 are sent as "7,5".
        UnityPlayer.UnitySendMessage(GAME_OBJECT, "OnSmsFailed", dialogId + "," + errorCode);
    }
}
