/*
 * Drives AlgorithmAPI with one SM2 key pair per test instance: the raw keys feed the sign and
 * verify calls, and their hex forms feed the digital-envelope calls. The envelope tests encrypt
 * with unionEncDataWithByEnv, check that the key cipher opens under the SM2 private key, and
 * decrypt with unionDecDataWithByEnv using the same padding, algorithm ID and IV. Out-of-range
 * argument values are expected to give null or false, while hash ID 01 and a wrong private key
 * throw AlgorithmCallingException.
 */
package io.soft.algorithm.custom.gxnongxin;

import io.soft.algorithm.api.SM2;
import io.soft.algorithm.exception.AlgorithmCallingException;
import io.soft.algorithm.util.Hex;
import org.junit.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class AlgorithmAPITest {

    private static final byte[] DATA = "pay 100 to account 42".getBytes(StandardCharsets.UTF_8);
    /**
     * A 16-byte key written as 32 hex characters; when passed in, the envelope's key cipher must
     * decrypt back to exactly these bytes.
     */
    private static final String KEY = "00112233445566778899aabbccddeeff";

    private final AlgorithmAPI api = new AlgorithmAPI();
    /**
     * JUnit creates a new instance for each test, so each test gets its own key pair, and pk and
     * vk are taken from that same pair.
     */
    private final SM2 sm2 = SM2.newInstance();
    private final String pk = Hex.encode(sm2.getPublicKey());
    private final String vk = Hex.encode(sm2.getPrivateKey());

    @Test
    public void signThenVerify() {
        // Every mix of null, empty or "03" hash ID with a null or given user ID must sign and
        // verify, and a changed message must fail.
        for (String hashID : new String[]{null, "", "03"}) {
            for (String userID : new String[]{null, "alice"}) {
                String sign = api.unionSign(1, sm2.getPrivateKey(), hashID, userID, DATA);
                assertTrue(api.unionVerifySign(1, sm2.getPublicKey(), hashID, userID, DATA, sign));
                assertFalse(api.unionVerifySign(1, sm2.getPublicKey(), hashID, userID, "other".getBytes(), sign));
            }
        }
        // the user ID takes part in the signature
        String sign = api.unionSign(1, sm2.getPrivateKey(), "03", "alice", DATA);
        assertFalse(api.unionVerifySign(1, sm2.getPublicKey(), "03", "bob", DATA, sign));
    }

    @Test
    public void signRefusals() {
        // Only a first argument of 1 is handled: with 2, sign returns null and verify returns
        // false, and neither throws.
        assertNull(api.unionSign(2, sm2.getPrivateKey(), "03", null, DATA));
        assertFalse(api.unionVerifySign(2, sm2.getPublicKey(), "03", null, DATA, "00"));
        try {
            // Hash ID 01 is refused differently from the case above: it throws instead of
            // returning null.
            api.unionSign(1, sm2.getPrivateKey(), "01", null, DATA);
            fail();
        } catch (AlgorithmCallingException expected) {
        }
    }

    @Test
    public void envelopeRoundTripWithoutSeparator() {
        for (int algorithmID = 0; algorithmID <= 1; algorithmID++) {
            // Each algorithm ID is round-tripped twice, and the two decrypt calls differ only in
            // the export flag: 0 returns the text and 1 returns its hex.
            EnvelopeContainer env = api.unionEncDataWithByEnv(1, pk, 2, "S", KEY, DATA, 0, null, 1, algorithmID, null);
            // the key goes in the envelope under the SM2 public key
            assertEquals(KEY, Hex.encode(sm2.decrypt(Hex.decode(env.getKeyCipher()))));
            // An empty separator and an empty IV are treated here as null ones.
            assertEquals(new String(DATA, StandardCharsets.UTF_8),
                    api.unionDecDataWithByEnv(1, vk, env.getKeyCipher(), env.getDataCipher(), "", 1, 0, algorithmID, ""));
            assertEquals(Hex.encode(DATA),
                    api.unionDecDataWithByEnv(1, vk, env.getKeyCipher(), env.getDataCipher(), null, 1, 1, algorithmID, null));
        }
        // keyMode 0 draws the key; without padding the data is block aligned; CBC with a given IV
        byte[] aligned = "sixteen bytes!!!thirty-two bytes".getBytes(StandardCharsets.US_ASCII);
        String iv = "0f0e0d0c0b0a09080706050403020100";
        // 32 aligned bytes with padding off give 32 cipher bytes, which the data cipher carries as
        // 64 hex characters.
        EnvelopeContainer env = api.unionEncDataWithByEnv(1, pk, 0, "S", null, aligned, 0, "", 0, 1, iv);
        assertEquals(64, env.getDataCipher().length());
        // The key read back from the envelope differs from KEY, which shows that keyMode 0 draws a
        // new key that only the envelope carries.
        assertNotEquals(KEY, Hex.encode(sm2.decrypt(Hex.decode(env.getKeyCipher()))));
        // CBC decryption needs the same IV that encryption used.
        assertEquals(new String(aligned, StandardCharsets.US_ASCII),
                api.unionDecDataWithByEnv(1, vk, env.getKeyCipher(), env.getDataCipher(), null, 0, 0, 1, iv));
        // dataType 1: the hex is decoded before encryption, as with a separator
        env = api.unionEncDataWithByEnv(1, pk, 2, "S", KEY, Hex.encode(DATA).getBytes(StandardCharsets.US_ASCII), 1,
                null, 1, 0, null);
        // Decrypting with export flag 0 returns the decoded bytes as text, so the hex input ends
        // up back at the original DATA.
        assertEquals(new String(DATA, StandardCharsets.UTF_8),
                api.unionDecDataWithByEnv(1, vk, env.getKeyCipher(), env.getDataCipher(), null, 1, 0, 0, null));
    }

    @Test
    public void envelopeRoundTripWithSeparator() {
        // dataType 0: the parts are text
        byte[] text = "alice,100|bob,250|carol,7".getBytes(StandardCharsets.UTF_8);
        // With "|" as separator each part is encrypted on its own and the cipher parts are joined
        // with the same separator, so three parts give three pieces.
        EnvelopeContainer env = api.unionEncDataWithByEnv(1, pk, 2, "S", KEY, text, 0, "|", 1, 1, null);
        assertEquals(3, env.getDataCipher().split("\\|").length);
        assertEquals("alice,100|bob,250|carol,7",
                api.unionDecDataWithByEnv(1, vk, env.getKeyCipher(), env.getDataCipher(), "|", 1, 0, 1, null));
        // dataType 1: the parts are hex, and come back as hex with exportFlag 1
        byte[] hex = "00112233445566778899aabbccddeeff*0102030405060708090a0b0c0d0e0f10".getBytes(StandardCharsets.US_ASCII);
        // Each hex part decodes to 16 bytes, so the parts stay block aligned with padding off;
        // keyMode 0 ignores the empty key.
        env = api.unionEncDataWithByEnv(1, pk, 0, "S", "", hex, 1, "*", 0, 0, null);
        assertEquals(new String(hex, StandardCharsets.US_ASCII),
                api.unionDecDataWithByEnv(1, vk, env.getKeyCipher(), env.getDataCipher(), "*", 0, 1, 0, null));
    }

    @Test
    public void envelopeRefusals() {
        // Each call changes one argument of a working call (algorithm flag 2, keyType A, empty key
        // under keyMode 2, keyMode 1, padding 2, dataType 2 with a separator), and each returns
        // null.
        assertNull(api.unionEncDataWithByEnv(2, pk, 2, "S", KEY, DATA, 0, null, 1, 0, null));
        assertNull(api.unionEncDataWithByEnv(1, pk, 2, "A", KEY, DATA, 0, null, 1, 0, null));
        assertNull(api.unionEncDataWithByEnv(1, pk, 2, "S", "", DATA, 0, null, 1, 0, null));
        assertNull(api.unionEncDataWithByEnv(1, pk, 1, "S", KEY, DATA, 0, null, 1, 0, null));
        assertNull(api.unionEncDataWithByEnv(1, pk, 2, "S", KEY, DATA, 0, null, 2, 0, null));
        assertNull(api.unionEncDataWithByEnv(1, pk, 2, "S", KEY, DATA, 2, "|", 1, 0, null));
        EnvelopeContainer env = api.unionEncDataWithByEnv(1, pk, 2, "S", KEY, DATA, 0, null, 1, 0, null);
        // On decryption, export flag 2 and algorithm ID 3 are out of range and give null.
        assertNull(api.unionDecDataWithByEnv(1, vk, env.getKeyCipher(), env.getDataCipher(), null, 1, 2, 0, null));
        assertNull(api.unionDecDataWithByEnv(1, vk, env.getKeyCipher(), env.getDataCipher(), null, 1, 0, 3, null));
        // the envelope opens only with the matching private key
        try {
            // A wrong private key cannot open the envelope, and the call throws instead of
            // returning null.
            api.unionDecDataWithByEnv(1, Hex.encode(SM2.newInstance().getPrivateKey()), env.getKeyCipher(),
                    env.getDataCipher(), null, 1, 0, 0, null);
            fail();
        } catch (AlgorithmCallingException expected) {
        }
    }
}
