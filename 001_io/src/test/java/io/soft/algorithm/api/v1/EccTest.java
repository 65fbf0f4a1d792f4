/*
 * Exercises ECC key generation, signing and key agreement end to end. Each test makes fresh key
 * pairs with KeyPairGenerator.getECC, signs or agrees with them, and checks the result against the
 * matching verify call or against a digest computed with the JDK. A Signature is bound to one
 * curve through setCurve before sign or verify, and that curve matches the one the keys were made
 * on. Refusals are checked by expecting AlgorithmCallingException.
 */
package io.soft.algorithm.api.v1;

import io.soft.algorithm.exception.AlgorithmCallingException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class EccTest {

    /**
     * DATA and OTHER differ in one digit and have the same length, so a false verify on OTHER
     * shows that the signature covers the message content.
     */
    private static final byte[] DATA = "transfer 100 to account 42".getBytes(StandardCharsets.UTF_8);
    private static final byte[] OTHER = "transfer 900 to account 42".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void keysAndSignaturesOnEachCurveFamily() {
        // The names mix SEC, NIST and X9.62 spellings, a binary-field curve and the SM2 curve;
        // each pass makes a fresh pair and a signer set to the same name.
        for (String curve : new String[]{"secp256r1", "sect233k1", "P-384", "P-521", "prime256v1", "c2pnb163v1", "sm2p256v1"}) {
            KeyPair pair = KeyPairGenerator.getECC(curve).generator();
            Signature signature = Signature.getInstance(Algorithm.ECC, Algorithm.SHA256).setCurve(curve);
            byte[] sign = signature.sign(pair.getPrivateKey(), DATA);
            assertTrue(curve, signature.verify(pair.getPublicKey(), DATA, sign));
            assertFalse(curve, signature.verify(pair.getPublicKey(), OTHER, sign));
        }
        // 65 bytes is an uncompressed point on a 256-bit curve: one prefix byte plus two 32-byte
        // coordinates, so the public key comes back as the bare encoded point.
        assertEquals(65, KeyPairGenerator.getECC("P-256").generator().getPublicKey().length);
    }

    @Test
    public void signatureOverStreamAndFile() throws Exception {
        // The file, stream and byte-array overloads are checked below to produce signatures the
        // other forms accept.
        KeyPair pair = KeyPairGenerator.getECC("secp384r1").generator();
        Signature signature = Signature.getInstance(Algorithm.ECC, Algorithm.SHA384).setCurve("secp384r1");
        File file = folder.newFile();
        Files.write(file.toPath(), DATA);
        byte[] fromFile = signature.sign(pair.getPrivateKey(), file);
        assertTrue(signature.verify(pair.getPublicKey(), new ByteArrayInputStream(DATA), fromFile));
        assertTrue(signature.verify(pair.getPublicKey(), file,
                signature.sign(pair.getPrivateKey(), new ByteArrayInputStream(DATA))));
        assertFalse(signature.verify(pair.getPublicKey(), new ByteArrayInputStream(OTHER), fromFile));
        // a file's signature is that of its bytes
        assertTrue(signature.verify(pair.getPublicKey(), DATA, fromFile));
        assertTrue(signature.verify(pair.getPublicKey(), file, signature.sign(pair.getPrivateKey(), DATA)));
        // NONE signs the bytes as they are, and has no digest for streams
        Signature raw = Signature.getInstance(Algorithm.ECC, Algorithm.NONE).setCurve("secp384r1");
        assertTrue(raw.verify(pair.getPublicKey(), DATA, raw.sign(pair.getPrivateKey(), DATA)));
        try {
            raw.sign(pair.getPrivateKey(), new ByteArrayInputStream(DATA));
            fail();
        } catch (AlgorithmCallingException expected) {
        }
    }

    @Test
    public void ecdhGivesBothSidesTheSameKeyWithEachDeriveFunction() throws Exception {
        // Both parties use the same curve, and every call asks for a 16-byte key.
        String curve = "secp256k1";
        KeyPair a = KeyPairGenerator.getECC(curve).generator();
        KeyPair b = KeyPairGenerator.getECC(curve).generator();
        // "ECDH" selects the plain agreement and the other names select a hash for the derive
        // function; each pair of calls swaps whose private and whose public key is used, and both
        // must reach the same bytes.
        for (String f : new String[]{"ECDH", "SHA1", "SHA224", "SHA256", "SHA384", "SHA512"}) {
            byte[] keyA = KeyAgreement.ecdh(curve, 16, a.getPrivateKey(), b.getPublicKey(), f);
            byte[] keyB = KeyAgreement.ecdh(curve, 16, b.getPrivateKey(), a.getPublicKey(), f);
            assertArrayEquals(f, keyA, keyB);
            // the plain agreement gives the field-size secret, a KDF the asked size
            assertEquals(f, "ECDH".equals(f) ? 32 : 16, keyA.length);
        }
        // KDF2: the first bytes of SHA-256(secret || counter 1)
        byte[] secret = KeyAgreement.ecdh(curve, 16, a.getPrivateKey(), b.getPublicKey(), "ECDH");
        // A 16-byte request fits inside one 32-byte SHA-256 output, so counter 1 alone is enough
        // and copyOf keeps its first 16 bytes.
        java.security.MessageDigest sha256 = java.security.MessageDigest.getInstance("SHA-256");
        sha256.update(secret);
        sha256.update(new byte[]{0, 0, 0, 1});
        assertArrayEquals(java.util.Arrays.copyOf(sha256.digest(), 16),
                KeyAgreement.ecdh(curve, 16, a.getPrivateKey(), b.getPublicKey(), "SHA256"));
        // The lowercase "sha256" is accepted too, and a 24-byte request still fits inside one
        // SHA-256 block.
        byte[] onP256 = KeyAgreement.ecdh("P-256", 24, KeyPairGenerator.getECC("P-256").generator().getPrivateKey(),
                KeyPairGenerator.getECC("P-256").generator().getPublicKey(), "sha256");
        assertEquals(24, onP256.length);
        // MD5 is not one of the accepted derive functions, so the call throws.
        try {
            KeyAgreement.ecdh(curve, 16, a.getPrivateKey(), b.getPublicKey(), "MD5");
            fail();
        } catch (AlgorithmCallingException expected) {
        }
    }

    @Test
    public void curveNamesOutsideTheListAreRefused() {
        // brainpoolP256r1 is refused by getECC itself, before any key is generated.
        try {
            KeyPairGenerator.getECC("brainpoolP256r1");
            fail();
        } catch (AlgorithmCallingException expected) {
        }
        // no NIST curve has that name (P-521 is the largest)
        try {
            // The try covers both getECC and generator, so the test passes whichever of them
            // throws.
            KeyPairGenerator.getECC("P-512").generator();
            fail();
        } catch (AlgorithmCallingException expected) {
        }
        try {
            // setCurve checks the name too, so a signer cannot be set to a curve that the
            // generator refuses.
            Signature.getInstance(Algorithm.ECC, Algorithm.SHA256).setCurve("brainpoolP256r1");
            fail();
        } catch (AlgorithmCallingException expected) {
        }
    }
}
