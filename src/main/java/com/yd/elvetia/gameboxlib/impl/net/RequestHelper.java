/*
 * Wraps a JSON request string in the encrypted envelope that the older endpoints receive. The body
 * is encrypted with triple DES in CBC mode, keyed with the UTF-8 bytes of
 * ServerUrl.HTTP_API_APPSECRET. The current time in milliseconds serves as the IV and is also sent
 * in clear.
 */
package com.yd.elvetia.gameboxlib.impl.net;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONObject;

public class RequestHelper {

    /**
     * The output is a JSON object whose "createTime" holds the timestamp used as the IV and whose
     * "msg" holds the Base64 ciphertext. Any failure is rethrown unchecked, so callers need no
     * throws clause but must catch Exception to survive a bad key.
     */
    public static String encryptPostBody(String request) {
        try {
            long timestamp = System.currentTimeMillis();
            String key = ServerUrl.HTTP_API_APPSECRET;
            ByteBuffer byteBuffer = ByteBuffer.allocate(8);
            byteBuffer.order(ByteOrder.BIG_ENDIAN);
            byteBuffer.putLong(timestamp);
            // A long is exactly 8 bytes, the DESede block size that CBC needs for its IV, and the
            // big-endian order fixes the byte layout of the timestamp.
            byte[] iv = byteBuffer.array();
            byte[] keyBytes = key.getBytes("utf-8");
            byte[] input = request.getBytes("utf-8");
            byte[] encrypted;
            try {
                Cipher cipher =
                        Cipher.getInstance("DESede/CBC/PKCS5Padding");
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
                // DESedeKeySpec needs at least 24 key bytes and uses the first 24, so a shorter
                // secret fails here and surfaces as a SecurityException.
                cipher.init(Cipher.ENCRYPT_MODE, keyFactory.generateSecret(new DESedeKeySpec
                        (keyBytes)), new IvParameterSpec(iv));
                encrypted = cipher.doFinal(input);
            } catch (Exception e) {
                throw new SecurityException(e);
            }
            // Base64.DEFAULT inserts line breaks into long output, and they stay inside the "msg"
            // string.
            String base64 = Base64.encodeToString(encrypted, Base64.DEFAULT);
            JSONObject object = new JSONObject();
            object.put("createTime", timestamp);
            object.put("msg", base64);
            return object.toString();
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
