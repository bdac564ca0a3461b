/*
 * Receives the result broadcast of an SMS send, tagged with the action "com.evsara.action.SMS",
 * and reports the outcome to IabPlugin. The dialog id in the extras ties the result to its send.
 * The receiver's result code is mapped either to success or to a numbered failure reason.
 */
package com.evsara.unityinapppurchase.rtmq;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;

import com.evsara.unityinapppurchase.IabPlugin;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.evsara.action.SMS")) {
            doSmsSent(intent.getExtras());
        }
    }

    private void doSmsSent(Bundle extras) {
        // Stays -1 when the broadcast has no extras, so the failure report still carries an id.
        int dialogId = -1;
        if (extras != null)  {
            // Bundle.getInt returns 0 if the key is absent.
            dialogId = extras.getInt("dialogId");
            // Failure reasons sent: 1 generic failure, 2 radio off, 3 null PDU, 4 no service, 5
            // any other result code.
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    IabPlugin.getInstance().onSmsSent(dialogId);
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    IabPlugin.getInstance().onSmsFailed(dialogId, 1);
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    IabPlugin.getInstance().onSmsFailed(dialogId, 2);
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    IabPlugin.getInstance().onSmsFailed(dialogId, 3);
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    IabPlugin.getInstance().onSmsFailed(dialogId, 4);
                    break;
                default:
                    IabPlugin.getInstance().onSmsFailed(dialogId, 5);
            }
        } else {
            IabPlugin.getInstance().onSmsFailed(dialogId, 5);
        }
    }
}
