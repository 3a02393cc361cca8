package elvetia.gamebox;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5HexUtils {
    private static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static String toHexString(byte[] iv) {
        StringBuilder md5StrBuff = new StringBuilder(iv.length * 2);
        for (int i = 0; i < iv.length; i++) {
            md5StrBuff.append(HEX_DIGITS[(iv[i] & 240) >>> 4]);
            md5StrBuff.append(HEX_DIGITS[iv[i] & 15]);
        }
        return md5StrBuff.toString();
    }
   
    public static String md5Hex(String data, boolean up) {
        String mLogTag = "DigestEncodingUtils";
        byte[] input = null;
        try {
            input = data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.w(mLogTag, "should never happen!", e);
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
            Log.w(mLogTag, "Should never happen!", e);
        }
        return str;
    }
}
