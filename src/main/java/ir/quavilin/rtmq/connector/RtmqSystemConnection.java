/*
 * Performs the handshake that comes before the broker connection, over a plain TCP socket. It sets
 * the state to CONNECTING, connects to the fixed receiver within the configured timeout, writes
 * one JSON line built from the API token and key, and reads one line back. A parsed
 * ConnectResponse is returned after the socket is closed. On every failure path the socket is
 * closed, the state becomes DISCONNECTED, a connecting-failed event is reported and null is
 * returned. The response supplies the broker URI, client id and last-will text that
 * RtmqBrokerConnection uses.
 */
package ir.quavilin.rtmq.connector;

import ir.quavilin.rtmq.connector.model.ConnectivityState;
import ir.quavilin.rtmq.connector.model.request.connect.ConnectRequest;
import ir.quavilin.rtmq.connector.model.request.connect.ConnectResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;

public class RtmqSystemConnection {
    public static final String RTMQ_RECEIVER_ADDRESS = "receiver.example";
    public static final int RTMQ_RECEIVER_PORT = 7867;

    public static ConnectResponse getConnectResponse(Rtmq rtmq) {
        Socket socket = null;
        BufferedReader systemSocketBReader = null;

        try {
            rtmq.setConnectivityState(ConnectivityState.CONNECTING);

            socket = new Socket();
            // Socket treats getConnectTimeout as milliseconds, while the broker options use
            // getConnectTimeoutInSeconds.
            socket.connect(new InetSocketAddress(RTMQ_RECEIVER_ADDRESS, RTMQ_RECEIVER_PORT),
                           rtmq.getOptions().getConnectTimeout());

            ConnectRequest req = new ConnectRequest(rtmq.getApiToken(), rtmq.getUdkKey());

            systemSocketBReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            socket.getOutputStream().write(req.toJsonLine().getBytes());
            socket.getOutputStream().flush();

            // The same timeout limits the wait for the reply line; a SocketTimeoutException ends
            // up in the outer catch.
            socket.setSoTimeout(rtmq.getOptions().getConnectTimeout());
            String line = systemSocketBReader.readLine();

            // readLine returns null when the server closes the stream before sending a line.
            if (line == null) {
                failed(rtmq, socket, systemSocketBReader, new IOException("Connection Terminated"));
                return null;
            }

            ConnectResponse connectResponse = null;
            try {
                connectResponse = Rtmq.getGson().fromJson(line, ConnectResponse.class);
            } catch (Exception e) {
                failed(rtmq, socket, systemSocketBReader, e);
                return null;
            }

            // A blank line parses to null.
            if (connectResponse == null) {
                failed(rtmq, socket, systemSocketBReader, new IOException("Empty Response"));
                return null;
            }

            closeQuietly(socket, systemSocketBReader);

            return connectResponse;

        } catch (Exception e) {
            // This catches connect, write and timeout errors from any step above, and the method
            // then returns null.
            failed(rtmq, socket, systemSocketBReader, e);
        }
        return null;
    }

    /**
     * Resources are closed before the state change and the event, so listeners see DISCONNECTED
     * with no socket left open.
     */
    private static void failed(Rtmq rtmq, Socket socket, BufferedReader reader, Exception e) {
        closeQuietly(socket, reader);
        rtmq.setConnectivityState(ConnectivityState.DISCONNECTED);
        rtmq.getEventExecutor().onRtmqConnectingFailedEvent(e);
    }

    private static void closeQuietly(Socket socket, BufferedReader socketReader) {
        if (socketReader != null) try {socketReader.close();} catch (Exception ignored) {}
        if (socket != null) try {socket.close();} catch (Exception ignored) {}
    }

}
