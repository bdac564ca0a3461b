/*
 * Runs the plug-in's push start by hand for a fixed time. It initializes RtmqConnector with a
 * listener that prints each payload, then does Android's part by turning each service start
 * request into an onStartCommand on one RtmqService. Looper idling and real sleeps alternate so
 * that the service's posted work runs while its network work proceeds in real time.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.evsara.unityinapppurchase.rtmq.RtmqConnector;
import com.evsara.unityinapppurchase.rtmq.RtmqListener;
import com.evsara.unityinapppurchase.rtmq.RtmqService;

import ir.quavilin.rtmq.connector.model.RtmqMessage;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The plug-in's start, as the README runs it: this does the game's part, and Android (here
 * Robolectric) creates RtmqService when it is started and runs its main looper for
 * -Drtmq.seconds (30). Token and device id: -Drtmq.token (token-1) and -Drtmq.device (device-1).
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RtmqConnector.initialize(app, System.getProperty("rtmq.token", "token-1"),
                System.getProperty("rtmq.device", "device-1"), new RtmqListener() {
                    @Override
                    public void onRtmqUnicastEvent(RtmqMessage message) {
                        System.out.println("game got unicast: " + message.getPayload());
                    }

                    @Override
                    public void onRtmqBroadcastEvent(RtmqMessage message) {
                        System.out.println("game got broadcast: " + message.getPayload());
                    }

                    @Override
                    public void onRtmqGotInboxEvent(List<RtmqMessage> inbox) {
                        for (RtmqMessage message : inbox)
                            System.out.println("game got inbox message: " + message.getPayload());
                    }
                });

        ServiceController<RtmqService> service = null;
        // With the default rtmq.seconds of 30, the loop ends 30,000 ms after this point in
        // wall-clock time.
        long end = System.currentTimeMillis() + Long.getLong("rtmq.seconds", 30) * 1000;
        while (System.currentTimeMillis() < end) {
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                // The service is created once; later start requests reuse that instance with the
                // new intent, as Android does with a running service.
                if (service == null)
                    service = Robolectric.buildService(RtmqService.class, started).create();
                service.withIntent(started).startCommand(0, 1);
            }
            // Advances the main looper by 100 ms of virtual time, then sleeps 100 ms of real time,
            // so posted work runs and the wall-clock deadline is approached.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // service stays null if nothing ever requested a start.
        if (service != null)
            service.destroy();
    }
}
