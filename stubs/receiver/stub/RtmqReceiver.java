/*
 * Stand-in for the RTMQ receiver server, which this project does not have: a plain server for local
 * runs and tests. It runs the Moquette MQTT broker in this process on loopback, port 1883, and
 * answers RtmqSystemConnection's one-line JSON handshake on 127.0.0.1:7867.
 *
 * Arguments: the known api tokens, each as token=ou_pid_aid, the first three parts of the topics
 * of that token's devices; the fourth part is the device id.
 * Standard input, one command a line:
 *   inbox <device id> <message json>   holds a message for the device's next handshake
 *   publish <topic> <text>             publishes the text on the broker at QoS 1
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.moquette.broker.Server;

import ir.quavilin.rtmq.connector.RtmqSystemConnection;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class RtmqReceiver {

    private static final int RECEIVER_PORT = RtmqSystemConnection.RTMQ_RECEIVER_PORT;
    private static final int BROKER_PORT = 1883;
    private static final String BROKER_ADDRESS = "tcp://localhost:" + BROKER_PORT;
    private static final String TOPIC_SYS = "rtmq/sys";

    private final Map<String, String> topicPrefixes;
    private final Map<String, JsonArray> inboxes = new HashMap<String, JsonArray>();
    private final Server broker = new Server();
    private ServerSocket serverSocket;
    private MqttClient publisher;

    /**
     * @param topicPrefixes each known api token with its topic parts, such as "ou_pid_aid"
     */
    public RtmqReceiver(Map<String, String> topicPrefixes) {
        this.topicPrefixes = topicPrefixes;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> tokens = new HashMap<String, String>();
        for (String arg : args) {
            String[] tokenAndParts = arg.split("=", 2);
            tokens.put(tokenAndParts[0], tokenAndParts[1]);
        }
        RtmqReceiver receiver = new RtmqReceiver(tokens);
        receiver.start();
        System.out.println("RTMQ receiver on 127.0.0.1:" + RECEIVER_PORT + ", broker " + BROKER_ADDRESS
                + ", tokens " + tokens);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            try {
                System.out.println(receiver.command(line));
            } catch (Exception e) {
                System.out.println("failed: " + e);
            }
        }
        receiver.stop();
    }

    public void start() throws Exception {
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", String.valueOf(BROKER_PORT));
        config.setProperty("websocket_port", "disabled");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");
        config.setProperty("allow_anonymous", "true");
        broker.startServer(config);

        publisher = new MqttClient(BROKER_ADDRESS, "rtmq-receiver", new MemoryPersistence());
        publisher.connect();

        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), RECEIVER_PORT));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptHandshakes();
            }
        }, "rtmq-receiver");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() throws Exception {
        serverSocket.close();
        publisher.disconnect();
        publisher.close();
        broker.stopServer();
    }

    /**
     * Runs one line of the standard input and says what it did.
     */
    public String command(String line) throws MqttException {
        String[] words = line.trim().split(" ", 3);
        if (words.length == 3 && words[0].equals("inbox")) {
            synchronized (inboxes) {
                JsonArray inbox = inboxes.get(words[1]);
                if (inbox == null) {
                    inbox = new JsonArray();
                    inboxes.put(words[1], inbox);
                }
                inbox.add(JsonParser.parseString(words[2]));
            }
            return "held for " + words[1];
        }
        if (words.length == 3 && words[0].equals("publish")) {
            publisher.publish(words[1], words[2].getBytes(StandardCharsets.UTF_8), 1, false);
            return "published on " + words[1];
        }
        return "usage: inbox <device id> <message json> | publish <topic> <text>";
    }

    private void acceptHandshakes() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line = reader.readLine();
                if (line != null) {
                    socket.getOutputStream().write((answer(line) + "\n").getBytes(StandardCharsets.UTF_8));
                    socket.getOutputStream().flush();
                }
            } catch (Exception e) {
                if (!serverSocket.isClosed())
                    e.printStackTrace();
            }
        }
    }

    /**
     * The reply to one handshake line, which ConnectResponse reads.
     */
    private String answer(String line) throws MqttException {
        JsonObject request = JsonParser.parseString(line).getAsJsonObject();
        JsonObject params = JsonParser.parseString(request.get("params").getAsString()).getAsJsonObject();
        String prefix = params.has("api_token") ? topicPrefixes.get(params.get("api_token").getAsString()) : null;
        String device = params.has("di") ? params.get("di").getAsString() : "";

        JsonObject response = new JsonObject();
        String refusal = !"client_connect".equals(request.get("request").getAsString()) ? "Unknown request"
                : prefix == null ? "Unknown api token"
                : device.isEmpty() ? "Empty device id"
                : null;
        if (refusal != null) {
            response.addProperty("success_status", false);
            response.addProperty("operation_description", refusal);
            return response.toString();
        }

        // The device's unicast topic serves as its client id.
        String clientId = prefix + "_" + device;
        subscribeSession(clientId);
        JsonArray inbox;
        synchronized (inboxes) {
            inbox = inboxes.remove(device);
        }
        response.addProperty("success_status", true);
        response.addProperty("broker_address", BROKER_ADDRESS);
        response.addProperty("client_id", clientId);
        response.addProperty("lw_message", "{\"cid\":\"" + clientId + "\"}");
        response.add("inbox", inbox == null ? new JsonArray() : inbox);
        return response.toString();
    }

    /**
     * Leaves the client's persistent broker session subscribed at QoS 1 to rtmq/sys and to its
     * topics of the four levels, such as ou, ou_pid, ou_pid_aid and ou_pid_aid_device: the client
     * subscribes to nothing itself and resumes this session.
     */
    private void subscribeSession(String clientId) throws MqttException {
        List<String> topics = new ArrayList<String>();
        topics.add(TOPIC_SYS);
        String topic = null;
        for (String part : clientId.split("_")) {
            topic = topic == null ? part : topic + "_" + part;
            topics.add(topic);
        }
        int[] qos = new int[topics.size()];
        Arrays.fill(qos, 1);

        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(false);
        MqttClient session = new MqttClient(BROKER_ADDRESS, clientId, new MemoryPersistence());
        session.connect(options);
        session.subscribe(topics.toArray(new String[0]), qos);
        session.disconnect();
        session.close();
    }
}
