/*
 * Tests one shared 2048-bit RSA key pair, made once before all tests, through the direct RSA
 * methods and the v1 Signature facade. Results are cross-checked against the JDK's own RSA
 * verifier and key factory. Signatures must verify over the signed bytes and fail over a message
 * that differs in one digit, and encryption must round-trip under every padding value. The JUnit
 * rule gives each test a fresh temporary folder for file signing. The refusal cases all expect
 * AlgorithmCallingException.
 */
package io.soft.algorithm.api;

import io.soft.algorithm.api.v1.Algorithm;
import io.soft.algorithm.api.v1.AlgorithmHelper;
import io.soft.algorithm.api.v1.KeyPairGenerator;
import io.soft.algorithm.api.v1.Signature;
import io.soft.algorithm.exception.AlgorithmCallingException;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class RSATest {

    /**
     * DATA and OTHER differ only in the amount digit, so a verify that ignored part of the message
     * would wrongly accept OTHER.
     */
    private static final byte[] DATA = "transfer 100 to account 42".getBytes(StandardCharsets.UTF_8);
    private static final byte[] OTHER = "transfer 900 to account 42".getBytes(StandardCharsets.UTF_8);
    /**
     * Static so the costly key generation runs once per class instead of once per test; the tests
     * only read it.
     */
    private static RSA rsa;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void generate() {
        // 2048 bits gives a 2048 / 8 = 256-byte modulus, which is why signature and modulus
        // lengths below are checked against 256.
        rsa = RSA.newInstance(2048, 65537);
    }

    /**
     * parsePublicKey yields the modulus, then the exponent, as big-endian bytes. Signum 1 reads
     * them as unsigned, so a set top bit cannot turn them negative.
     */
    private static PublicKey jdkPublicKey(byte[] derPublicKey) throws Exception {
        List<byte[]> parts = AlgorithmHelper.parsePublicKey(derPublicKey);
        return KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(1, parts.get(0)), new BigInteger(1, parts.get(1))));
    }

    @Test
    public void signWithoutAndWithEachDigest() {
        byte[] sign = rsa.sign(DATA);
        assertTrue(rsa.verify(sign, DATA));
        assertFalse(rsa.verify(sign, OTHER));
        for (DigestAlg digest : DigestAlg.values()) {
            byte[] digestSign = rsa.sign(DATA, digest);
            // The signature length equals the modulus length whatever the digest, so each of the
            // four-byte-per-word digests still gives 256 bytes.
            assertEquals(256, digestSign.length);
            assertTrue(digest.name(), rsa.verify(digestSign, DATA, digest));
            assertFalse(digest.name(), rsa.verify(digestSign, OTHER, digest));
        }
    }

    @Test
    public void pkcs1SignatureIsTheJdksOwn() throws Exception {
        java.security.Signature jdk = java.security.Signature.getInstance("SHA256withRSA");
        jdk.initVerify(jdkPublicKey(rsa.getPublicKey()));
        jdk.update(DATA);
        // Passing the JDK's SHA256withRSA check shows that sign with SHA256 gives the standard
        // PKCS#1 v1.5 encoding.
        assertTrue(jdk.verify(rsa.sign(DATA, DigestAlg.SHA256)));
    }

    @Test
    public void encryptThenDecryptWithEachPadding() {
        for (RSAPadding padding : RSAPadding.values()) {
            assertArrayEquals(padding.name(), DATA, rsa.decrypt(rsa.encrypt(DATA, padding), padding));
        }
    }

    @Test
    public void signatureApiOverBytesStreamAndFile() throws Exception {
        Signature signature = Signature.getInstance(Algorithm.RSA, Algorithm.SHA256);
        byte[] fromBytes = signature.sign(rsa.getPrivateKey(), DATA);
        assertTrue(signature.verify(rsa.getPublicKey(), DATA, fromBytes));
        File file = folder.newFile();
        Files.write(file.toPath(), DATA);
        // File and stream overloads are crossed, so each input form is checked against a signature
        // made from another form.
        byte[] fromFile = signature.sign(rsa.getPrivateKey(), file);
        assertTrue(signature.verify(rsa.getPublicKey(), new ByteArrayInputStream(DATA), fromFile));
        assertTrue(signature.verify(rsa.getPublicKey(), file,
                signature.sign(rsa.getPrivateKey(), new ByteArrayInputStream(DATA))));
        assertFalse(signature.verify(rsa.getPublicKey(), new ByteArrayInputStream(OTHER), fromFile));
        // a file's signature is that of its bytes
        assertArrayEquals(fromBytes, fromFile);
    }

    @Test
    public void publicKeySerialisation() throws Exception {
        List<byte[]> parts = AlgorithmHelper.parsePublicKey(rsa.getPublicKey());
        byte[] modulus = parts.get(0);
        // The modulus comes back with no sign byte: exactly 256 bytes for this key.
        assertEquals(256, modulus.length);
        assertEquals(BigInteger.valueOf(65537), new BigInteger(1, parts.get(1)));
        // toByteArray adds a leading zero byte when the top bit is set, so serializePublicKey may
        // get 257 bytes and must still rebuild the key that getPublicKey returns.
        byte[] serialised = AlgorithmHelper.serializePublicKey(new BigInteger(1, modulus).toByteArray(), 65537);
        assertArrayEquals(rsa.getPublicKey(), serialised);
        assertArrayEquals(modulus, AlgorithmHelper.parseDerPublicKey(serialised));
        // the same SEQUENCE { n, e } the JDK writes into its X.509 encoding
        byte[] x509 = jdkPublicKey(serialised).getEncoded();
        // The JDK's X.509 form ends with the RSA key itself, so its last serialised.length bytes
        // are compared.
        byte[] tail = java.util.Arrays.copyOfRange(x509, x509.length - serialised.length, x509.length);
        assertArrayEquals(serialised, tail);
    }

    @Test
    public void smallKeysWork() {
        // Exponent 3 is accepted here, while exponent 1 is refused in refusals.
        RSA small = RSA.newInstance(1024, 3);
        assertTrue(small.verify(small.sign(DATA, DigestAlg.SHA1), DATA, DigestAlg.SHA1));
        assertArrayEquals(DATA, small.decrypt(small.encrypt(DATA, RSAPadding.PKCS1Padding), RSAPadding.PKCS1Padding));
    }

    @Test
    public void refusals() {
        // bits: a multiple of 8 below 8192
        for (int bits : new int[]{8192, 2044}) {
            try {
                // 8192 fails the upper bound and 2044 fails the multiple-of-8 rule.
                KeyPairGenerator.getRSA(bits, 65537);
                fail(String.valueOf(bits));
            } catch (AlgorithmCallingException expected) {
            }
        }
        try {
            KeyPairGenerator.getRSA(2048, 1);
            fail();
        } catch (AlgorithmCallingException expected) {
        }
        // a signature over other data under the digest-less scheme, a ciphertext altered by one bit
        byte[] cipherText = rsa.encrypt(DATA, RSAPadding.OAEPWithMGFAndSHA256Padding);
        // Flipping the low bit of one byte must make OAEP decoding throw instead of returning
        // changed plaintext.
        cipherText[10] ^= 1;
        try {
            rsa.decrypt(cipherText, RSAPadding.OAEPWithMGFAndSHA256Padding);
            fail();
        } catch (AlgorithmCallingException expected) {
        }
        // data too long for a signature without digest
        try {
            // 250 bytes of unhashed data leaves too little room in a 256-byte block for the
            // padding the digest-less scheme adds, so sign must refuse it.
            rsa.sign(new byte[250]);
            fail();
        } catch (AlgorithmCallingException expected) {
        }
    }
}
