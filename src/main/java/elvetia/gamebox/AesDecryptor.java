/*
 * Decrypts a Base64 string with AES in ECB mode with PKCS5 padding. The key is built in code from
 * a fixed prefix plus repeated '0' characters. The input string is returned unchanged when any
 * step fails.
 */
package elvetia.gamebox;

import android.util.Base64;
import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptor {
    private static final String TAG = AesDecryptor.class.getSimpleName() + " --> ";

    public static String decryptAes(String encrypted) {
        String keyPrefix = "SECRETKEY";
        try {
            // NO_WRAP decoding expects the input on one line; malformed Base64 throws
            // IllegalArgumentException, which the outer catch handles like a cipher error.
            byte[] encryptedBytes = Base64.decode(encrypted, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            String padding = "0";
            StringBuilder sb = new StringBuilder();
            sb.append(keyPrefix);
            // The 9-character prefix plus 23 padding characters gives 32 UTF-8 bytes, a key length
            // AES accepts.
            for (int i = 0; i < 23; i++) {
                sb.append(padding);
            }
            String key = sb.toString();
            SecretKeySpec secretKeySpec = null;
            try {
                secretKeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
            } catch (Exception e) {
                e.printStackTrace();
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            return new String(cipher.doFinal(encryptedBytes), "UTF-8");
        } catch (Exception e2) {
            e2.printStackTrace();
            Log.e(TAG, TAG + e2);
            return encrypted;
        }
    }
}
