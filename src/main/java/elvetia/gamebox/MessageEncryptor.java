package elvetia.gamebox;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * RSA (PKCS#1 padding) with a public key given as exponent and hex modulus. Text longer than one
 * block is cut into blocks; the output is the Base64 of the encrypted blocks one after another.
 */
public class MessageEncryptor {
    private static final int PADDING_LENGTH = 11;

    public static String encrypt(String text, int publicExponent, String modulusHex) {
        try {
            BigInteger modulus = new BigInteger(modulusHex, 16);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(modulus, BigInteger.valueOf(publicExponent)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            int blockSize = (modulus.bitLength() + 7) / 8 - PADDING_LENGTH;
            byte[] input = text.getBytes("UTF-8");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            for (int offset = 0; offset < input.length; offset += blockSize) {
                output.write(cipher.doFinal(input, offset, Math.min(blockSize, input.length - offset)));
            }
            return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
