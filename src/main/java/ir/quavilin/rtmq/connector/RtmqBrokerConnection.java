/*
 * Manages one MQTT session to the broker with the Paho async client, built from the broker URI,
 * client id and last-will text returned by the system handshake. The constructor builds the
 * connect options and the client. connect() then starts an async connect, and its listener
 * registers this object with Rtmq and marks it CONNECTED. Incoming messages are parsed from JSON
 * and sent either to system-event handling or to the event executor's broadcast or unicast
 * callbacks. Failed connects, lost connections and disconnects all go through connectionLost,
 * which closes the client, clears the Rtmq link and state, and reports the cause.
 */
package ir.quavilin.rtmq.connector;

import ir.quavilin.rtmq.connector.model.ConnectivityState;
import ir.quavilin.rtmq.connector.model.RtmqMessage;
import ir.quavilin.rtmq.connector.model.RtmqSysMessage;
import ir.quavilin.rtmq.connector.model.request.connect.ConnectResponse;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public final class RtmqBrokerConnection implements MqttCallback {

    private static final String USERNAME_PUBLIC = "public";
    private static final String PASSWORD_PUBLIC = "public";
    private static final String TOPIC_RTMQ_LAST_WILL = "rtmq/lastwill";
    private static final String TOPIC_RTMQ_SYS = "rtmq/sys";
    /**
     * These context objects only tag the connect and disconnect calls by identity and carry no
     * data.
     */
    private static final Object CONNECT_CONTEXT = new Object();
    private static final Object DISCONNECT_CONTEXT = new Object();
    private final IMqttActionListener connectActionListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            // Rtmq gets this connection only after the broker accepts the session; the state
            // change and the connected event follow in that order.
            rtmq.setBrokerConnection(RtmqBrokerConnection.this);
            rtmq.setConnectivityState(ConnectivityState.CONNECTED);
            rtmq.getEventExecutor().onRtmqConnectedEvent();
        }
        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            exception.printStackTrace();
            // A failed async connect is handled like a lost connection, so the client is closed
            // and a disconnect event is raised.
            connectionLost(exception);
        }
    };
    private final IMqttActionListener disconnectActionListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            System.out.println("SUCCESSFUL BOOM");
        }
        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            System.out.println("FAILURE BOOM");
        }
    };
    Rtmq rtmq;
    MqttAsyncClient client;
    MqttConnectOptions options;
    private boolean valid;

    public RtmqBrokerConnection(ConnectResponse connectResponse, Rtmq rtmq) {
        this.rtmq = rtmq;

        // Options must exist before connect() runs, and building them reads rtmq.getOptions(), so
        // rtmq has to be assigned first.
        createClientOptions(connectResponse);

        try {
            // If the constructor throws, client stays null and valid is false, and a later
            // connect() reports the failure through connectionLost.
            client = new MqttAsyncClient(connectResponse.buri, connectResponse.cid, null);
            client.setCallback(this);
            valid = true;
        } catch (MqttException e) {
            valid = false;
        }
    }

    private MqttConnectOptions getOptions() {
        return this.options;
    }

    private void createClientOptions(ConnectResponse response) {
        options = new MqttConnectOptions();

        options.setUserName(USERNAME_PUBLIC);
        options.setPassword(PASSWORD_PUBLIC.toCharArray());
        options.setKeepAliveInterval(rtmq.getOptions().getKeepAlive());
        options.setConnectionTimeout(rtmq.getOptions().getConnectTimeoutInSeconds());
        // With clean session off, the broker keeps this client id's subscriptions and queued QoS 1
        // and 2 messages across reconnects.
        options.setCleanSession(false);

        String lastWillMessage = response.lwMessage;
        // The broker publishes this last will on rtmq/lastwill at QoS 1, not retained, if it loses
        // the client without a normal disconnect; getBytes uses the platform default charset.
        options.setWill(TOPIC_RTMQ_LAST_WILL, lastWillMessage.getBytes(), 1, false);
    }

    /**
     * This function will not throw any exception
     */
    protected void connect() {
        // When there is no client, either because construction failed or because an earlier loss
        // nulled it, the outcome is reported through connectionLost instead of being thrown.
        if (client != null) {
            try {
                client.connect(getOptions(), CONNECT_CONTEXT, connectActionListener);
            } catch (MqttException e) {
                connectionLost(e);
            }
        } else {
            connectionLost(new IllegalStateException("Called connect while MQTT client is null"));
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        // Close errors are swallowed because the client may already be closed or null at this
        // point.
        try {
            client.close();
        } catch (Exception ignored) {}

        // Once the client is nulled, later connect() or disconnect() calls take their null-client
        // branch instead of reusing a closed client.
        client = null;
        rtmq.setBrokerConnection(null);
        rtmq.setConnectivityState(ConnectivityState.DISCONNECTED);

        EventExecutor eventExecutor = rtmq.getEventExecutor();
        // Reporting is skipped when Rtmq has no event executor.
        if (eventExecutor != null) {
            eventExecutor.onRtmqDisconnectEvent(cause);
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        // If JSON parsing throws, the variable stays null and the message is ignored; if only
        // extractParams throws, the parsed message is still handled.
        if (topic.equals(TOPIC_RTMQ_SYS)) {
            RtmqSysMessage rtmqSysMessage = null;
            try {
                rtmqSysMessage = Rtmq.getGson().fromJson(message.toString(), RtmqSysMessage.class);
                rtmqSysMessage.extractParams();
            } catch (Exception ignored) {}

            if (rtmqSysMessage != null)
                handleSysMessage(rtmqSysMessage);

        } else {
            // The number of underscore-separated parts chooses the callback: a_b_c_d has four
            // parts and becomes a unicast event, one to three parts become a broadcast event, and
            // any other count is dropped.
            String[] topics = topic.split("_");

            try {
                RtmqMessage rtmqMessage = Rtmq.getGson().fromJson(message.toString(), RtmqMessage.class);


                // A message id of Long.MIN_VALUE is a disconnect signal and is never passed to
                // listeners.
                if (rtmqMessage.getMessageId() == Long.MIN_VALUE) {
                    rtmq.forceDisconnect();
                    return;
                }

                if (topics.length == 1) {
                    rtmq.getEventExecutor().onRtmqBroadcastEvent(rtmqMessage);
                } else if (topics.length == 2) {
                    rtmq.getEventExecutor().onRtmqBroadcastEvent(rtmqMessage);
                } else if (topics.length == 3) {
                    rtmq.getEventExecutor().onRtmqBroadcastEvent(rtmqMessage);
                } else if (topics.length == 4) {
                    rtmq.getEventExecutor().onRtmqUnicastEvent(rtmqMessage);
                }
            } catch (Exception ignored) {
            }
        }

    }

    private void handleSysMessage(RtmqSysMessage sysMessage) throws Exception {
        // Missing or unknown event names map to NO_OP, so only FORCE_DISCONNECT has an effect.
        switch (sysMessage.getEvent()) {
            case FORCE_DISCONNECT:
                rtmq.forceDisconnect();
                return;
            case NO_OP:
                default:
                    return;
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    /**
     * This function will not throw any exception
     */
    public void disconnect() {
        if (client != null) {
            try {
                // A quiesce timeout of 0 asks Paho not to wait for in-flight work, and the finally
                // block tears down locally at once, without waiting for the listener.
                client.disconnect(0, DISCONNECT_CONTEXT, disconnectActionListener);
            } catch (MqttException ignored) {
            } finally {
                connectionLost(new Exception("Clean disconnect"));
            }
        } else {
            connectionLost(new IllegalStateException("Called disconnect while MQTT client is null"));
        }
    }

    /**
     * This is false only when the Paho client constructor threw.
     */
    public boolean isValid() {
        return valid;
    }
}
