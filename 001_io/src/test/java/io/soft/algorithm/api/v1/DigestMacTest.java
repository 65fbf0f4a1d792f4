/*
 * Checks MessageDigest and MAC from the v1 API against published vectors, the JDK and
 * BouncyCastle, over byte arrays, streams and files. The tests expect MAC.getInstance to give HMAC
 * for a digest algorithm and CMAC for a block cipher, with the key passed on each call. A 16 MiB
 * case under a time limit covers long streams, and the last test fixes ByteHelper's byte order.
 * Unsupported algorithms are expected to raise AlgorithmCallingException.
 */
package io.soft.algorithm.api.v1;

import io.soft.algorithm.exception.AlgorithmCallingException;
import io.soft.algorithm.util.ByteHelper;
import io.soft.algorithm.util.Hex;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class DigestMacTest {

    /**
     * ASCII "abc", the input that every listed digest vector is for.
     */
    private static final byte[] ABC = "abc".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] KEY = Hex.decode("0123456789abcdeffedcba9876543210");
    /**
     * DATA is 50 bytes, a multiple of neither 8 nor 16, so CMAC takes its partial-last-block path
     * for every cipher.
     */
    private static final byte[] DATA = "message authentication over several blocks of data".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void digestsOfAbcMatchThePublishedVectors() throws Exception {
        // The first column must match Algorithm constant names exactly, because Algorithm.valueOf
        // converts it.
        String[][] vectors = {
                {"SM3", "66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0"},
                {"MD5", "900150983cd24fb0d6963f7d28e17f72"},
                {"SHA1", "a9993e364706816aba3e25717850c26c9cd0d89d"},
                {"SHA224", "23097d223405d8228642a477bda255b32aadbce4bda0b3f7e36c9da7"},
                {"SHA256", "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"},
                {"SHA384", "cb00753f45a35e8bb5a03d699ac65007272c32ab0eded1631a8b605a43ff5bed"
                        + "8086072ba1e7cc2358baeca134c825a7"},
                {"SHA512", "ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a"
                        + "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f"},
        };
        File file = folder.newFile();
        Files.write(file.toPath(), ABC);
        for (String[] vector : vectors) {
            MessageDigest digest = MessageDigest.getInstance(Algorithm.valueOf(vector[0]));
            // The same digest instance is reused for the byte, stream and file inputs of each
            // algorithm.
            assertEquals(vector[0], vector[1], Hex.encode(digest.digest(ABC)));
            // the instance starts afresh after each call
            assertEquals(vector[0], vector[1], Hex.encode(digest.digest(ABC)));
            assertEquals(vector[0], vector[1], Hex.encode(digest.digest(new ByteArrayInputStream(ABC))));
            // Digesting a file must give the same value as digesting its bytes.
            assertEquals(vector[0], vector[1], Hex.encode(digest.digest(file)));
        }
        // an empty stream has a digest too
        assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", Hex.encode(
                MessageDigest.getInstance(Algorithm.SHA256).digest(new ByteArrayInputStream(new byte[0]))));
        try {
            // SM4 is a cipher, so asking for it as a digest must be refused.
            MessageDigest.getInstance(Algorithm.SM4);
            fail();
        } catch (AlgorithmCallingException expected) {
        }
    }

    @Test
    public void hmacMatchesTheJdk() throws Exception {
        // Each pair maps a library Algorithm name to the JDK's Mac name.
        String[][] names = {{"MD5", "HmacMD5"}, {"SHA1", "HmacSHA1"}, {"SHA224", "HmacSHA224"},
                {"SHA256", "HmacSHA256"}, {"SHA384", "HmacSHA384"}, {"SHA512", "HmacSHA512"}};
        File file = folder.newFile();
        Files.write(file.toPath(), DATA);
        for (String[] name : names) {
            javax.crypto.Mac jdk = javax.crypto.Mac.getInstance(name[1]);
            // The JDK takes the Mac's own name as the key algorithm.
            jdk.init(new SecretKeySpec(KEY, name[1]));
            byte[] expected = jdk.doFinal(DATA);
            MAC mac = MAC.getInstance(Algorithm.valueOf(name[0]));
            assertArrayEquals(name[0], expected, mac.mac(KEY, DATA));
            assertArrayEquals(name[0], expected, mac.mac(KEY, new ByteArrayInputStream(DATA)));
            assertArrayEquals(name[0], expected, mac.mac(KEY, file));
            // After doFinal(DATA) the JDK Mac is reset, so doFinal() here gives the MAC of empty
            // input, which the empty stream must match.
            assertArrayEquals(name[0], jdk.doFinal(), mac.mac(KEY, new ByteArrayInputStream(new byte[0])));
        }
        // The JDK has no HMAC-SM3 in the names above, so BouncyCastle's HMac over SM3Digest
        // supplies the reference.
        org.bouncycastle.crypto.macs.HMac hmacSm3 = new org.bouncycastle.crypto.macs.HMac(
                new org.bouncycastle.crypto.digests.SM3Digest());
        hmacSm3.init(new KeyParameter(KEY));
        hmacSm3.update(DATA, 0, DATA.length);
        // SM3 output is 32 bytes, so the buffer holds the whole MAC.
        byte[] sm3Mac = new byte[32];
        hmacSm3.doFinal(sm3Mac, 0);
        assertArrayEquals(sm3Mac, MAC.getInstance(Algorithm.SM3).mac(KEY, DATA));
        try {
            // RSA is neither a digest nor a block cipher, so no MAC is built for it.
            MAC.getInstance(Algorithm.RSA);
            fail();
        } catch (AlgorithmCallingException expected) {
        }
    }

    /**
     * Shortcut for the reference CMAC over DATA.
     */
    private static byte[] bcCmac(BlockCipher engine, byte[] key) {
        return bcCmac(engine, key, DATA);
    }

    private static byte[] bcCmac(BlockCipher engine, byte[] key, byte[] data) {
        // getMacSize sizes the output, so this works for both 8-byte and 16-byte block ciphers.
        CMac cmac = new CMac(engine);
        cmac.init(new KeyParameter(key));
        cmac.update(data, 0, data.length);
        byte[] out = new byte[cmac.getMacSize()];
        cmac.doFinal(out, 0);
        return out;
    }

    @Test
    public void cmacOfTheBlockCiphers() throws Exception {
        byte[] key24 = Hex.decode("0123456789abcdeffedcba98765432100011223344556677");
        File file = folder.newFile();
        Files.write(file.toPath(), DATA);
        // Each case gets its own engine instance. DESede is tried with both a 24-byte key and a
        // 16-byte key.
        Object[][] cases = {
                {Algorithm.SM4, new SM4Engine(), KEY},
                {Algorithm.AES, new AESEngine(), KEY},
                {Algorithm.DESede, new DESedeEngine(), key24},
                {Algorithm.DESede, new DESedeEngine(), KEY},
        };
        for (Object[] c : cases) {
            byte[] key = (byte[]) c[2];
            // The expected value comes from BouncyCastle's CMac over the same engine and key.
            byte[] expected = bcCmac((BlockCipher) c[1], key);
            MAC mac = MAC.getInstance((Algorithm) c[0]);
            assertArrayEquals(c[0].toString(), expected, mac.mac(key, DATA));
            assertArrayEquals(c[0].toString(), expected, mac.mac(key, new ByteArrayInputStream(DATA)));
            assertArrayEquals(c[0].toString(), expected, mac.mac(key, file));
        }
        // AES-CMAC, RFC 4493 example 2
        assertEquals("070a16b46b4d4144f79bdd9dd04a287c", Hex.encode(MAC.getInstance(Algorithm.AES).mac(
                Hex.decode("2b7e151628aed2a6abf7158809cf4f3c"), Hex.decode("6bc1bee22e409f96e93d7e117393172a"))));
        try {
            // A 24-byte key is the wrong length for SM4 and must be refused when the MAC is
            // computed.
            MAC.getInstance(Algorithm.SM4).mac(new byte[24], DATA);
            fail();
        } catch (AlgorithmCallingException expected) {
        }
    }

    /**
     * 16 << 20 = 16,777,216 zero bytes; the 20-second limit fails any implementation that reads
     * the stream too slowly.
     */
    @Test(timeout = 20000)
    public void longStreamsAreReadOnce() throws Exception {
        byte[] data = new byte[16 << 20];
        assertArrayEquals(java.security.MessageDigest.getInstance("SHA-256").digest(data),
                MessageDigest.getInstance(Algorithm.SHA256).digest(new ByteArrayInputStream(data)));
        javax.crypto.Mac jdk = javax.crypto.Mac.getInstance("HmacSHA256");
        jdk.init(new SecretKeySpec(KEY, "HmacSHA256"));
        // HMAC-SHA256 over the whole stream must equal the JDK's one-shot result.
        assertArrayEquals(jdk.doFinal(data), MAC.getInstance(Algorithm.SHA256).mac(KEY, new ByteArrayInputStream(data)));
        // CMAC over the long stream is checked too, against BouncyCastle's one-shot result over
        // the same bytes.
        assertArrayEquals(bcCmac(new AESEngine(), KEY, data),
                MAC.getInstance(Algorithm.AES).mac(KEY, new ByteArrayInputStream(data)));
    }

    @Test
    public void byteHelperIsBigEndian() {
        // 0x0102 becomes eight bytes with the most significant first: six zero bytes, then 01 and
        // 02.
        assertEquals("0000000000000102", Hex.encode(ByteHelper.convertLong(0x0102L)));
        // -1 in two's complement has every bit set, so all eight bytes are ff.
        assertEquals("ffffffffffffffff", Hex.encode(ByteHelper.convertLong(-1L)));
        // An int gives four bytes, also most significant first.
        assertEquals("12345678", Hex.encode(ByteHelper.convertInteger(0x12345678)));
        assertEquals("ffffffff", Hex.encode(ByteHelper.convertInteger(-1)));
    }
}
