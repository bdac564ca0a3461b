/*
 * Represents a connect or disconnect request as an integer code. The constructor is private, so
 * instances come only from the two factory methods and the code is always 1 or 2.
 */
package ir.quavilin.rtmq.connector.model;

public class RtmqCommand {

    public static final int COMMAND_CONNECT = 1;
    public static final int COMMAND_DISCONNECT = 2;
    private int command;

    private RtmqCommand(int command) {
        this.command = command;
    }

    public static RtmqCommand getConnectCommand() {
        return new RtmqCommand(COMMAND_CONNECT);
    }

    public static RtmqCommand getDisconnectCommand() {
        return new RtmqCommand(COMMAND_DISCONNECT);
    }

    public boolean isConnect() {
        return command == COMMAND_CONNECT;
    }

    public boolean isDisconnect() {
        return command == COMMAND_DISCONNECT;
    }
}
