/*
 * Generic encoding contract that takes and returns arbitrary objects.
 */
package ir.quavilin.rtmq.connector.model.base64;

public interface Encoder {

   Object encode(Object source) throws EncoderException;

}
