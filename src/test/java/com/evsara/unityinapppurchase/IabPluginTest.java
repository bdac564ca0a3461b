/*
 * Checks under Robolectric that SMS results and RTMQ notification clicks, arriving as broadcasts,
 * become UnityPlayer messages to the IabPlugin game object. Each test first clears the recorded
 * messages and currentActivity, then registers a plain Activity as the launcher so that a click
 * has a game to start. Broadcasts are delivered only when the main looper is idled, which each
 * helper does right after sending.
 */
package com.evsara.unityinapppurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.SmsManager;

import com.evsara.unityinapppurchase.result.push.RtmqNotificationClickedReceiver;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * SMS results and notification clicks reach the game through the manifest's receivers.
 */
@RunWith(RobolectricTestRunner.class)
public class IabPluginTest {

    private Application app;
    private ComponentName gameActivity;

    /**
     * The game's activity is the app's launcher activity, as in the game's own manifest.
     */
    @Before
    public void newGame() {
        app = RuntimeEnvironment.getApplication();
        UnityPlayer.sentMessages.clear();
        UnityPlayer.currentActivity = null;
        // The component a notification click is expected to start, compared against the next
        // started activity.
        gameActivity = new ComponentName(app, Activity.class);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(gameActivity);
        // The MAIN/LAUNCHER filter is what makes gameActivity the app's launcher activity.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(gameActivity, launcher);
    }

    private void smsResult(Intent intent, int resultCode) {
        // The ordered broadcast carries resultCode as its initial result, the way the SMS sent
        // callback reports success or an SmsManager error.
        app.sendOrderedBroadcast(intent, null, null, null, resultCode, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void smsResultReachesTheGame() {
        // RESULT_OK gives OnSmsSent(7), and each error code is passed on after the comma, so
        // RESULT_ERROR_GENERIC_FAILURE gives OnSmsFailed(7,1). An intent with no dialogId is
        // reported as OnSmsFailed(-1,5) even with RESULT_OK.
        Intent sms = new Intent("com.evsara.action.SMS").putExtra("dialogId", 7);
        smsResult(sms, Activity.RESULT_OK);
        smsResult(sms, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        smsResult(sms, SmsManager.RESULT_ERROR_NO_SERVICE);
        smsResult(sms, SmsManager.RESULT_ERROR_LIMIT_EXCEEDED);
        smsResult(new Intent("com.evsara.action.SMS"), Activity.RESULT_OK);

        assertEquals(Arrays.asList("IabPlugin.OnSmsSent(7)", "IabPlugin.OnSmsFailed(7,1)",
                "IabPlugin.OnSmsFailed(7,4)", "IabPlugin.OnSmsFailed(7,5)", "IabPlugin.OnSmsFailed(-1,5)"),
                UnityPlayer.sentMessages);
    }

    private void clickNotification(Intent intent) {
        // Setting the component makes the broadcast explicit, so it reaches
        // RtmqNotificationClickedReceiver with no action set.
        app.sendBroadcast(intent.setComponent(new ComponentName(app, RtmqNotificationClickedReceiver.class)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notificationClickReachesTheGame() {
        // With window focus, hasWindowFocus is true and isGameInBackground is false, so the click
        // only sends a message and starts no activity.
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true);
        UnityPlayer.currentActivity = game.get();
        clickNotification(new Intent().putExtra("LCN", "in front"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Losing focus puts the game in the background: the click still sends its message and also
        // starts the launcher activity.
        game.windowFocusChanged(false).pause().stop();
        clickNotification(new Intent().putExtra("LCN", "in background"));
        assertEquals(gameActivity, shadowOf(app).getNextStartedActivity().getComponent());
        assertEquals(Arrays.asList("IabPlugin.OnClickedRtmqNotification(in front)",
                "IabPlugin.OnClickedRtmqNotification(in background)"), UnityPlayer.sentMessages);

        // With no current activity the click sends nothing, stores the "LCN" extra in the
        // plug-in's preferences and starts the game; the message count stays at 2.
        game.destroy();
        UnityPlayer.currentActivity = null;
        clickNotification(new Intent().putExtra("LCN", "no game"));
        assertEquals("no game", StorageHelper.getPrefs(app).getString("LCN", null));
        assertEquals(gameActivity, shadowOf(app).getNextStartedActivity().getComponent());
        assertEquals(2, UnityPlayer.sentMessages.size());
    }

    @Test
    public void notificationWithoutExtrasDoesNothing() {
        // An intent with no extras sends no message, starts nothing and stores nothing.
        clickNotification(new Intent());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(UnityPlayer.sentMessages.isEmpty());
        assertNull(StorageHelper.getPrefs(app).getString("LCN", null));
    }
}
