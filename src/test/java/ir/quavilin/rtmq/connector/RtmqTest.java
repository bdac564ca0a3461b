/*
 * Drives Rtmq directly against an RtmqReceiver in the same JVM, which knows only token-1, and
 * reads the callbacks that RecordingExecutor records. A successful connect reports the held inbox
 * before connected, which connected() asserts before a test goes on. The @After method destroys
 * whichever Rtmq a test left in the field.
 */
package ir.quavilin.rtmq.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ir.quavilin.rtmq.connector.model.ConnectivityState;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.RtmqReceiver;

/**
 * The connector against the RTMQ receiver stand-in; token-1's devices have topics ou, ou_pid,
 * ou_pid_aid and ou_pid_aid_device. Each test uses its own devices, whose broker sessions persist.
 */
public class RtmqTest {

    private static RtmqReceiver receiver;
    private final RecordingExecutor executor = new RecordingExecutor();
    private Rtmq rtmq;

    @BeforeClass
    public static void startReceiver() throws Exception {
        receiver = new RtmqReceiver(Collections.singletonMap("token-1", "ou_pid_aid"));
        receiver.start();
    }

    @AfterClass
    public static void stopReceiver() throws Exception {
        receiver.stop();
    }

    @After
    public void destroy() {
        if (rtmq != null)
            rtmq.destroy();
    }

    private void connect(String token, String device) {
        // Uses the constructor without Options.
        rtmq = new Rtmq(token, device, executor);
        rtmq.start();
        // start comes before connect in every test here.
        rtmq.connect();
    }

    private void connected(String device) throws InterruptedException {
        connect("token-1", device);
        assertEquals("inbox []", executor.next());
        assertEquals("connected", executor.next());
    }

    @Test
    public void connectDeliversTheHeldInboxThenConnects() throws Exception {
        // Two messages are held for dev-1; the second is sent with format 1 and comes out decoded
        // in the inbox line.
        receiver.command("inbox dev-1 {\"mid\":1,\"level\":3,\"payload\":\"first\"}");
        receiver.command("inbox dev-1 {\"mid\":2,\"level\":3,\"format\":1,\"payload\":\"c2Vjb25k\"}");
        connect("token-1", "dev-1");

        assertEquals("inbox [first, second]", executor.next());
        assertEquals("connected", executor.next());
        assertEquals(ConnectivityState.CONNECTED, rtmq.getConnectivityState());
    }

    @Test
    public void refusedConnectFails() throws Exception {
        connect("unknown-token", "dev-2");
        // The receiver's refusal text becomes the failure event's message.
        assertEquals("failed Unknown api token", executor.next());
        assertEquals(ConnectivityState.DISCONNECTED, rtmq.getConnectivityState());
        // With no broker connection, destroy still ends the looper thread.
        ExecutorService looperThread = rtmq.looper.executorService;
        rtmq.destroy();
        assertTrue(looperThread.awaitTermination(1, TimeUnit.SECONDS));

        // An executor that refuses the inbox ends the session before the broker.
        executor.acceptInbox = false;
        connect("token-1", "dev-2");
        assertEquals("inbox []", executor.next());
        // Turning down the inbox gives a "Normal Disconnect" instead of connected.
        assertEquals("disconnect Normal Disconnect", executor.next());
        assertEquals(ConnectivityState.DISCONNECTED, rtmq.getConnectivityState());
    }

    @Test
    public void brokerMessagesReachTheirCallbacks() throws Exception {
        connected("dev-3");
        // A level 1 message on ou_pid arrives as broadcast; a level 3 message on the device's own
        // topic arrives as unicast, decoded from format 1.
        receiver.command("publish ou_pid {\"mid\":3,\"level\":1,\"payload\":\"to all\"}");
        assertEquals("broadcast to all", executor.next());
        receiver.command("publish ou_pid_aid_dev-3 {\"mid\":4,\"level\":3,\"format\":1,\"payload\":\"YQpi\"}");
        assertEquals("unicast a\nb", executor.next());
    }

    @Test
    public void serverSideDisconnectEndsTheSession() throws Exception {
        connected("dev-4");
        // An "fdisconn" event on rtmq/sys ends the session with "Clean disconnect".
        receiver.command("publish rtmq/sys {\"ev\":\"fdisconn\"}");
        assertEquals("disconnect Clean disconnect", executor.next());
        assertEquals(ConnectivityState.DISCONNECTED, rtmq.getConnectivityState());
        // Destroyed here because @After destroys only the last Rtmq kept in the field.
        rtmq.destroy();

        connected("dev-4b");
        // A message whose mid is Long.MIN_VALUE also ends the session, as the assertion expects.
        receiver.command("publish ou_pid_aid_dev-4b {\"mid\":" + Long.MIN_VALUE + ",\"level\":3}");
        assertEquals("disconnect Clean disconnect", executor.next());
        assertEquals(ConnectivityState.DISCONNECTED, rtmq.getConnectivityState());
    }

    @Test
    public void clientDisconnectAndDestroy() throws Exception {
        connected("dev-5");
        // disconnect returns true and reports a clean disconnect through the executor.
        assertEquals(true, rtmq.disconnect());
        assertEquals("disconnect Clean disconnect", executor.next());
        assertEquals(ConnectivityState.DISCONNECTED, rtmq.getConnectivityState());
        rtmq.destroy();

        connected("dev-5b");
        // destroy on a connected session reports no event within one second.
        rtmq.destroy();
        assertNull(executor.events.poll(1, TimeUnit.SECONDS));
    }
}
