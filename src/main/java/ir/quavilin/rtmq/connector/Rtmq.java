/*
 * Client entry point that owns the connectivity state, a Looper thread and the wrapped event
 * executor. start() launches the looper, and connect() and disconnect() queue commands that the
 * looper later turns into calls to connectImpl or disconnectImpl. connectImpl fetches a connect
 * response through RtmqSystemConnection, hands the inbox to the executor and, if the executor
 * agrees, opens an RtmqBrokerConnection. Reads through getConnectivityStateImpl leave the
 * one-permit semaphore held for the caller to release, while setConnectivityState takes and
 * returns the permit itself.
 */
package ir.quavilin.rtmq.connector;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import ir.quavilin.rtmq.connector.model.ConnectivityState;
import ir.quavilin.rtmq.connector.model.RtmqCommand;
import ir.quavilin.rtmq.connector.model.RtmqMessage;
import ir.quavilin.rtmq.connector.model.request.connect.ConnectResponse;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class Rtmq implements IRtmq {
    /**
     * Monitor shared with Looper: the looper thread notifies on it and start() waits on it.
     */
    protected static final Object STARTER = new Object();
    /**
     * Shared by every instance and built lazily by getGson.
     */
    public static Gson gsonInstance;

    /**
     * RTMQ API Token
     */
    private String apiToken;
    /**
     * RTMQ服务器安全的连接密钥
     */
    private String udkKey;
    private Options options;
    private RtmqBrokerConnection brokerConnection;

    /**
     * Always set to a wrapper by the constructors; destroy() sets it to null when a broker
     * connection exists.
     */
    private WrappedEventExecutor eventExecutor;
    /**
     * Never reset, so start() can succeed only once per instance, even after destroy().
     */
    private boolean started = false;
    /**
     * A single permit that guards reads and writes of connectivityState between callers and the
     * looper thread.
     */
    private Semaphore connectivityStateSemaphore;
    /**
     * Created during field initialization, before the constructor body runs; the Looper
     * constructor only stores this reference and builds its executor.
     */
    Looper looper = new Looper(this);
    private volatile ConnectivityState connectivityState;

    public Rtmq(String apiToken, String udkKey, EventExecutor eventExecutor) {
        this(apiToken, udkKey, Options.getDefault(), eventExecutor);
    }

    public Rtmq(String apiToken, String udkKey, Options options, EventExecutor eventExecutor) {
        this.connectivityState = ConnectivityState.DISCONNECTED;
        connectivityStateSemaphore = new Semaphore(1);
        this.eventExecutor = new WrappedEventExecutor(eventExecutor);
        this.apiToken = apiToken;
        this.udkKey = udkKey;
        this.options = options;
    }

    public static Gson getGson() {
        if (gsonInstance == null) {
            GsonBuilder builder = new GsonBuilder();
            // Only fields marked with @Expose are serialized or deserialized.
            builder.excludeFieldsWithoutExposeAnnotation();
            gsonInstance = builder.create();
        }
        return gsonInstance;
    }

    public Options getOptions() {
        // Covers construction with a null Options by substituting the defaults on first access.
        if (this.options == null) {
            this.options = Options.getDefault();
        }
        return options;
    }

    public String getApiToken() {
        return apiToken;
    }

    String getUdkKey() {
        return udkKey;
    }

    /**
     * Does nothing until setBrokerConnection has supplied a connection.
     */
    void disconnectImpl() {
        if (brokerConnection != null) {
            brokerConnection.disconnect();
        }

    }

    void connectImpl() {
        ConnectResponse connectResponse = RtmqSystemConnection.getConnectResponse(this);
        // A null response ends here without changing the state or firing any event.
        if (connectResponse == null)
            return;
        if (connectResponse.success) {

            // Replaced with an empty list because onRtmqGotInboxEvent takes a @NotNull list.
            if (connectResponse.messages == null)
                connectResponse.messages = new ArrayList<RtmqMessage>();
            // The executor's answer decides the path: true goes on to the broker, while false ends
            // at DISCONNECTED with a "Normal Disconnect" event.
            if (this.getEventExecutor().onRtmqGotInboxEvent(connectResponse.messages)) {
                RtmqBrokerConnection brokerConnection = new RtmqBrokerConnection(connectResponse, this);
                if (brokerConnection.isValid()) {
                    brokerConnection.connect();
                } else {
                    this.setConnectivityState(ConnectivityState.DISCONNECTED);
                    this.getEventExecutor().onRtmqConnectingFailedEvent(new Exception("Internal Error. Please Try again later."));
                }
            } else {
                this.setConnectivityState(ConnectivityState.DISCONNECTED);
                this.getEventExecutor().onRtmqDisconnectEvent(new Exception("Normal Disconnect"));
            }

        } else {
            // The server refused; its description becomes the failure message.
            this.setConnectivityState(ConnectivityState.DISCONNECTED);
            this.getEventExecutor().onRtmqConnectingFailedEvent(new Exception(connectResponse.description));
        }
    }

    final void setBrokerConnection(RtmqBrokerConnection brokerConnection) {
        this.brokerConnection = brokerConnection;
    }

    /**
     * On success the permit is still held when this returns, so the caller, not this method, must
     * release it.
     */
    final ConnectivityState getConnectivityStateImpl() {
        ConnectivityState connectivityState = null;
        try {
            connectivityStateSemaphore.acquire();
            connectivityState = this.connectivityState;
        } catch (InterruptedException ignored) {
        }
        return connectivityState;
    }

    final void releaseConnectivityStateLock() {
        connectivityStateSemaphore.release();
    }

    @Override
    public void destroy() {
        if (brokerConnection != null) {
            // Clearing the executor lets setEventExecutor accept a new one, since it throws
            // whenever a wrapper is already set.
            this.eventExecutor = null;
            brokerConnection.disconnect();
        }
        if (this.looper != null)
            this.looper.stop();
    }

    /**
     * 将向RTMQ发送连接指令。
     *
     * @return 若成功发送连接指令则返回<code>true</code>，反之<code>false</code>
     */
    @Override
    public final boolean connect() {
        // Returns false when the state is CONNECTING or DISCONNECTING or a command is already
        // pending, so callers can retry.
        return looper.offer(RtmqCommand.getConnectCommand());
    }

    /**
     * 将向RTMQ发送断开连接指令。
     *
     * @return 若成功发送连接断开指令则返回<code>true</code>，反之<code>false</code>
     */
    @Override
    public final boolean disconnect() {
        return looper.offer(RtmqCommand.getDisconnectCommand());
    }

    /**
     * Unlike disconnect(), this waits for a free queue slot and ignores the state; it returns
     * false only if that wait is interrupted.
     */
    protected final boolean forceDisconnect() {
        boolean result = false;
        try {
            this.looper.put(RtmqCommand.getDisconnectCommand());
            result = true;
        } catch (InterruptedException ignored) {
        }
        return result;
    }

    /**
     * 返回RTMQ连接状态。
     *
     * @return 可能值：{@link ConnectivityState#DISCONNECTED}, {@link ConnectivityState#CONNECTING},
     * {@link ConnectivityState#CONNECTED}, {@link ConnectivityState#DISCONNECTING}
     */
    @Override
    public final ConnectivityState getConnectivityState() {
        if (connectivityState == null)
            connectivityState = ConnectivityState.DISCONNECTED;
        return connectivityState;
    }

    final void setConnectivityState(ConnectivityState connectivityState) {
        // Waits for the permit even if interrupted, so the new state is never dropped; the
        // interrupt status stays set.
        connectivityStateSemaphore.acquireUninterruptibly();
        this.connectivityState = connectivityState;
        connectivityStateSemaphore.release();
    }

    /**
     * 启动RTMQ。
     */
    @Override
    public final void start() {
        if (started)
            throw new IllegalStateException("RTMQ API is already started.");

        started = true;

        this.looper.start();
        synchronized (STARTER) {
            try {
                // Waits at most 5 ms for the looper's first-pass notify; if the notify fires
                // before this wait begins, the call simply returns after the timeout.
                STARTER.wait(5);
            } catch (InterruptedException ignored) {
            }
        }
    }

    @Override
    public EventExecutor getEventExecutor() {
        return eventExecutor;
    }

    @Override
    public final void setEventExecutor(EventExecutor eventExecutor) {
        // The constructors always set a wrapper, so this succeeds only after destroy() has cleared
        // it.
        if (this.eventExecutor != null)
            throw new RuntimeException("EventExecutor is already set");
        this.eventExecutor = new WrappedEventExecutor(eventExecutor);
    }
}
