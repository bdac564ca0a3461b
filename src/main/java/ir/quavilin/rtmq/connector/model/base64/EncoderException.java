/*
 * Checked exception type that adds no members to Exception.
 */
package ir.quavilin.rtmq.connector.model.base64;

public class EncoderException extends Exception {
}
