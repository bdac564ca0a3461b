/*
 * Holds a system event parsed from JSON: an event name and a comma-separated list of key=value
 * params. extractParams must be called before getValue, which otherwise returns an empty string
 * for every key. getEvent returns FORCE_DISCONNECT only for an exact match of fdisconn and NO_OP
 * for anything else, including a missing name.
 */
package ir.quavilin.rtmq.connector.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class RtmqSysMessage {

    @Expose(deserialize = true, serialize = false)
    @SerializedName("ev")
    String event;

    @Expose(deserialize = true, serialize = false)
    @SerializedName("prm")
    String params;

    @Expose(deserialize = false, serialize = false)
    HashMap<String, String> parsedParams;

    public Event getEvent() {
        return event == null ? Event.NO_OP : Event.byName(event);
    }

    public void extractParams() {
        parsedParams = new HashMap<String, String>();
        if (params == null || params.length() == 0)
            return;

        // Pairs that do not split into exactly two parts are skipped, so "a=1,b,c=2=3" yields only
        // a=1; a repeated key keeps its last value.
        String[] prms = params.split(",");
        for (String s : prms) {
            String[] kv = s.split("=");
            if (kv.length == 2)
                parsedParams.put(kv[0], kv[1]);
        }
    }

    /**
     * A missing key and a map that was never extracted both give an empty string, not null.
     */
    public String getValue(String key) {
        if (parsedParams != null) {
            String v = parsedParams.get(key);
            if (v != null)
                return v;
        }
        return "";
    }

    public enum Event {
        FORCE_DISCONNECT("fdisconn"),
        NO_OP("no_op");

        String opname;

        Event(String opname) {
            this.opname = opname;
        }

        protected static Event byName(String name) {
            // The comparison is case-sensitive, and a null name never reaches here because
            // getEvent checks for it first.
            return name.equals(EVENT_FORCE_DISCONNECT) ?
                    FORCE_DISCONNECT :
                    NO_OP;
        }
    }

    private static final String EVENT_FORCE_DISCONNECT = "fdisconn";


}
