package solrafen.frameworks.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Encodings of strings for HTTP headers and form fields, both based on UTF-8.
 */
public final class UEncoding {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * URL-encode a string (application/x-www-form-urlencoded, UTF-8).
     * @param pValue Value or null.
     * @return Encoded value, null for null.
     */
    public static String urlEncode(String pValue) {
        if (pValue == null) {
            return null;
        }
        return URLEncoder.encode(pValue, StandardCharsets.UTF_8);
    }

    /**
     * Encode every byte of the UTF-8 form of a string as %XX with two uppercase hex digits, so
     * "a/b" becomes "%61%2F%62".
     * @param pValue Value or null.
     * @return Encoded value, null for null.
     * @throws UnsupportedEncodingException If UTF-8 is not supported.
     */
    public static String uHexEncode(String pValue) throws UnsupportedEncodingException {
        if (pValue == null) {
            return null;
        }
        byte[] bytes = pValue.getBytes("UTF-8");
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (byte b : bytes) {
            sb.append('%');
            sb.append(HEX_DIGITS[(b >> 4) & 0x0F]);
            sb.append(HEX_DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }
}
