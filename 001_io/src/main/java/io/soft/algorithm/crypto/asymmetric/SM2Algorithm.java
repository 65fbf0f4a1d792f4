/*
 * Provides SM2 signing, verification, encryption and decryption as static methods over the
 * BouncyCastle engines, with keys passed as hex strings: the private key as the number d, the
 * public key as the x and y coordinates. Every method works on the single DOMAIN built once from
 * the sm2p256v1 curve, which SM2KeyGenerator also uses. Encryption strips the leading 04 byte of
 * the C1 point and decryption restores it.
 */
package io.soft.algorithm.crypto.asymmetric;

import io.soft.algorithm.exception.AlgorithmCallingException;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECPoint;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * 国密SM2算法(曲线sm2p256v1): 签名值为64字节r||s, 密文为C1||C3||C2且C1为64字节x||y(无04前缀).
 */
public final class SM2Algorithm {

    /**
     * Package-private so SM2KeyGenerator draws keys from the same curve parameters.
     */
    static final ECDomainParameters DOMAIN;

    static {
        X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
        DOMAIN = new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH());
    }

    private SM2Algorithm() {
    }

    private static ECPrivateKeyParameters privateKey(String privateKeyHex) {
        return new ECPrivateKeyParameters(new BigInteger(privateKeyHex, 16), DOMAIN);
    }

    private static ECPublicKeyParameters publicKey(String xHex, String yHex) {
        try {
            // Any IllegalArgumentException raised while building the point or key is rethrown as
            // AlgorithmCallingException.
            ECPoint q = DOMAIN.getCurve().createPoint(new BigInteger(xHex, 16), new BigInteger(yHex, 16));
            return new ECPublicKeyParameters(q, DOMAIN);
        } catch (IllegalArgumentException e) {
            throw new AlgorithmCallingException("SM2 public key is not a point of the curve.", e);
        }
    }

    /**
     * SM3摘要(含用户ID的Z值)后签名, userId为null时使用默认ID 1234567812345678.
     */
    public static byte[] simpleSignWithSM3(byte[] data, String privateKeyHex, byte[] userId) {
        // The SecureRandom supplies the per-signature nonce, so signing the same data twice gives
        // different 64-byte results that both verify.
        CipherParameters param = new ParametersWithRandom(privateKey(privateKeyHex), new SecureRandom());
        if (userId != null) {
            // The ID wraps the random-carrying parameters, the outer layer SM2Signer.init looks
            // for first before it reads the key and random source.
            param = new ParametersWithID(param, userId);
        }
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE, new SM3Digest());
        signer.init(true, param);
        signer.update(data, 0, data.length);
        try {
            return signer.generateSignature();
        } catch (CryptoException e) {
            throw new AlgorithmCallingException("SM2 sign failed.", e);
        }
    }

    public static boolean simpleVerifyWithSM3(byte[] data, byte[] rs, String xHex, String yHex, byte[] userId) {
        CipherParameters param = publicKey(xHex, yHex);
        if (userId != null) {
            param = new ParametersWithID(param, userId);
        }
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE, new SM3Digest());
        // Verification needs no randomness, so the public key goes in directly; the userId used
        // for signing must be given again, or the Z value differs and verification fails.
        signer.init(false, param);
        signer.update(data, 0, data.length);
        return signer.verifySignature(rs);
    }

    public static byte[] encrypt(String xHex, String yHex, byte[] data) {
        // The engine writes C1 as the 65-byte point 04||x||y, then the 32-byte SM3 hash C3, then
        // C2 as long as data; 10 bytes of data give 107 bytes, cut to 106.
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(publicKey(xHex, yHex), new SecureRandom()));
        try {
            byte[] cipherText = engine.processBlock(data, 0, data.length);
            // 去掉C1的04前缀
            return Arrays.copyOfRange(cipherText, 1, cipherText.length);
        } catch (InvalidCipherTextException e) {
            throw new AlgorithmCallingException("SM2 encrypt failed.", e);
        }
    }

    /**
     * 解密C1||C3||C2(C1为64字节); 以04开头且前65字节为曲线上的点时, 按C1||C2||C3(C1为65字节)解密.
     */
    public static byte[] decrypt(String privateKeyHex, byte[] data) {
        SM2Engine engine;
        byte[] cipherText;
        // An empty array throws ArrayIndexOutOfBoundsException here; below 65 bytes, copyOf pads
        // with zeros before the point test.
        if (data[0] == 0x04 && isPoint(Arrays.copyOf(data, 65))) {
            engine = new SM2Engine(SM2Engine.Mode.C1C2C3);
            cipherText = data;
        } else {
            engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            // Example: 106 bytes of C1||C3||C2 become 107 bytes with 04 put back in front, the
            // form the engine expects.
            cipherText = new byte[data.length + 1];
            cipherText[0] = 0x04;
            System.arraycopy(data, 0, cipherText, 1, data.length);
        }
        // Decryption uses the private key alone; no random source is needed.
        engine.init(false, privateKey(privateKeyHex));
        try {
            return engine.processBlock(cipherText, 0, cipherText.length);
        } catch (InvalidCipherTextException e) {
            throw new AlgorithmCallingException("SM2 decrypt failed.", e);
        }
    }

    private static boolean isPoint(byte[] encoded) {
        try {
            // decodePoint signals an unusable encoding with IllegalArgumentException, which
            // becomes false.
            DOMAIN.getCurve().decodePoint(encoded);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
