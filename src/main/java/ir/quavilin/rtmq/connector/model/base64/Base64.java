package ir.quavilin.rtmq.connector.model.base64;

/**
 * Base64 for message payloads; the work is done by the JDK's java.util.Base64.
 */
public class Base64 {

    /**
     * Decodes Base64 text; characters outside the Base64 alphabet, such as line breaks, are
     * skipped.
     */
    public static byte[] decodeBase64(String base64String) {
        return java.util.Base64.getMimeDecoder().decode(base64String);
    }

    /**
     * Encodes to Base64 text on a single line.
     */
    public static String encodeBase64String(byte[] binaryData) {
        // The basic encoder writes no line breaks, so "a\nb" becomes "YQpi".
        return java.util.Base64.getEncoder().encodeToString(binaryData);
    }
}
