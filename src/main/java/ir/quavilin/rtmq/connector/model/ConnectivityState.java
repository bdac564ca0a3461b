/*
 * Lists the connection lifecycle states, each paired with a fixed integer code from 0 to 3 that
 * getState returns.
 */
package ir.quavilin.rtmq.connector.model;

public enum ConnectivityState {

    DISCONNECTED(0),
    CONNECTING(1),
    CONNECTED(2),
    DISCONNECTING(3);

    final int state;

    ConnectivityState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
