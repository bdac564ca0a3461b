/*
 * Contract for decoding a byte array into another byte array.
 */
package ir.quavilin.rtmq.connector.model.base64;

public interface BinaryDecoder extends Decoder {

	   byte[] decode(byte[] source) throws DecoderException;

}
