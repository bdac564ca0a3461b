/*
 * Runs one background thread that takes connect and disconnect commands from a one-slot queue and
 * hands them to the owning Rtmq. Each command is checked against Rtmq's connectivity state, read
 * under Rtmq's semaphore. Rtmq.connect() and disconnect() go through offer, which refuses while
 * the state is CONNECTING or DISCONNECTING or while a command is still pending; put instead waits
 * for the slot. On its first pass the thread notifies Rtmq.STARTER, which lets Rtmq.start() stop
 * waiting. stop() interrupts the thread and swaps in a fresh executor so start() can run it again.
 */
package ir.quavilin.rtmq.connector;

import ir.quavilin.rtmq.connector.model.ConnectivityState;
import ir.quavilin.rtmq.connector.model.RtmqCommand;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Looper implements Runnable {
    private final Rtmq rtmq;
    /**
     * Set to true only in the constructor, so only the first run after construction signals
     * STARTER; a restart after stop() does not.
     */
    boolean notifyStart;
    /**
     * True while the thread is waiting on the queue, false while it handles a command.
     */
    private volatile boolean accept;
    private boolean run;
    ExecutorService executorService;
    volatile BlockingQueue<RtmqCommand> commandQueue;

    public Looper(Rtmq rtmq) {
        this.rtmq = rtmq;
        this.notifyStart = true;
        this.accept = false;
        this.run = true;
        executorService = Executors.newSingleThreadExecutor();
        // Capacity 1: while one command waits, offer returns false, so a second connect() call
        // made before the first is taken gets false.
        commandQueue = new ArrayBlockingQueue<RtmqCommand>(1);
    }

    protected void start() {
        run = true;
        executorService.execute(this);
    }

    protected void stop() {
        run = false;
        executorService.shutdownNow();
        executorService = Executors.newSingleThreadExecutor();
    }

    /**
     * Every getConnectivityStateImpl call that returns a state must be paired with
     * releaseConnectivityStateLock, or setConnectivityState blocks forever on the semaphore.
     */
    protected boolean offer(RtmqCommand command) {
        ConnectivityState connectivityState = rtmq.getConnectivityStateImpl();
        // Null means the wait was interrupted and no permit is held.
        if (connectivityState != null)
            rtmq.releaseConnectivityStateLock();
        // Short-circuit order means the queue is touched only when the state is not in transition;
        // while CONNECTING, connect() returns false and nothing is queued.
        return connectivityState != ConnectivityState.CONNECTING && connectivityState != ConnectivityState.DISCONNECTING && commandQueue.offer(command);
    }

    @Override
    public void run() {
        while (run) {
            try {
                accept = true;

                if (notifyStart) {
                    synchronized (Rtmq.STARTER) {
                        Rtmq.STARTER.notify();
                        notifyStart = false;
                    }
                }

                // Blocks until a command arrives; stop() interrupts this wait, the catch swallows
                // it, and the loop rechecks run.
                RtmqCommand command = commandQueue.take();

                accept = false;

                if (command.isConnect()) {
                    handleConnect();
                } else if (command.isDisconnect()) {
                    handleDisconnect();
                }
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Only a CONNECTED state moves to DISCONNECTING and asks the broker connection to close; every
     * other state ignores the command. The permit is released before the switch because
     * setConnectivityState needs it.
     */
    private void handleDisconnect() throws InterruptedException {
        ConnectivityState connectivityState = rtmq.getConnectivityStateImpl();
        if (connectivityState != null) {
            rtmq.releaseConnectivityStateLock();
            switch (connectivityState) {
                case CONNECTED:
                    rtmq.setConnectivityState(ConnectivityState.DISCONNECTING);
                    rtmq.disconnectImpl();
                    break;
                default:
            }
        }
    }

    /**
     * Acts only from DISCONNECTED; connectImpl runs on this thread, so no further command is taken
     * until it returns.
     */
    private void handleConnect() throws InterruptedException {
        ConnectivityState connectivityState = rtmq.getConnectivityStateImpl();
        if (connectivityState != null) {
            rtmq.releaseConnectivityStateLock();
            switch (connectivityState) {
                case DISCONNECTED:
                    rtmq.connectImpl();
                    break;
                default:
            }
        }
    }

    /**
     * Waits for the queue slot without checking the state, unlike offer; Rtmq.forceDisconnect uses
     * it.
     */
    public void put(RtmqCommand disconnectCommand) throws InterruptedException {
        commandQueue.put(disconnectCommand);
    }
}
