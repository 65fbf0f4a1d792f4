/*
 * Drives SymmetricKey through SM4, AES and triple-DES round trips in every block mode and padding,
 * plus GCM sealing, key-size rules and error cases. roundTrips takes the cipher's block size, so
 * the IV and the aligned data fit each cipher. gcmRoundTrips is run only on ciphers with 16-byte
 * blocks, and GCM on DES is checked to be refused. Every refusal is expected as
 * AlgorithmCallingException.
 */
package io.soft.algorithm.api;

import io.soft.algorithm.exception.AlgorithmCallingException;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

public class SymmetricKeyTest {

    /**
     * DATA is 45 bytes, not a multiple of 8 or 16, so NoPadding in a block mode must refuse it.
     */
    private static final byte[] DATA = "Symmetric keys: ECB, CBC, OFB, CFB, CTR, GCM.".getBytes(StandardCharsets.UTF_8);

    private static void roundTrips(SymmetricKey key, int block) {
        byte[] iv = new byte[block];
        // A one-block IV of repeated 7s; the IV is not zero, so CBC output can be told apart from
        // ECB.
        Arrays.fill(iv, (byte) 7);
        // Four blocks: DATA is zero-filled up to 64 bytes for a 16-byte block, and cut to 32 bytes
        // for an 8-byte block.
        byte[] aligned = Arrays.copyOf(DATA, 4 * block);
        // A nonzero last byte stops zero-padding schemes from stripping real trailing zeros on
        // decrypt, which would make the round trip fail.
        aligned[aligned.length - 1] = 1;
        String name = key.getAlg() + "/" + key.getValue().length;
        for (Padding padding : Padding.values()) {
            // Only NoPadding gets the aligned buffer; every other padding must cope with the 45
            // unaligned bytes.
            byte[] data = padding == Padding.NoPadding ? aligned : DATA;
            String what = name + "/" + padding;
            assertArrayEquals(what, data, key.decryptECB(key.encryptECB(data, padding), padding));
            assertArrayEquals(what, data, key.decryptCBC(key.encryptCBC(data, iv, padding), iv, padding));
            assertArrayEquals(what, data, key.decryptOFB(key.encryptOFB(data, iv, padding), iv, padding));
            assertArrayEquals(what, data, key.decryptCFB(key.encryptCFB(data, iv, padding), iv, padding));
            assertArrayEquals(what, data, key.decryptCTR(key.encryptCTR(data, iv, padding), iv, padding));
            // The CTR overload without an IV must round-trip on its own.
            assertArrayEquals(what, data, key.decryptCTR(key.encryptCTR(data, padding), padding));
            // With the same data and padding, CBC under a nonzero IV must not equal ECB, which
            // shows the IV is used.
            assertFalse(what, Arrays.equals(key.encryptCBC(data, iv, padding), key.encryptECB(data, padding)));
        }
        // OptionalZeroPadding pads only data that is not block aligned
        assertEquals(aligned.length, key.encryptECB(aligned, Padding.OptionalZeroPadding).length);
        // ZeroPadding always adds bytes, so 64 aligned bytes become 64 + 16 = 80 for AES and SM4.
        assertEquals(aligned.length + block, key.encryptECB(aligned, Padding.ZeroPadding).length);
        // the stream modes take any length without padding
        assertArrayEquals(DATA, key.decryptOFB(key.encryptOFB(DATA, iv, Padding.NoPadding), iv, Padding.NoPadding));
        // CTR without IV counts from zero
        assertArrayEquals(key.encryptCTR(aligned, new byte[block], Padding.NoPadding),
                key.encryptCTR(aligned, Padding.NoPadding));
    }

    private static void gcmRoundTrips(SymmetricKey key) {
        // A 12-byte nonce, the length that both GCM calls below use.
        byte[] iv = new byte[12];
        byte[] aad = "header".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = key.encryptGCM(DATA, iv, aad);
        // GCM returns the ciphertext at the plaintext's length with a 16-byte tag appended: 45 +
        // 16 = 61.
        assertEquals(DATA.length + 16, sealed.length);
        assertArrayEquals(DATA, key.decryptGCM(sealed, iv, aad));
        assertArrayEquals(DATA, key.decryptGCM(key.encryptGCM(DATA, iv), iv));
        // Changing one ciphertext bit must fail the tag check instead of returning changed
        // plaintext.
        sealed[3] ^= 1;
        try {
            key.decryptGCM(sealed, iv, aad);
            fail("altered GCM ciphertext");
        } catch (AlgorithmCallingException expected) {
        }
        try {
            // The same key, nonce and ciphertext under different associated data must be refused.
            key.decryptGCM(key.encryptGCM(DATA, iv, aad), iv, "other".getBytes(StandardCharsets.UTF_8));
            fail("other aad");
        } catch (AlgorithmCallingException expected) {
        }
    }

