/*
 * Checks connector rules that need no RTMQ receiver: Options' unit conversions and fallbacks, how
 * RtmqMessage picks a payload format, and how failed handshakes are reported. The handshake cases
 * bind their own loopback ServerSocket on the receiver port, so nothing else may hold that port
 * while they run. Each failure must reach onRtmqConnectingFailedEvent and leave the connection
 * DISCONNECTED.
 */
package ir.quavilin.rtmq.connector;

import static org.junit.Assert.assertEquals;

import ir.quavilin.rtmq.connector.model.ConnectivityState;
import ir.quavilin.rtmq.connector.model.RtmqMessage;
import ir.quavilin.rtmq.connector.model.RtmqMessageLevel;
import ir.quavilin.rtmq.connector.model.RtmqMessagePayloadFormat;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ConnectorRulesTest {

    @Test
    public void optionsConvertEachUnit() {
        Options options = Options.getDefault();
        options.setConnectTimeout(1500, TimeUnit.MILLISECONDS);
        // The connect timeout is kept in milliseconds; the seconds getter truncates, so 1500 ms
        // reads as 1.
        assertEquals(1500, options.getConnectTimeout());
        assertEquals(1, options.getConnectTimeoutInSeconds());
        // 2,000,000,000 ns converts to 2,000 ms.
        options.setConnectTimeout(2_000_000_000L, TimeUnit.NANOSECONDS);
        assertEquals(2000, options.getConnectTimeout());
        options.setConnectTimeout(3_000_000L, TimeUnit.MICROSECONDS);
        assertEquals(3000, options.getConnectTimeout());
        options.setConnectTimeout(4, TimeUnit.SECONDS);
        assertEquals(4000, options.getConnectTimeout());
        options.setConnectTimeout(1, TimeUnit.MINUTES);
        assertEquals(60_000, options.getConnectTimeout());
        options.setConnectTimeout(1, TimeUnit.HOURS);
        assertEquals(3_600_000, options.getConnectTimeout());
        options.setConnectTimeout(1, TimeUnit.DAYS);
        assertEquals(86_400_000, options.getConnectTimeout());
        // With a null unit the timeout reads 30,000 ms, not 1.
        options.setConnectTimeout(1, null);
        assertEquals(30_000, options.getConnectTimeout());

        // Keep-alive is kept in whole seconds, so 1500 ms becomes 1 s, and getKeepAliveInMillis
        // then gives 1000, not 1500.
        options.setKeepAlive(5_000_000_000L, TimeUnit.NANOSECONDS);
        assertEquals(5, options.getKeepAlive());
        options.setKeepAlive(6_000_000L, TimeUnit.MICROSECONDS);
        assertEquals(6, options.getKeepAlive());
        options.setKeepAlive(1500, TimeUnit.MILLISECONDS);
        assertEquals(1, options.getKeepAlive());
        assertEquals(1000, options.getKeepAliveInMillis());
        options.setKeepAlive(7, TimeUnit.SECONDS);
        assertEquals(7, options.getKeepAlive());
        options.setKeepAlive(2, TimeUnit.MINUTES);
        assertEquals(120, options.getKeepAlive());
        options.setKeepAlive(1, TimeUnit.HOURS);
        assertEquals(3600, options.getKeepAlive());
        options.setKeepAlive(1, TimeUnit.DAYS);
        assertEquals(86_400, options.getKeepAlive());
        // With a null unit the keep-alive reads 10 s.
        options.setKeepAlive(1, null);
        assertEquals(10, options.getKeepAlive());
    }

    @Test
    public void payloadWithANewlineTravelsAsBase64() {
        // A newline in the payload makes the message BASE64: the stored text is the encoding, and
        // getPayload gives back the original.
        RtmqMessage message = new RtmqMessage(1, RtmqMessageLevel.UNICAST, "a\nb");
        assertEquals(RtmqMessagePayloadFormat.BASE64, message.getPayloadFormat());
        assertEquals("YQpi", message.getUndecodedPayload());
        assertEquals("a\nb", message.getPayload());

        // Setting a payload picks the format again, so plain text goes back to RAW.
        message.setPayload("plain");
        assertEquals(RtmqMessagePayloadFormat.RAW, message.getPayloadFormat());
        assertEquals("plain", message.getUndecodedPayload());
        assertEquals("plain", message.getPayload());
    }

    /**
     * No receiver runs here: the receiver is down, then a fake one closes the stream, then one
     * answers with something that is not JSON.
     */
    @Test
    public void failedHandshakesReportConnectingFailed() throws Exception {
        assertEquals("failed Connection refused", handshake(null));
        assertEquals("failed Connection Terminated", handshake(""));
        assertEquals("failed", handshake("not json\n").split(" ")[0]);
    }

    /**
     * A null reply means no server is listening, so connect is refused. Otherwise a one-shot
     * server reads the handshake and writes reply, where "" just closes the stream.
     */
    private String handshake(String reply) throws Exception {
        RecordingExecutor executor = new RecordingExecutor();
        Options options = new Options();
        options.setConnectTimeout(2, TimeUnit.SECONDS);
        Rtmq rtmq = new Rtmq("token-1", "dev-6", options, executor);
        rtmq.start();
        if (reply == null) {
            rtmq.connect();
            // next waits up to 10 s for the event.
            return checkedDisconnected(rtmq, executor.next());
        }
        try (ServerSocket server = new ServerSocket(RtmqSystemConnection.RTMQ_RECEIVER_PORT, 1,
                InetAddress.getLoopbackAddress())) {
            rtmq.connect();
            try (Socket socket = server.accept()) {
                // Reads the client's handshake before writing, so the reply follows the request.
                socket.getInputStream().read(new byte[256]);
                socket.getOutputStream().write(reply.getBytes());
            }
            // Only the first word is compared for non-JSON replies, because the rest is the
            // parser's message.
            return checkedDisconnected(rtmq, executor.next());
        }
    }

    /**
     * Checked after the event has arrived, when the state should already be DISCONNECTED.
     */
    private static String checkedDisconnected(Rtmq rtmq, String event) {
        assertEquals(ConnectivityState.DISCONNECTED, rtmq.getConnectivityState());
        return event;
    }
}
