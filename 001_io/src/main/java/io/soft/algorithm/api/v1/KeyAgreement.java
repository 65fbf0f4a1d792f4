/*
 * Derives shared key bytes from elliptic-curve key agreement. One method runs plain ECDH over a
 * named curve, with an optional hash-based KDF. The other runs the two-party SM2 exchange on
 * sm2p256v1. Both validate inputs, rebuild Bouncy Castle domain parameters from a curve name, turn
 * raw key bytes into private scalars and public points, run the agreement and return keySize
 * bytes. The ecdh path expects the peer point already encoded with its format prefix, while the
 * SM2 path takes bare 64-byte coordinates and adds the uncompressed marker itself.
 */
package io.soft.algorithm.api.v1;

import org.bouncycastle.asn1.nist.NISTNamedCurves;
import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.agreement.SM2KeyExchange;
import org.bouncycastle.crypto.params.SM2KeyExchangePrivateParameters;
import org.bouncycastle.crypto.params.SM2KeyExchangePublicParameters;
import io.soft.algorithm.exception.AlgorithmCallingException;
import io.soft.algorithm.jcajce.provider.asymmetric.ec.KeyAgreementSpi;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECPoint;
import io.soft.algorithm.util.Checker;
import io.soft.algorithm.util.Hex;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * ECC Key Agreement.
 * return:生成派生密钥
 */

public class KeyAgreement {
    /**
     * keySize counts bytes. privateKey is read as an unsigned big-endian scalar. otherPublicKey
     * must be a full point encoding for the chosen curve, such as the 0x04-prefixed uncompressed
     * form that KeyPairGenerator's ECC generator produces. The checks run before any curve lookup,
     * so a zero keySize or an empty key fails without any curve work.
     */
    public static byte[] ecdh(String curve, int keySize,byte[] privateKey, byte[] otherPublicKey,String deriveFunction) throws AlgorithmCallingException {
        Checker.check(keySize > 0, "the keysize for ECC key agreement mosu be more than 0 byte.");
        Checker.check(privateKey != null, "the private key for ECC key agreement cannot be null.");
        Checker.check(privateKey.length != 0, "the private key for ECC key agreement must be more than 0 byte.");
        Checker.check(otherPublicKey != null, "the other public key for ECC key agreement cannot be null.");
        Checker.check(otherPublicKey.length != 0, "the other public key for ECC key agreement must be more than 0 byte.");
        Checker.check(deriveFunction != null, "the deriveFunction  key for ECC key agreement can not be null.");
        Checker.check(deriveFunction.length() > 0, "the deriveFunction  key for ECC key agreement must be more than 0 byte.");
        KeyAgreementSpi keyAgreement;
        // Names match ignoring case, so sha256 and SHA256 pick the same KDF variant. ECDH picks
        // the variant without a KDF. Any other name throws AlgorithmCallingException before any
        // key material is parsed.
        if (deriveFunction.equalsIgnoreCase("SHA512")) {
            keyAgreement = new KeyAgreementSpi.DHwithSHA512KDFAndSharedInfo();
        }else if (deriveFunction.equalsIgnoreCase("SHA1")) {
            keyAgreement = new KeyAgreementSpi.DHwithSHA1KDFAndSharedInfo();
        }else if (deriveFunction.equalsIgnoreCase("SHA224")) {
            keyAgreement = new KeyAgreementSpi.DHwithSHA224KDFAndSharedInfo();
        }else if (deriveFunction.equalsIgnoreCase("SHA256")) {
            keyAgreement = new KeyAgreementSpi.DHwithSHA256KDFAndSharedInfo();
        }else if (deriveFunction.equalsIgnoreCase("SHA384")) {
            keyAgreement = new KeyAgreementSpi.DHwithSHA384KDFAndSharedInfo();
        }else if (deriveFunction.equalsIgnoreCase("ECDH")) {
            keyAgreement = new KeyAgreementSpi.DH();
        } else {
            throw new AlgorithmCallingException("ECC key agreement does not support this deriveFunction:" + deriveFunction);
        }
        ECDomainParameters domainParameters;
        ECPoint ecPoint;
        // The prefix picks the lookup table: names starting with sec (both secp and sect) use the
        // SEC table, P- names use the NIST table, and the rest, such as prime256v1 or sm2p256v1,
        // use ECNamedCurveTable. Each branch decodes the peer point on that same curve.
        if (curve.startsWith("sec")){
            X9ECParameters x9 = SECNamedCurves.getByName(curve);
            domainParameters = new ECDomainParameters(
                    x9.getCurve(),
                    x9.getG(),
                    x9.getN(),
                    x9.getH(),
                    x9.getSeed());
            ecPoint = x9.getCurve().decodePoint(otherPublicKey);
        }
        else if (curve.startsWith("P-")) {
            X9ECParameters x9 = NISTNamedCurves.getByName(curve);
            domainParameters = new ECDomainParameters(
                    x9.getCurve(),
                    x9.getG(),
                    x9.getN(),
                    x9.getH(),
                    x9.getSeed());
            ecPoint = x9.getCurve().decodePoint(otherPublicKey);
        }
        else {
            ECParameterSpec spec = ECNamedCurveTable.getParameterSpec(curve);
            domainParameters = new ECDomainParameters(
                    spec.getCurve(),
                    spec.getG(),
                    spec.getN(),
                    spec.getH(),
                    spec.getSeed());
            ecPoint = spec.getCurve().decodePoint(otherPublicKey);
        }
        // Signum 1 makes the bytes unsigned, so the leading zero byte that BigInteger.toByteArray
        // emits for a scalar with its top bit set does not change the value.
        ECPrivateKeyParameters ecPrivateKeyParameters = new ECPrivateKeyParameters(new BigInteger(1,privateKey), domainParameters);
        ECPublicKeyParameters ecPublicKeyParameters = new ECPublicKeyParameters(ecPoint, domainParameters);
        SecureRandom secureRandom = new SecureRandom();
        // Init with our private key, then one phase with the peer's public key, then generate the
        // raw secret; the secret exists only after both earlier steps.
        keyAgreement.engineInit(ecPrivateKeyParameters,secureRandom);
        keyAgreement.engineDoPhase(ecPublicKeyParameters);
        byte[] secret = keyAgreement.engineGenerateSecret();
        // The raw secret goes through getSharedSecretBytes with no shared info and a length in
        // bits, so keySize 32 requests 256 bits.
        byte[] key = keyAgreement.getSharedSecretBytes(secret,null, keySize * 8);
        Checker.check(key != null, "ECC key agreement failed.");
        return key;
    }



