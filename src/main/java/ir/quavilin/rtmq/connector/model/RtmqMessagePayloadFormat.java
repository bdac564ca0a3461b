/*
 * Defines two payload encodings with codes 0 and 1; the static checks compare a raw int code, as
 * RtmqMessage stores it, against those codes.
 */
package ir.quavilin.rtmq.connector.model;

import java.io.Serializable;

public enum RtmqMessagePayloadFormat implements Serializable {

    RAW(0), BASE64(1);

    int format;

    RtmqMessagePayloadFormat(int format) {
        this.format = format;
    }

    public static boolean isRaw(int format) {
        return format == RAW.format;
    }

    public static boolean isBase64(int format) {
        return format == BASE64.format;
    }

    public int getFormat() {
        return this.format;
    }
}
