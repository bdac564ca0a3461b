/*
 * Callbacks that Rtmq invokes for connection changes and incoming messages; the boolean from
 * onRtmqGotInboxEvent decides whether connecting continues to the broker (true) or stops as a
 * normal disconnect (false).
 */
package ir.quavilin.rtmq.connector;

import ir.quavilin.rtmq.connector.model.RtmqMessage;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface EventExecutor {
    void onRtmqBroadcastEvent(@NotNull RtmqMessage message);

    void onRtmqUnicastEvent(@NotNull RtmqMessage message);

    void onRtmqConnectedEvent();

    void onRtmqDisconnectEvent(Throwable throwable);

    void onRtmqConnectingFailedEvent(Throwable throwable);

    boolean onRtmqGotInboxEvent(@NotNull List<RtmqMessage> messages);
}
