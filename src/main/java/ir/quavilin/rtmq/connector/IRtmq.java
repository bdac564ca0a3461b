package ir.quavilin.rtmq.connector;

import ir.quavilin.rtmq.connector.model.ConnectivityState;

/**
 * Connector lifecycle: start once, then connect or disconnect through a command queue; destroy
 * tears down the broker link.
 */
public interface IRtmq {
    /**
     * 启动RTMQ。
     */
    void start();

    void destroy();

    /**
     * 将向RTMQ发送连接指令。
     *
     * @return 若成功发送连接指令则返回<code>true</code>，反之<code>false</code>
     */
    boolean connect();

    /**
     * 将向RTMQ发送断开连接指令。
     *
     * @return 若成功发送连接断开指令则返回<code>true</code>，反之<code>false</code>
     */
    boolean disconnect();

    /**
     * 返回RTMQ连接状态。
     *
     * @return 可能值：{@link ConnectivityState#DISCONNECTED}, {@link ConnectivityState#CONNECTING},
     * {@link ConnectivityState#CONNECTED}, {@link ConnectivityState#DISCONNECTING}
     */
    ConnectivityState getConnectivityState();

    /**
     * May return null after destroy, which clears the executor when a broker connection exists.
     */
    EventExecutor getEventExecutor();

    void setEventExecutor(EventExecutor eventExecutor);
}
