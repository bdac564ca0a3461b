/*
 * On each connectivity broadcast, restarts the RTMQ service through the shared connector if the
 * network is connected. Losing the connection needs no action.
 */
package com.evsara.unityinapppurchase.rtmq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evsara.unityinapppurchase.Util;

public class NetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Util.isNetworkConnected(context)) {
            onNetworkConnected(context, intent);
        } else {
            onNetworkDisconnected(context, intent);
        }
    }

    private void onNetworkConnected(Context context, Intent intent) {
        // Throws if RtmqConnector.initialize has not yet run in this process.
        RtmqConnector.getInstance().start();
    }

    private void onNetworkDisconnected(Context context, Intent intent) {
        // nothing to do
    }
}
