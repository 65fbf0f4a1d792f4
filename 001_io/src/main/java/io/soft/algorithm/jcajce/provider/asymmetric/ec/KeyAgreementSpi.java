/*
 * Computes an ECDH shared secret and can stretch it through KDF2 into a key of a chosen size. Each
 * nested class fixes the digest: DH uses none, and the others use SHA-1 through SHA-512. Call
 * engineInit with the private key, then engineDoPhase with the peer's public key, then
 * engineGenerateSecret. The agreement and its result stay in the instance between these calls.
 * getSharedSecretBytes does not read that state and works on the secret it is given.
 */
package io.soft.algorithm.jcajce.provider.asymmetric.ec;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.params.KDFParameters;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.Strings;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * ECDH key agreement; the nested classes pick the derive function: none (DH) or KDF2 over a SHA digest.
 */
public class KeyAgreementSpi {
    /**
     * When null, getSharedSecretBytes returns the secret unchanged; one digest instance is reused
     * by every KDF run of this object.
     */
    private final Digest kdfDigest;
    private final ECDHBasicAgreement agreement = new ECDHBasicAgreement();
    /**
     * Set by engineDoPhase; engineGenerateSecret reads it, so the phase must run first.
     */
    private BigInteger result;

    protected KeyAgreementSpi(Digest kdfDigest) {
        this.kdfDigest = kdfDigest;
    }

    /**
     * The random source is not used; only the private key goes to the agreement.
     */
    public void engineInit(CipherParameters privateKey, SecureRandom random) {
        agreement.init(privateKey);
    }

    public void engineDoPhase(CipherParameters publicKey) {
        result = agreement.calculateAgreement(publicKey);
    }

    /**
     * The shared secret, as many bytes as the curve's field.
     */
    public byte[] engineGenerateSecret() {
        // Left-pads the agreed value with zeros to the field size, for example 32 bytes on a
        // 256-bit curve, so the length does not vary with leading zeros.
        return BigIntegers.asUnsignedByteArray(agreement.getFieldSize(), result);
    }

    /**
     * Without a KDF the secret as it is; with one, keySizeBits / 8 bytes of KDF2 over the secret,
     * with oid as the shared info (none when null).
     */
    public byte[] getSharedSecretBytes(byte[] secret, String oid, int keySizeBits) {
        if (kdfDigest == null) {
            return secret;
        }
        KDF2BytesGenerator kdf = new KDF2BytesGenerator(kdfDigest);
        kdf.init(new KDFParameters(secret, oid == null ? null : Strings.toByteArray(oid)));
        // keySizeBits is divided down with integer division: 256 gives 32 bytes, and 100 gives 12.
        byte[] key = new byte[keySizeBits / 8];
        kdf.generateBytes(key, 0, key.length);
        return key;
    }

    /**
     * No digest, so getSharedSecretBytes passes the raw secret through.
     */
    public static class DH extends KeyAgreementSpi {
        public DH() {
            super(null);
        }
    }

    /**
     * KDF2 with SHA-1; the classes after it differ only in the digest they pass up.
     */
    public static class DHwithSHA1KDFAndSharedInfo extends KeyAgreementSpi {
        public DHwithSHA1KDFAndSharedInfo() {
            super(new SHA1Digest());
        }
    }

    public static class DHwithSHA224KDFAndSharedInfo extends KeyAgreementSpi {
        public DHwithSHA224KDFAndSharedInfo() {
            super(new SHA224Digest());
        }
    }

    public static class DHwithSHA256KDFAndSharedInfo extends KeyAgreementSpi {
        public DHwithSHA256KDFAndSharedInfo() {
            super(new SHA256Digest());
        }
    }

    public static class DHwithSHA384KDFAndSharedInfo extends KeyAgreementSpi {
        public DHwithSHA384KDFAndSharedInfo() {
            super(new SHA384Digest());
        }
    }

    public static class DHwithSHA512KDFAndSharedInfo extends KeyAgreementSpi {
        public DHwithSHA512KDFAndSharedInfo() {
            super(new SHA512Digest());
        }
    }
}
