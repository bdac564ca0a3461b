/*
 * Runs RtmqService under Robolectric against an RtmqReceiver in the same JVM.
 * RtmqConnector.initialize asks Android to start the service, and runStartedService creates the
 * service from that intent and idles the looper past its startup delay. The tests then watch the
 * game's RtmqListener, the alarm set for a retry, and the connectivity broadcasts. The receiver is
 * started once for the class and knows only token-1, so any other token is refused.
 */
package com.evsara.unityinapppurchase.rtmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.evsara.unityinapppurchase.StorageHelper;

import ir.quavilin.rtmq.connector.model.ConnectivityState;
import ir.quavilin.rtmq.connector.model.RtmqMessage;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import stub.RtmqReceiver;

/**
 * The push service as Android runs it, against the RTMQ receiver stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RtmqServiceTest {

    private static RtmqReceiver receiver;
    /**
     * Callbacks land here from outside the test's own flow, so a test waits for each line with a
     * timed poll.
     */
    private final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
    private final RtmqListener listener = new RtmqListener() {
        @Override
        public void onRtmqUnicastEvent(RtmqMessage message) {
            received.add("unicast " + message.getPayload());
        }

        @Override
        public void onRtmqBroadcastEvent(RtmqMessage message) {
            received.add("broadcast " + message.getPayload());
        }

        @Override
        public void onRtmqGotInboxEvent(List<RtmqMessage> inbox) {
            // Records only the first held message of the inbox.
            received.add("inbox " + inbox.get(0).getPayload());
        }
    };
    private Application app;

    @BeforeClass
    public static void startReceiver() throws Exception {
        // token-1's devices get topics built from "ou_pid_aid" and their device id.
        receiver = new RtmqReceiver(Collections.singletonMap("token-1", "ou_pid_aid"));
        receiver.start();
    }

    @AfterClass
    public static void stopReceiver() throws Exception {
        receiver.stop();
    }

    /**
     * The connector is initialized once in a process; each test here is a new start of the game.
     */
    @Before
    public void newProcess() throws Exception {
        // The name must match RtmqConnector's static field exactly, or getDeclaredField throws
        // NoSuchFieldException.
        Field instance = RtmqConnector.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Creates the service that was started, as Android does, and runs it past its random delay.
     */
    private ServiceController<RtmqService> runStartedService() {
        // initialize must already have requested RtmqService; the assertion fails on any other
        // component.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RtmqService.class.getName(), started.getComponent().getClassName());
        ServiceController<RtmqService> service =
                Robolectric.buildService(RtmqService.class, started).create().startCommand(0, 1);
        // The service's delay is at most MAX_DELAY, so idling that long in virtual time runs the
        // work it posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RtmqService.MAX_DELAY));
        return service;
    }

    @Test
    public void gameListenerGetsInboxAndUnicast() throws Exception {
        receiver.command("inbox dev-7 {\"mid\":1,\"level\":3,\"payload\":\"held\"}");
        RtmqConnector.initialize(app, "token-1", "dev-7", listener);
        ServiceController<RtmqService> service = runStartedService();

        // The held message comes through onRtmqGotInboxEvent first.
        assertEquals("inbox held", received.poll(10, TimeUnit.SECONDS));
        // Waits up to 100 × 100 ms, about 10 s, for CONNECTED before publishing; if it never
        // connects, the poll below fails.
        for (int i = 0; i < 100 && service.get().rtmq.getConnectivityState() != ConnectivityState.CONNECTED; i++)
            Thread.sleep(100);
        // ou_pid_aid_dev-7 is this device's own topic, so the message arrives as unicast.
        receiver.command("publish ou_pid_aid_dev-7 {\"mid\":2,\"level\":3,\"payload\":\"hello\"}");
        assertEquals("unicast hello", received.poll(10, TimeUnit.SECONDS));
        service.destroy();
    }

    @Test
    public void refusedConnectRetriesThroughTheAlarm() throws Exception {
        // The receiver does not know this token, so the handshake is refused.
        RtmqConnector.initialize(app, "unknown-token", "dev-8", listener);
        // Taken before the service runs, so the bound below allows the startup delay and 5 s of
        // slack on top of the 10 s retry.
        long before = System.currentTimeMillis();
        ServiceController<RtmqService> service = runStartedService();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The refusal arrives asynchronously, so this waits up to about 10 s for the alarm to be
        // set.
        for (int i = 0; i < 100 && alarms.peekNextScheduledAlarm() == null; i++)
            Thread.sleep(100);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // For example, with before at 0 the trigger must fall between 10,000 and 10,000 +
        // MAX_DELAY + 5,000 ms.
        long delay = alarm.getTriggerAtMs() - before;
        assertTrue("retry in " + delay + " ms", delay >= 10_000 && delay < 10_000 + RtmqService.MAX_DELAY + 5_000);
        // One refused attempt is stored as RTMQ_ATTEMPT 1.
        assertEquals(1, StorageHelper.getPrefs(app).getInt("RTMQ_ATTEMPT", 0));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // Firing the alarm's PendingIntent must start RtmqService again.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RtmqService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        service.destroy();
    }

    @Test
    public void networkChangeStartsTheServiceOnlyWhenConnected() {
        RtmqConnector.initialize(app, "token-1", "dev-9", listener);
        // Drops the start requested by initialize so that only starts caused by the broadcasts are
        // seen.
        shadowOf(app).clearStartedServices();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A DISCONNECTED active network must not start the service.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        // Once the active network is CONNECTED, the same broadcast starts RtmqService.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RtmqService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
