package elvetia.gamebox;

import android.util.Base64;

import com.baidu.operationsdk.commonlib.OperationAction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Messages passed through to the game on the cloud device. A message is JSON text:
 * {"pkg": package, "encrypt": bool, "data": body}, where body is the JSON text of the parameters
 * with their "action", AES-encrypted with the key AesDecryptor decrypts with when encrypt is set.
 */
public class TransparentMsgCodec {
    // AesDecryptor's key: "SECRETKEY" followed by 23 zeros.
    private static final String AES_KEY = "SECRETKEY00000000000000000000000";

    public static String encodeMessage(String pkgName, OperationAction action, Map<String, String> params,
                                       boolean encrypt) {
        try {
            JSONObject body = params == null ? new JSONObject() : new JSONObject(params);
            body.put("action", action.name());
            String data = body.toString();
            if (encrypt) {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes("UTF-8"), "AES"));
                data = Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
            }
            JSONObject message = new JSONObject();
            message.put("pkg", pkgName);
            message.put("encrypt", encrypt);
            message.put("data", data);
            return message.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The key of the game's message session on the device. */
    public static String getSessionKey(String pkgName) {
        return Md5HexUtils.md5Hex(String.valueOf(pkgName), false);
    }

    /** The parameters with their "action"; empty when the text is no message of this form. */
    public static Map<String, String> decodeMessage(String text) {
        Map<String, String> result = new HashMap<>();
        try {
            JSONObject message = new JSONObject(text);
            String data = message.getString("data");
            if (message.optBoolean("encrypt")) {
                data = AesDecryptor.decryptAes(data);
            }
            JSONObject body = new JSONObject(data);
            Iterator<String> keys = body.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                result.put(key, body.getString(key));
            }
        } catch (Exception e) {
            // not a message of this form
        }
        return result;
    }
}