    /**
     * SM2 Key Agreement
     */
    public static byte[] SM2KeyExchange(boolean organizer, byte[] privateKey, byte[] tempPrivateKey,byte[] otherPublicKey, byte[] otherTempPublicKey,
                                        byte[] userId, byte[] otherUserId, int keySize) {
        // Private keys must be exactly 32-byte scalars. Public keys must be exactly 64 bytes: X
        // then Y, with no format byte. Both user IDs must be non-empty because they are bound into
        // the exchange.
        Checker.check(privateKey != null, "the private key for sm2 key agreement can not be null.");
        Checker.check(privateKey.length == 32, "the length of private key for sm2 key agreement must be 32 bytes.");
        Checker.check(tempPrivateKey != null, "the temp private key for sm2 key agreement can not be null.");
        Checker.check(tempPrivateKey.length == 32, "the temp private key for sm2 key agreement must be 32 bytes.");
        Checker.check(otherPublicKey != null, "the other public key for sm2 key agreement can not be null.");
        Checker.check(otherPublicKey.length == 64, "the other public key for sm2 key agreement must be 64 bytes.");
        Checker.check(otherTempPublicKey != null, "the other temp public key for sm2 key agreement can not be null.");
        Checker.check(otherTempPublicKey.length == 64, "the other temp public key for sm2 key agreement must be 64 bytes.");
        Checker.check(keySize > 0, "the keySize of sm2 key agreement must be more than 0 byte.");
        Checker.check(userId != null, "the user id for SM2 key agreement cannot be null.");
        Checker.check(userId.length > 0, "the length of user id for SM2 key agreement cannot be null.");
        Checker.check(otherUserId != null, "the other user id for SM2 key agreement can not be null.");
        Checker.check(otherUserId.length > 0, "the length of other user id for SM2 key agreement cannot be null.");
        // The curve is fixed to sm2p256v1 regardless of how the keys were produced.
        ECParameterSpec spec = ECNamedCurveTable.getParameterSpec("sm2p256v1");
        ECDomainParameters domainParameters = new ECDomainParameters(
                spec.getCurve(),
                spec.getG(),
                spec.getN(),
                spec.getH(),
                spec.getSeed());
        ECPrivateKeyParameters myPribKey = new ECPrivateKeyParameters(new BigInteger(1,privateKey), domainParameters);
        ECPrivateKeyParameters myTPribKey = new ECPrivateKeyParameters(new BigInteger(1,tempPrivateKey), domainParameters);
        // The 64 coordinate bytes are hex-encoded, prefixed with 04 (the uncompressed-point
        // marker) and decoded back, so decodePoint receives a 65-byte uncompressed encoding.
        ECPoint otherPub = spec.getCurve().decodePoint(Hex.decode("04" + Hex.encode(otherPublicKey)));
        ECPublicKeyParameters otherPubKey = new ECPublicKeyParameters(otherPub, domainParameters);
        ECPoint otherTPub = spec.getCurve().decodePoint(Hex.decode("04" + Hex.encode(otherTempPublicKey)));
        ECPublicKeyParameters otherTpubKey = new ECPublicKeyParameters(otherTPub, domainParameters);
        SM2KeyExchange keyExchange = new SM2KeyExchange();
        // organizer marks this side as the initiator, and the two parties pass opposite values.
        // Each side attaches its own ID to its private parameters and the peer's ID to the peer's
        // public parameters, mirroring the other side's call.
        CipherParameters privateParameters = new SM2KeyExchangePrivateParameters(organizer, myPribKey, myTPribKey);
        CipherParameters privateParametersWithId = new ParametersWithID(privateParameters, userId);
        keyExchange.init(privateParametersWithId);
        CipherParameters publicParameters = new SM2KeyExchangePublicParameters(otherPubKey, otherTpubKey);
        CipherParameters publicParametersWithId = new ParametersWithID(publicParameters, otherUserId);
        // keySize is converted from bytes to bits for calculateKey, so keySize 16 requests 128
        // bits.
        byte[] key = keyExchange.calculateKey(keySize * 8, publicParametersWithId);
        Checker.check(key != null, "sm2 key agreement failed.");
        return key;

    }
}
