/*
 * Carries one message: id, time to live, payload, payload format and delivery level, with JSON
 * names mapped by Gson annotations. Gson fills incoming messages, and their format code decides
 * whether getPayload decodes Base64. Messages built through the constructors get their format from
 * the payload text in setPayload. Level and format are stored as ints and turned into their enums
 * when read.
 */
package ir.quavilin.rtmq.connector.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import ir.quavilin.rtmq.connector.model.base64.Base64;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class RtmqMessage implements Serializable {

    /**
     * Expose marks each field as read from JSON but not written, which takes effect only when Gson
     * is built with excludeFieldsWithoutExposeAnnotation.
     */
    @Expose(deserialize = true, serialize = false)
    @SerializedName("ttl")
    long ttl;

    @Expose(deserialize = true, serialize = false)
    @SerializedName("mid")
    long mid;

    @Expose(deserialize = true, serialize = false)
    @SerializedName("payload")
    String payload;

    @Expose(deserialize = true, serialize = false)
    @SerializedName("format")
    int format;

    @Expose(deserialize = true, serialize = false)
    @SerializedName("level")
    int level;

    public RtmqMessage(long id) {
        this.mid = id;
    }

    public RtmqMessage(long id, @NotNull RtmqMessageLevel level) {
        this(id);
        setLevel(level);
    }

    public RtmqMessage(long id, @NotNull RtmqMessageLevel level, @NotNull String payload) {
        this(id, level);
        setPayload(payload);
    }

    public RtmqMessage(long id, @NotNull RtmqMessageLevel level, @NotNull String payload,
                       long ttl) {
        this(id, level);
        setPayload(payload);
        setTimeToLive(ttl);
    }

    public long getTimeToLive() {
        return this.ttl;
    }

    public void setTimeToLive(long ttl) {
        this.ttl = ttl;
    }

    public long getMessageId() {
        return mid;
    }

    /**
     * Format 1 means the stored text is Base64, and it is decoded here with the platform default
     * charset; any other format returns the text as stored.
     */
    public String getPayload() {
        return RtmqMessagePayloadFormat.isBase64(format) ?
                new String(Base64.decodeBase64(payload)) :
                payload;
    }

    public String getUndecodedPayload() {
        return payload;
    }

    public void setPayload(@NotNull String payload) {
        // Text containing a newline is Base64-encoded so the stored payload stays on one line:
        // "a\nb" is stored as "YQpi" with format 1, while "ab" stays raw with format 0.
        if (payload.contains("\n")) {
            setFormat(RtmqMessagePayloadFormat.BASE64);
            this.payload = Base64.encodeBase64String(payload.getBytes());
        } else {
            setFormat(RtmqMessagePayloadFormat.RAW);
            this.payload = payload;
        }
    }

    public RtmqMessagePayloadFormat getPayloadFormat() {
        return RtmqMessagePayloadFormat.isBase64(format)
                ? RtmqMessagePayloadFormat.BASE64
                : RtmqMessagePayloadFormat.RAW;
    }

    private void setFormat(RtmqMessagePayloadFormat format) {
        this.format = format.getFormat();
    }

    /**
     * Returns null when the stored level is outside 0 to 3, for example a message parsed from JSON
     * with level 7.
     */
    public RtmqMessageLevel getLevel() {
        return RtmqMessageLevel.getByLevel(this.level);
    }

    public void setLevel(RtmqMessageLevel level) {
        this.level = level.getLevel();
    }

}
