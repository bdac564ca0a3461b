/*
 * Runs the RTMQ client inside an Android service and passes its message events to the listener on
 * RtmqConnector. onCreate builds and starts the client. Each start command then schedules a
 * connect after a random short delay unless the client is already connected or connecting. On a
 * failed connect or a disconnect, the service stops itself. If the network is still up, it also
 * sets an alarm that restarts it through RetryReceiver, with growing back-off that an inbox
 * delivery resets.
 */
package com.evsara.unityinapppurchase.rtmq;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.evsara.unityinapppurchase.StorageHelper;
import com.evsara.unityinapppurchase.Util;

import ir.quavilin.rtmq.connector.EventExecutor;
import ir.quavilin.rtmq.connector.Rtmq;
import ir.quavilin.rtmq.connector.model.ConnectivityState;
import ir.quavilin.rtmq.connector.model.RtmqMessage;

import java.util.List;
import java.util.Random;

public class RtmqService extends Service implements EventExecutor {

    public static final int MAX_DELAY = 3000;

    /**
     * Preferences key for the count of consecutive retries, which picks the delay in retry.
     */
    private static final String KEY_ATTEMPT = "RTMQ_ATTEMPT";

    RtmqConnector connector;
    Rtmq rtmq;
    /**
     * Latest start intent whose wake lock is still held, or null once released.
     */
    Intent intent;

    public RtmqService() {
        // Android creates the service before onCreate runs, so RtmqConnector must already be
        // initialized or this throws.
        connector = RtmqConnector.getInstance();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        rtmq = new Rtmq(connector.getApiToken(), connector.getUdk(), this);
        rtmq.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ConnectivityState state = rtmq.getConnectivityState();

        if (state != ConnectivityState.CONNECTED && state != ConnectivityState.CONNECTING) {
            // Release the wake lock held for the previous start intent.
            if (intent != null) {
                completeWakeLock();
            }

            this.intent = intent;

            // Posts the connect to the main thread after a random delay of 0 to 2999 ms.
            Handler handler = new Handler(getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rtmq.connect();
                }
            }, getRandomTime());
        }

        return START_STICKY;
    }

    private long getRandomTime() {
        // nextInt(MAX_DELAY) returns a value from 0 to 2999.
        Random random = new Random(System.nanoTime() + rtmq.toString().hashCode());
        return random.nextInt(MAX_DELAY);
    }

    @Override
    public void onRtmqConnectingFailedEvent(Throwable t) {
        // Releases the held wake lock. Any retry comes back later through the alarm and
        // RetryReceiver.
        stopSelf();
        completeWakeLock();
        if (Util.isNetworkConnected(this)) {// if not an error about network
            retry();
        }
    }

    @Override
    public boolean onRtmqGotInboxEvent(@NonNull List<RtmqMessage> messages) {
        // A delivered inbox resets the counter, so the next retry starts again from the shortest
        // delay.
        StorageHelper.getPrefsEditor(this)
                    .putInt(KEY_ATTEMPT, 0)
                    .apply();
        connector.getListener().onRtmqGotInboxEvent(messages);
        return true;
    }

    @Override
    public void onRtmqConnectedEvent() {
        completeWakeLock();
    }

    @Override
    public void onRtmqDisconnectEvent(Throwable t) {
        // Stopping leads to onDestroy, which destroys the client. A retry alarm, if set, starts a
        // fresh service.
        stopSelf();
        if (Util.isNetworkConnected(this)) {// if not an error about network
            retry();
        }
    }

    @Override
    public void onRtmqBroadcastEvent(@NonNull RtmqMessage message) {
        connector.getListener().onRtmqBroadcastEvent(message);
    }

    @Override
    public void onRtmqUnicastEvent(@NonNull RtmqMessage message) {
        connector.getListener().onRtmqUnicastEvent(message);
    }

    private void retry() {
        // The counter is read before it is incremented. The first retry uses attempt 0 and waits
        // 10 s. The eighth and each later one wait 30 minutes.
        int attempt = StorageHelper.getPrefs(this)
                .getInt(KEY_ATTEMPT, 0);
        StorageHelper.getPrefsEditor(this)
                .putInt(KEY_ATTEMPT, attempt + 1)
                .apply();

        int delay;
        switch (attempt) {
            case 0: delay = 10; break;
            case 1: delay = 20; break;
            case 2: delay = 60; break;
            case 3: delay = 2 * 60; break;
            case 4: delay = 5 * 60; break;
            case 5: delay = 15 * 60; break;
            case 6: delay = 20 * 60; break;
            default: delay = 30 * 60; break;
        }
        // Seconds to milliseconds: attempt 3 gives 120 * 1000 = 120000 ms.
        delay *= 1000;

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, RetryReceiver.class);
        // The same request code and target give the same PendingIntent, so a new retry replaces
        // any pending alarm.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pi);
    }

    @Override
    public void onDestroy() {
        if (rtmq != null)
            rtmq.destroy();

        super.onDestroy();
    }

    private void completeWakeLock() {
        // Clearing the field makes a second call, such as a failure after release, do nothing.
        if (intent != null) {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
            intent = null;
        }
    }
}
