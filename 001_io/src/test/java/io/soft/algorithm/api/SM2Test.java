/*
 * Tests SM2 over raw key bytes: key pair generation, signatures with and without a user ID in raw
 * and DER form, encryption in both ciphertext orders, and the two-party key exchange. Each test
 * makes its own keys. Public keys are 64 bytes, two 32-byte coordinates with no point-format
 * prefix, and private keys are 32 bytes. Interoperability is checked by decrypting with
 * BouncyCastle's SM2Engine after the prefix is put back. Failures are expected as
 * AlgorithmCallingException.
 */
package io.soft.algorithm.api;

import io.soft.algorithm.api.v1.Algorithm;
import io.soft.algorithm.api.v1.AlgorithmHelper;
import io.soft.algorithm.api.v1.Cipher;
import io.soft.algorithm.api.v1.KeyAgreement;
import io.soft.algorithm.api.v1.KeyPair;
import io.soft.algorithm.api.v1.KeyPairGenerator;
import io.soft.algorithm.api.v1.Mode;
import io.soft.algorithm.api.v1.Signature;
import io.soft.algorithm.exception.AlgorithmCallingException;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SM2Test {

    private static final byte[] DATA = "transfer 100 to account 42".getBytes(StandardCharsets.UTF_8);
    private static final byte[] OTHER = "transfer 900 to account 42".getBytes(StandardCharsets.UTF_8);
    /**
     * The user ID is mixed into the signature, so a different ID must stop a signature from
     * verifying.
     */
    private static final byte[] ALICE = "alice@example.com".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void keyPairsHaveRawLengthsAndMatch() {
        // The lengths show that the public point is kept as bare x and y, each 32 bytes.
        KeyPair pair = KeyPairGenerator.getSM2().generator();
        assertEquals(64, pair.getPublicKey().length);
        assertEquals(32, pair.getPrivateKey().length);
        // Rebuilds an instance from stored bytes, as a reloaded key pair would be, and checks that
        // the two halves belong together.
        SM2 sm2 = SM2.newInstance(pair.getPublicKey(), pair.getPrivateKey());
        assertTrue(sm2.verify(sm2.sign(DATA), DATA));
        assertEquals(64, SM2.newInstance().getPublicKey().length);
    }

    @Test
    public void signThenVerify() {
        SM2 sm2 = SM2.newInstance();
        byte[] sign = sm2.sign(DATA);
        // The raw signature is r followed by s, 32 bytes each, for 64 in all.
        assertEquals(64, sign.length);
        assertTrue(sm2.verify(sign, DATA));
        assertFalse(sm2.verify(sign, OTHER));
    }

    @Test
    public void userIdTakesPartInTheSignature() {
        SM2 sm2 = SM2.newInstance();
        byte[] sign = sm2.sign(DATA, ALICE);
        assertTrue(sm2.verify(sign, DATA, ALICE));
        // Verifying without an ID uses the default ID, so a signature made under ALICE fails.
        assertFalse(sm2.verify(sign, DATA));
        // the default user ID is 1234567812345678
        assertTrue(sm2.verify(sm2.sign(DATA), DATA, "1234567812345678".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void signatureApiOverBytesStreamAndFile() throws Exception {
        KeyPair pair = KeyPairGenerator.getSM2().generator();
        // Algorithm.NONE is the digest argument for SM2. Signatures made from bytes, a stream or a
        // file must then verify interchangeably.
        Signature signature = Signature.getInstance(Algorithm.SM2, Algorithm.NONE);
        assertTrue(signature.verify(pair.getPublicKey(), DATA, signature.sign(pair.getPrivateKey(), DATA)));

        byte[] fromStream = signature.sign(pair.getPrivateKey(), new ByteArrayInputStream(DATA));
        File file = folder.newFile();
        Files.write(file.toPath(), DATA);
        assertTrue(signature.verify(pair.getPublicKey(), file, fromStream));
        assertTrue(signature.verify(pair.getPublicKey(), new ByteArrayInputStream(DATA),
                signature.sign(pair.getPrivateKey(), file)));
        assertFalse(signature.verify(pair.getPublicKey(), new ByteArrayInputStream(OTHER), fromStream));
    }

    @Test
    public void derSignatures() {
        SM2 sm2 = SM2.newInstance();
        byte[] der = sm2.signWithDer(DATA);
        // 0x30 is the DER SEQUENCE tag, so any DER-encoded signature starts with it.
        assertEquals(0x30, der[0]);
        assertTrue(sm2.verifyWithDer(der, DATA));
        assertFalse(sm2.verifyWithDer(der, OTHER));
        assertTrue(sm2.verify(AlgorithmHelper.parseDerSign(der), DATA));
        byte[] rs = sm2.sign(DATA, ALICE);
        // serialDerSign and parseDerSign must be inverses over r||s, checked here on a signature
        // made with a user ID.
        assertArrayEquals(rs, AlgorithmHelper.parseDerSign(AlgorithmHelper.serialDerSign(rs)));
        assertTrue(sm2.verifyWithDer(sm2.signWithDer(DATA, ALICE), DATA, ALICE));
    }

    @Test
    public void encryptThenDecryptBothOrders() {
        SM2 sm2 = SM2.newInstance();
        byte[] c1c3c2 = sm2.encrypt(DATA);
        // C1 (64-byte point) + C3 (32-byte hash) + C2 (as long as the plaintext) gives 64 + 32 +
        // 26 = 122 bytes for DATA.
        assertEquals(64 + 32 + DATA.length, c1c3c2.length);
        assertArrayEquals(DATA, sm2.decrypt(c1c3c2));

        byte[] c1c2c3 = sm2.encryptWithC1C2C3(DATA);
        assertArrayEquals(DATA, sm2.decryptWithC1C2C3(c1c2c3));
        // C1||C2||C3 is the same ciphertext with the 32-byte C3 moved behind C2
        byte[] reordered = new byte[c1c3c2.length];
        // C1 keeps offset 0 in both layouts.
        System.arraycopy(c1c3c2, 0, reordered, 0, 64);
        // In C1C3C2 the body C2 starts at 64 + 32 = 96 and moves to offset 64.
        System.arraycopy(c1c3c2, 96, reordered, 64, DATA.length);
        // C3, read from offset 64, goes behind C2 at 64 + 26 = 90.
        System.arraycopy(c1c3c2, 64, reordered, 64 + DATA.length, 32);
        // A hand-built buffer decrypts, so the two formats differ only in order, not in content.
        assertArrayEquals(DATA, sm2.decryptWithC1C2C3(reordered));

        // The Cipher facade accepts SM2 only with Mode.NONE and NoPadding; CipherTest expects the
        // other pairings to be refused.
        Cipher cipher = Cipher.getInstance(Algorithm.SM2, Mode.NONE, Padding.NoPadding);
        assertArrayEquals(DATA, cipher.decrypt(sm2.getPrivateKey(), cipher.encrypt(sm2.getPublicKey(), DATA)));
    }

    @Test
    public void ciphertextIsStandardC1C3C2() throws Exception {
        SM2 sm2 = SM2.newInstance();
        byte[] cipherText = sm2.encrypt(DATA);
        byte[] withPrefix = new byte[cipherText.length + 1];
        // BouncyCastle reads C1 as an encoded point, so the uncompressed-point prefix 0x04 goes in
        // front of the 64 raw bytes.
        withPrefix[0] = 0x04;
        System.arraycopy(cipherText, 0, withPrefix, 1, cipherText.length);
        // The engine decrypts in C1C3C2 order on the sm2p256v1 curve, with the private key read as
        // an unsigned integer.
        X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, new ECPrivateKeyParameters(new BigInteger(1, sm2.getPrivateKey()),
                new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH())));
        assertArrayEquals(DATA, engine.processBlock(withPrefix, 0, withPrefix.length));
    }

    @Test
    public void alteredCiphertextIsRefused() {
        SM2 sm2 = SM2.newInstance();
        byte[] cipherText = sm2.encrypt(DATA);
        // The last byte lies in C2 in this layout, so the changed data no longer matches C3 and
        // decryption must throw.
        cipherText[cipherText.length - 1] ^= 1;
        try {
            sm2.decrypt(cipherText);
            fail();
        } catch (AlgorithmCallingException expected) {
        }
    }

    @Test
    public void keyExchangeGivesBothPartiesTheSameKey() {
        SM2 a = SM2.newInstance();
        SM2 aTemp = SM2.newInstance();
        SM2 b = SM2.newInstance();
        SM2 bTemp = SM2.newInstance();
        byte[] bob = "bob".getBytes(StandardCharsets.UTF_8);

        // a is the initiator (true) and b the responder (false). Each side passes its own
        // temporary instance, then the peer and the peer's temporary instance, and both ask for 16
        // bytes.
        byte[] keyA = a.keyExchange(true, aTemp, b, bTemp, 16);
        byte[] keyB = b.keyExchange(false, bTemp, a, aTemp, 16);
        assertEquals(16, keyA.length);
        assertArrayEquals(keyA, keyB);

        // Each side lists its own ID first, so both sides bind ALICE to a's role and bob to b's.
        byte[] idKeyA = a.keyExchange(true, aTemp, b, bTemp, ALICE, bob, 32);
        // The static KeyAgreement entry takes raw private and public key bytes instead of SM2
        // instances, and it must derive the same key as the instance method.
        byte[] idKeyB = KeyAgreement.SM2KeyExchange(false, b.getPrivateKey(), bTemp.getPrivateKey(),
                a.getPublicKey(), aTemp.getPublicKey(), bob, ALICE, 32);
        assertArrayEquals(idKeyA, idKeyB);
        // The first 16 bytes differ from the default-ID key, which shows that the IDs take part in
        // the derivation.
        assertFalse(Arrays.equals(Arrays.copyOf(idKeyA, 16), keyA));
    }
}
