package elvetia.gamebox;

import android.util.Base64;
import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptor {
    private static final String TAG = (AesDecryptor.class.getSimpleName() + " --> ");

    public static String decryptAes(String str) {
        String str2 = "SECRETKEY";
        try {
            byte[] decode = Base64.decode(str, 2);
            Cipher instance = Cipher.getInstance("AES/ECB/PKCS5Padding");
            String str3 = "0";
            StringBuilder sb = new StringBuilder();
            sb.append(str2);
            for (int i = 0; i < 23; i++) {
                sb.append(str3);
            }
            String sb2 = sb.toString();
            SecretKeySpec secretKeySpec = null;
            try {
                secretKeySpec = new SecretKeySpec(sb2.getBytes("UTF-8"), "AES");
            } catch (Exception e) {
                e.printStackTrace();
            }
            instance.init(2, secretKeySpec);
            return new String(instance.doFinal(decode), "UTF-8");
        } catch (Exception e2) {
            e2.printStackTrace();
            String str4 = TAG;
            Log.e(str4, str4 + e2);
            return str;
        }
    }
}
