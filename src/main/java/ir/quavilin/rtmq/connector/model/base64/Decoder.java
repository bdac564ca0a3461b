/*
 * Generic decoding contract that takes and returns arbitrary objects.
 */
package ir.quavilin.rtmq.connector.model.base64;

public interface Decoder {

	   Object decode(Object source) throws DecoderException;

}
