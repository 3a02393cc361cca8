/*
 * Decodes bytes as UTF-8, passing null through and turning an unsupported-charset error into
 * IllegalStateException.
 */
package elvetia.gamebox;

import java.io.UnsupportedEncodingException;

public class Utf8Decoder {

    public static String decodeUtf8(byte[] byteArray) {
        String charsName = "UTF-8";
        if (byteArray == null) {
            return null;
        }
        try {
            return new String(byteArray, charsName);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(charsName + ": " + e);
        }
    }
}
