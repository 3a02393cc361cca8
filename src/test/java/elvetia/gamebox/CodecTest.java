/*
 * Round-trip tests of codec helpers. TransparentMsgCodec encodes a parameter map with and without
 * encryption and must decode it back, and DeviceEnvUtils.parseQuery must split and URL-decode a
 * query in order. MessageEncryptor's RSA output is checked by decrypting it block by block with
 * the matching private key.
 */
package elvetia.gamebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.util.Pair;

import com.baidu.operationsdk.commonlib.OperationAction;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodecTest {

    @Test
    public void decodeGivesBackWhatWasEncodedEncryptedOrNot() {
        Map<String, String> params = new HashMap<>();
        params.put("level", "3");
        params.put("name", "a b&c");
        for (boolean encrypt : new boolean[]{true, false}) {
            String message = TransparentMsgCodec.encodeMessage("com.test.racer", OperationAction.CUSTOM_DATA,
                    params, encrypt);
            // With encryption the raw value must not appear in the message; without it, it must.
            assertEquals(encrypt, !message.contains("a b&c"));
            Map<String, String> decoded = TransparentMsgCodec.decodeMessage(message);
            // The decoded map also holds the action's name under "action"; removing it leaves only
            // the original parameters to compare.
            assertEquals("CUSTOM_DATA", decoded.remove("action"));
            assertEquals(params, decoded);
        }
        // Text that is not a message decodes to an empty map rather than throwing.
        assertTrue(TransparentMsgCodec.decodeMessage("not a message").isEmpty());
        assertNotEquals(TransparentMsgCodec.getSessionKey("a"), TransparentMsgCodec.getSessionKey("b"));
    }

    @Test
    public void parseQueryGivesDecodedPairsInOrder() throws Exception {
        List<Pair<String, String>> pairs = DeviceEnvUtils.parseQuery(
                new URI("http://h/p?b=2&a=x%26y&c=&d+e=f+g"), "UTF-8");
        // Checks that order is kept as given, that %26 becomes &, that an empty value stays empty,
        // and that + becomes a space in both key and value.
        assertEquals(Arrays.asList(new Pair<>("b", "2"), new Pair<>("a", "x&y"), new Pair<>("c", ""),
                new Pair<>("d e", "f g")), pairs);
    }

    @Test
    public void encryptedTextLongerThanOneBlockDecryptsWithThePrivateKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key gives 128-byte cipher blocks.
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey) keys.getPublic();
        char[] chars = new char[300];
        Arrays.fill(chars, 'x');
        String text = "{\"pkg\":\"com.test\"," + new String(chars) + "}";
        byte[] encrypted = Base64.decode(MessageEncryptor.encrypt(text, publicKey.getPublicExponent().intValue(),
                publicKey.getModulus().toString(16)), Base64.NO_WRAP);
        // The text is 319 ASCII bytes. PKCS#1 padding carries at most 117 bytes per 128-byte
        // block, so the text takes three blocks, 384 bytes in all.
        assertEquals(3 * 128, encrypted.length);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // Each block is decrypted on its own and the plain parts are joined in order.
        for (int offset = 0; offset < encrypted.length; offset += 128) {
            plain.write(cipher.doFinal(encrypted, offset, 128));
        }
        assertEquals(text, plain.toString("UTF-8"));
    }
}
