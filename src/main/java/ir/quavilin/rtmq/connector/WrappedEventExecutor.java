/*
 * Wraps another EventExecutor so that most callbacks run on one background thread, in submission
 * order, instead of on the caller's thread. Each method captures its arguments in a Runnable and
 * queues it. Only the inbox callback runs synchronously, because its boolean result has to be
 * returned to the caller. stop() shuts the thread down and drops queued events.
 */
package ir.quavilin.rtmq.connector;

import ir.quavilin.rtmq.connector.model.RtmqMessage;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;

public class WrappedEventExecutor implements EventExecutor {

    /**
     * A single thread keeps events in order: a connected event queued before a disconnect event is
     * delivered first.
     */
    final ExecutorService executorService = Executors.newSingleThreadExecutor();
    final EventExecutor embedded;

    protected WrappedEventExecutor(EventExecutor eventExecutor) {
        embedded = eventExecutor;
    }

    protected void stop() {
        // shutdownNow discards queued callbacks and interrupts the running one; after that,
        // execute rejects new events with RejectedExecutionException.
        executorService.shutdownNow();
    }

    @Override
    public void onRtmqConnectingFailedEvent(final Throwable t) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                embedded.onRtmqConnectingFailedEvent(t);
            }
        });
    }

    @Override
    public boolean onRtmqGotInboxEvent(@NotNull List<RtmqMessage> inbox) {
        // This runs on the calling thread because the result is needed right away.
        return embedded.onRtmqGotInboxEvent(inbox);
    }

    @Override
    public void onRtmqConnectedEvent() {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                embedded.onRtmqConnectedEvent();
            }
        });
    }

    @Override
    public void onRtmqDisconnectEvent(final Throwable t) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                embedded.onRtmqDisconnectEvent(t);
            }
        });
    }

    @Override
    public void onRtmqBroadcastEvent(@NotNull final RtmqMessage message) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                embedded.onRtmqBroadcastEvent(message);
            }
        });
    }

    @Override
    public void onRtmqUnicastEvent(@NotNull final RtmqMessage rtmqMessage) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                embedded.onRtmqUnicastEvent(rtmqMessage);
            }
        });
    }
}
