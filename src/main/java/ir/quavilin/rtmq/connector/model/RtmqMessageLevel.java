/*
 * Names four delivery scopes, three broadcast and one unicast, with the integer codes 0 to 3 that
 * RtmqMessage stores. getByLevel maps a code back to its constant and returns null for any code
 * outside that range.
 */
package ir.quavilin.rtmq.connector.model;

import java.io.Serializable;

public enum RtmqMessageLevel implements Serializable {

    BROADCAST_OU(0), BROADCAST_PID(1), BROADCAST_AID(2), UNICAST(3);

    int level;

    RtmqMessageLevel(int level) {
        this.level = level;
    }

    public static RtmqMessageLevel getByLevel(int level) {
        switch (level) {
            case 0: return BROADCAST_OU;
            case 1: return BROADCAST_PID;
            case 2: return BROADCAST_AID;
            case 3: return UNICAST;
            default: return null;
        }
    }

    public int getLevel() {
        return this.level;
    }
}
