/*
 * Tests the v1 Cipher facade. getInstance picks an algorithm, mode and padding; setIv and setAad
 * configure the instance and return it for chaining; and encrypt and decrypt take the key on each
 * call, over byte arrays, streams or files. Outputs are checked against a known-answer vector, the
 * JDK's ciphers, and each other across input forms. Test data is pseudo-random, seeded by its
 * length, so every run sees the same bytes.
 */
package io.soft.algorithm.api.v1;

import io.soft.algorithm.api.Padding;
import io.soft.algorithm.exception.AlgorithmCallingException;
import io.soft.algorithm.util.Hex;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class CipherTest {

    private static final byte[] KEY16 = Hex.decode("0123456789abcdeffedcba9876543210");
    /**
     * KEY24 is KEY16 followed by 8 more bytes; it serves as both an AES-192 key and a three-key
     * DESede key.
     */
    private static final byte[] KEY24 = Hex.decode("0123456789abcdeffedcba98765432100011223344556677");
    private static final byte[] IV16 = Hex.decode("000102030405060708090a0b0c0d0e0f");
    /**
     * IV8 is both the 8-byte IV for DESede and the associated data for GCM.
     */
    private static final byte[] IV8 = Hex.decode("0001020304050607");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static byte[] data(int length) {
        byte[] data = new byte[length];
        // Seeding with the length makes each length give the same bytes on every run.
        new Random(length).nextBytes(data);
        return data;
    }

    @Test
    public void sm4MatchesTheStandardsExample() {
        // GB/T 32907-2016, appendix A.1: key and plaintext 0123456789abcdeffedcba9876543210
        Cipher sm4 = Cipher.getInstance(Algorithm.SM4, Mode.ECB, Padding.NoPadding);
        // Known-answer test in which the key and the plaintext are the same 16 bytes.
        assertEquals("681edf34d206965e86b3e94f536e4246", Hex.encode(sm4.encrypt(KEY16, KEY16)));
        assertArrayEquals(KEY16, sm4.decrypt(KEY16, Hex.decode("681edf34d206965e86b3e94f536e4246")));
    }

    @Test
    public void aesAndDesedeMatchTheJdk() throws Exception {
        byte[] data = data(1000);
        javax.crypto.Cipher jdkAes = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
        // A 24-byte key makes the JDK run AES-192.
        jdkAes.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY24, "AES"));
        // For AES the library's PKCS7Padding must give the same bytes as the JDK's PKCS5Padding.
        assertArrayEquals(jdkAes.doFinal(data), Cipher.getInstance(Algorithm.AES, Mode.ECB, Padding.PKCS7Padding)
                .encrypt(KEY24, data));

        javax.crypto.Cipher jdkGcm = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        jdkGcm.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY16, "AES"),
                new javax.crypto.spec.GCMParameterSpec(128, IV16, 0, 12));
        // IV8 is the associated data on both sides.
        jdkGcm.updateAAD(IV8);
        byte[] iv12 = java.util.Arrays.copyOf(IV16, 12);
        assertArrayEquals(jdkGcm.doFinal(data), Cipher.getInstance(Algorithm.AES, Mode.GCM, Padding.NoPadding)
                .setIv(iv12).setAad(IV8).encrypt(KEY16, data));

        javax.crypto.Cipher jdkDes = javax.crypto.Cipher.getInstance("DESede/CBC/PKCS5Padding");
        jdkDes.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY24, "DESede"), new IvParameterSpec(IV8));
        // The library's PKCS5Padding over DESede CBC must equal the JDK's.
        assertArrayEquals(jdkDes.doFinal(data), Cipher.getInstance(Algorithm.DESede, Mode.CBC, Padding.PKCS5Padding)
                .setIv(IV8).encrypt(KEY24, data));

        // optional zero padding: an aligned message leaves the padding in place for the next one
        Cipher optional = Cipher.getInstance(Algorithm.DESede, Mode.ECB, Padding.OptionalZeroPadding);
        // 16 bytes are already aligned to the 8-byte DESede block, so no padding is added.
        assertEquals(16, optional.encrypt(KEY24, data(16)).length);
        // 13 bytes are zero-filled up to the next 8-byte boundary, 16.
        assertEquals(16, optional.encrypt(KEY24, data(13)).length);
    }

    @Test
    public void bytesStreamsAndFilesGiveTheSameResult() throws Exception {
        byte[] data = data(10000);
        // Each entry pairs a configured instance with its key. One instance serves all calls in
        // the loop, so no call may leave state that changes the next.
        Object[][] ciphers = {
                {Cipher.getInstance(Algorithm.AES, Mode.CBC, Padding.PKCS7Padding).setIv(IV16), KEY16},
                {Cipher.getInstance(Algorithm.SM4, Mode.CBC, Padding.PKCS7Padding).setIv(IV16), KEY16},
                {Cipher.getInstance(Algorithm.SM4, Mode.GCM, Padding.NoPadding).setIv(IV16).setAad(IV8), KEY16},
                {Cipher.getInstance(Algorithm.DESede, Mode.CFB, Padding.NoPadding).setIv(IV8), KEY24},
        };
        for (Object[] entry : ciphers) {
            Cipher cipher = (Cipher) entry[0];
            byte[] key = (byte[]) entry[1];
            byte[] cipherText = cipher.encrypt(key, data);
            assertArrayEquals(data, cipher.decrypt(key, cipherText));

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            cipher.encrypt(key, new ByteArrayInputStream(data), out);
            // Stream output must be the same ciphertext that byte-array decrypt accepts.
            assertArrayEquals(data, cipher.decrypt(key, out.toByteArray()));
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            // Decrypts the byte-array ciphertext through the stream overload.
            cipher.decrypt(key, new ByteArrayInputStream(cipherText), plain);
            assertArrayEquals(data, plain.toByteArray());

            File plainFile = folder.newFile();
            // The .enc and .dec files do not exist beforehand; the file overloads create them in
            // the same folder.
            File cipherFile = new File(folder.getRoot(), plainFile.getName() + ".enc");
            File backFile = new File(folder.getRoot(), plainFile.getName() + ".dec");
            Files.write(plainFile.toPath(), data);
            cipher.encrypt(key, plainFile, cipherFile);
            cipher.decrypt(key, cipherFile, backFile);
            assertArrayEquals(data, Files.readAllBytes(backFile.toPath()));
        }
    }

    @Test
    public void getInstanceRefusals() {
        // ECC and SM3 give no cipher. SM2 needs Mode.NONE with NoPadding, AES and SM4 need a real
        // mode, DESede has no GCM, and a null padding is refused.
        Object[][] refused = {
                {Algorithm.ECC, Mode.NONE, Padding.NoPadding},
                {Algorithm.SM2, Mode.NONE, Padding.ZeroPadding},
                {Algorithm.SM2, Mode.ECB, Padding.NoPadding},
                {Algorithm.DESede, Mode.GCM, Padding.NoPadding},
                {Algorithm.AES, Mode.NONE, Padding.NoPadding},
                {Algorithm.SM4, Mode.NONE, Padding.NoPadding},
                {Algorithm.SM4, Mode.ECB, null},
                {Algorithm.SM3, Mode.ECB, Padding.NoPadding},
        };
        for (Object[] args : refused) {
            try {
                Cipher.getInstance((Algorithm) args[0], (Mode) args[1], (Padding) args[2]);
                fail(java.util.Arrays.toString(args));
            } catch (AlgorithmCallingException expected) {
            }
        }
        // GCM takes no padding, CBC needs its IV, 3DES takes no aad
        try {
            // GCM with a padding other than NoPadding may be refused at encrypt rather than at
            // getInstance, so both steps share one try.
            Cipher.getInstance(Algorithm.AES, Mode.GCM, Padding.PKCS7Padding).setIv(IV16).encrypt(KEY16, IV16);
            fail();
        } catch (AlgorithmCallingException expected) {
        }
        try {
            // CBC with no setIv call must fail when it encrypts.
            Cipher.getInstance(Algorithm.SM4, Mode.CBC, Padding.PKCS7Padding).encrypt(KEY16, IV16);
            fail();
        } catch (AlgorithmCallingException expected) {
        }
        try {
            // For DESede, setAad itself throws, before any encryption.
            Cipher.getInstance(Algorithm.DESede, Mode.CBC, Padding.PKCS7Padding).setAad(IV8);
            fail();
        } catch (AlgorithmCallingException expected) {
        }
    }
}
