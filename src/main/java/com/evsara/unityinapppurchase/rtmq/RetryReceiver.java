/*
 * Woken by the retry alarm that RtmqService sets, this receiver simply starts the service again.
 */
package com.evsara.unityinapppurchase.rtmq;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class RetryReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		RtmqConnector.getInstance().start();
	}

}
