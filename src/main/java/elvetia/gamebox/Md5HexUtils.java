/*
 * Hashes a string's UTF-8 bytes with MD5 and writes the digest as hex, lowercase by default or
 * uppercase on request; toHexString works on any byte array.
 */
package elvetia.gamebox;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5HexUtils {
    private static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static String toHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // The mask removes sign extension: byte -91 (0xA5) gives 160 >>> 4 = 10, so 'a', and
            // -91 & 15 = 5, so '5', which makes "a5".
            hex.append(HEX_DIGITS[(bytes[i] & 240) >>> 4]);
            hex.append(HEX_DIGITS[bytes[i] & 15]);
        }
        return hex.toString();
    }
   
    public static String md5Hex(String data, boolean up) {
        String logTag = "DigestEncodingUtils";
        byte[] input = null;
        try {
            input = data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.w(logTag, "should never happen!", e);
            return null;
        }
        String str = null;
        try {
            MessageDigest msgDigest = MessageDigest.getInstance("MD5");
            msgDigest.update(input);
            if (up) {
                str = Md5HexUtils.toHexString(msgDigest.digest()).toUpperCase();
            } else {
                str = Md5HexUtils.toHexString(msgDigest.digest());
            }
        } catch (NoSuchAlgorithmException e) {
            Log.w(logTag, "Should never happen!", e);
        }
        // Null when UTF-8 or MD5 is unavailable; otherwise 32 hex characters.
        return str;
    }
}
