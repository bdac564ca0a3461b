/*
 * Contract for encoding a byte array into another byte array.
 */
package ir.quavilin.rtmq.connector.model.base64;

public interface BinaryEncoder extends Encoder {

	   byte[] encode(byte[] source) throws EncoderException;

}
