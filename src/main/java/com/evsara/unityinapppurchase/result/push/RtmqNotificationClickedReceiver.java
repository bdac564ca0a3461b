/*
 * Handles the broadcast sent when a notification is clicked, whose message string comes in the
 * "LCN" extra. If IabPlugin reports the game running, the message goes straight to it, and the app
 * is brought forward first when the game is in the background. Otherwise the message is saved in
 * preferences under the same key and the app is launched.
 */
package com.evsara.unityinapppurchase.result.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.evsara.unityinapppurchase.IabPlugin;
import com.evsara.unityinapppurchase.StorageHelper;

public class RtmqNotificationClickedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String base64Message = extras.getString("LCN");
            // Broadcasts without extras, or without this key, are ignored.
            if (base64Message != null) {
                if (IabPlugin.getInstance().isGameRunning()) {
                    handleGameRunning(context, base64Message);
                } else {
                    handleGameAbsent(context, base64Message);
                }
            }
        }
    }

    private void handleGameRunning(Context context, String base64Message) {
        if (IabPlugin.getInstance().isGameInBackground()) {
            launchApp(context);
        }

        IabPlugin.getInstance().onClickedRtmqNotification(base64Message);
    }

    private void handleGameAbsent(Context context, String base64Message) {
        // commit() writes synchronously, so the message is stored before the launch begins.
        StorageHelper.getPrefsEditor(context)
                .putString("LCN", base64Message)
                .commit();

        launchApp(context);
    }

    public void launchApp(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        // NEW_TASK is required because the activity is started from a receiver context rather than
        // an activity.
        launchIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_FROM_BACKGROUND
        );
        context.startActivity(launchIntent);
    }
}