    @Test
    public void sm4() {
        SymmetricKey key = SymmetricKey.newInstance(SymmetricAlg.SM4, 128);
        roundTrips(key, 16);
        gcmRoundTrips(key);
    }

    @Test
    public void aesOfEachSize() {
        for (int bits : new int[]{128, 192, 256}) {
            roundTrips(SymmetricKey.newInstance(SymmetricAlg.AES, bits), 16);
        }
        gcmRoundTrips(SymmetricKey.newInstance(SymmetricAlg.AES, 256));
    }

    @Test
    public void tripleDesOfEachSize() {
        for (int bits : new int[]{128, 192}) {
            roundTrips(SymmetricKey.newInstance(SymmetricAlg.DES, bits), 8);
        }
        // a single DES key K is used as K||K||K
        SymmetricKey single = SymmetricKey.newInstance(SymmetricAlg.DES, 64);
        roundTrips(single, 8);
        byte[] k = single.getValue();
        // Builds K||K||K into 24 bytes, one 8-byte copy per pass.
        byte[] kkk = new byte[24];
        for (int i = 0; i < 3; i++) {
            System.arraycopy(k, 0, kkk, 8 * i, 8);
        }
        // Encrypting under the explicit 24-byte key must equal encrypting under the single 8-byte
        // key.
        assertArrayEquals(SymmetricKey.newInstance(SymmetricAlg.DES, kkk).encryptECB(DATA, Padding.PKCS5Padding),
                single.encryptECB(DATA, Padding.PKCS5Padding));
        try {
            // DES has an 8-byte block, and GCM is refused for it.
            single.encryptGCM(DATA, new byte[12]);
            fail();
        } catch (AlgorithmCallingException expected) {
        }
    }

    @Test
    public void keyValueAndLengthRules() {
        byte[] value = new byte[16];
        Arrays.fill(value, (byte) 0x11);
        assertArrayEquals(value, SymmetricKey.newInstance(SymmetricAlg.SM4, value).getValue());
        // SM4 accepts only 128 bits, AES refuses 64 and 130, and DES refuses 256.
        for (Object[] wrong : new Object[][]{{SymmetricAlg.SM4, 256}, {SymmetricAlg.AES, 64}, {SymmetricAlg.DES, 256},
                {SymmetricAlg.AES, 130}}) {
            try {
                SymmetricKey.newInstance((SymmetricAlg) wrong[0], (Integer) wrong[1]);
                fail(Arrays.toString(wrong));
            } catch (AlgorithmCallingException expected) {
            }
        }
        try {
            // A 24-byte value is refused for SM4, just as the 256-bit size is.
            SymmetricKey.newInstance(SymmetricAlg.SM4, new byte[24]);
            fail();
        } catch (AlgorithmCallingException expected) {
        }
        // an AES key of a wrong size, an IV of a wrong size, unaligned data without padding
        try {
            // Construction and first use share one try, so the 20-byte AES value may be refused at
            // either step.
            SymmetricKey.newInstance(SymmetricAlg.AES, new byte[20]).encryptECB(DATA, Padding.PKCS7Padding);
            fail();
        } catch (AlgorithmCallingException expected) {
        }
        SymmetricKey key = SymmetricKey.newInstance(SymmetricAlg.SM4, 128);
        try {
            // An 8-byte IV for a cipher with 16-byte blocks.
            key.encryptCBC(DATA, new byte[8], Padding.PKCS7Padding);
            fail();
        } catch (AlgorithmCallingException expected) {
        }
        try {
            // The 45 unaligned bytes with no padding.
            key.encryptECB(DATA, Padding.NoPadding);
            fail();
        } catch (AlgorithmCallingException expected) {
        }
    }
}
