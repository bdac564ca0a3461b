/*
 * Records each Rtmq callback as one line in a queue, which tests read in order through next().
 * next waits up to 10 seconds and gives null if nothing arrives. acceptInbox is what
 * onRtmqGotInboxEvent returns, so a test can set it to false to make the connector turn down the
 * held inbox.
 */
package ir.quavilin.rtmq.connector;

import ir.quavilin.rtmq.connector.model.RtmqMessage;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Keeps each event as a line, such as "inbox [a, b]" or "unicast hello", for a test to take.
 */
class RecordingExecutor implements EventExecutor {

    final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
    boolean acceptInbox = true;

    String next() throws InterruptedException {
        return events.poll(10, TimeUnit.SECONDS);
    }

    @Override
    public void onRtmqBroadcastEvent(RtmqMessage message) {
        events.add("broadcast " + message.getPayload());
    }

    @Override
    public void onRtmqUnicastEvent(RtmqMessage message) {
        events.add("unicast " + message.getPayload());
    }

    @Override
    public void onRtmqConnectedEvent() {
        events.add("connected");
    }

    @Override
    public void onRtmqDisconnectEvent(Throwable throwable) {
        // The event line carries only the throwable's message, as in "disconnect Clean
        // disconnect".
        events.add("disconnect " + throwable.getMessage());
    }

    @Override
    public void onRtmqConnectingFailedEvent(Throwable throwable) {
        events.add("failed " + throwable.getMessage());
    }

    @Override
    public boolean onRtmqGotInboxEvent(List<RtmqMessage> messages) {
        StringBuilder payloads = new StringBuilder();
        for (RtmqMessage message : messages)
            payloads.append(payloads.length() == 0 ? "" : ", ").append(message.getPayload());
        events.add("inbox [" + payloads + "]");
        return acceptInbox;
    }
}
