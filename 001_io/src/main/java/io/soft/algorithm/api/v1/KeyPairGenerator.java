/*
 * Creates asymmetric key pairs and returns them as raw byte arrays in a KeyPair. A caller first
 * gets a generator from getSM2, getRSA or getECC, which validate their arguments and capture the
 * algorithm settings. The caller then calls generator() once per pair it needs, and each call
 * draws fresh randomness. The RSA and ECC variants drive Bouncy Castle generators directly, while
 * the SM2 variant delegates to SM2KeyGenerator and keeps its encoded keys.
 */
package io.soft.algorithm.api.v1;

import org.bouncycastle.asn1.nist.NISTNamedCurves;
import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import io.soft.algorithm.crypto.asymmetric.SM2KeyGenerator;
import io.soft.algorithm.crypto.asymmetric.SM2PrivateKey;
import io.soft.algorithm.crypto.asymmetric.SM2PublicKey;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import io.soft.algorithm.jcajce.provider.asymmetric.rsa.BCRSAPrivateCrtKey;
import io.soft.algorithm.jcajce.provider.asymmetric.rsa.BCRSAPublicKey;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECParameterSpec;
import io.soft.algorithm.util.Checker;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

public abstract class KeyPairGenerator {
    private static KeyPairGenerator keyPairGenerator;

    /**
     * Each call produces a new, independent pair from the settings fixed by the factory that built
     * the instance.
     */
    public abstract KeyPair generator();

    public static KeyPairGenerator getSM2(){
        keyPairGenerator = new SM2Generator();
        return keyPairGenerator;
    }

    /**
     * bits of the RSA key must be a multiple of 8 and smaller than 8192.
     */
    public static KeyPairGenerator getRSA(int bits,int publicExponent){
        // For example, 2048 passes because 2048 % 8 == 0, while 2050 and 8192 fail.
        Checker.check(bits % 8 == 0 && bits < 8192, "Failed to generate rsa key pair." +
                "The bits of the RSA key must be a multiple of 8 and smaller than 8192 bits.");
        Checker.check(publicExponent > 1, "Failed to generate rsa key pair." +
                "The exponent of RSA key must be more than 1.");
        keyPairGenerator = new RSAGenerator(bits,publicExponent);
        return keyPairGenerator;
    }

    public static KeyPairGenerator getECC(String curve){
        Checker.check(curve != null, "Failed to generate ECC key pair," +
                "Caused by:The curve name is null!");
        String[] CURVE_NAMES = {
                "c2pnb163v1","c2pnb163v2","c2pnb163v3","c2pnb176w1","c2tnb191v1","c2tnb191v2",
                "c2tnb191v3","c2onb191v4","c2onb191v5","c2pnb208w1","c2tnb239v1","c2tnb239v2",
                "c2tnb239v3","c2onb239v4","c2onb239v5","c2pnb272w1","c2pnb304w1","c2tnb359v1",
                "c2pnb368w1","c2tnb431r1","sm2p256v1","prime192v1","prime192v2","prime192v3",
                "prime239v1","prime239v2","prime239v3", "prime256v1","sect163k1","sect163r1",
                "sect163r2","sect193r1","sect193r2","sect233k1","sect233r1","sect239k1",
                "sect283k1","sect283r1","sect409k1","sect409r1","sect571k1","sect571r1",
                "secp160k1","secp160r1","secp160r2","secp192k1","secp192r1","secp224k1",
                "secp224r1","secp256k1","secp256r1","secp384r1","secp521r1","P-192",
                "P-224", "P-256", "P-384","P-521"
        };
        List<String> list= Arrays.asList(CURVE_NAMES);
        // The match is exact and case-sensitive, so p-256 or SECP256R1 fail even though P-256 and
        // secp256r1 are listed. Only names listed here reach ECNamedCurve.
        Checker.check(list.contains(curve), "Failed to generate ECC key pair." +
                "Caused by:The curve named " + curve +" is not supported to generate ECC key pair!");
        keyPairGenerator = new ECCGenerator(curve);
        return keyPairGenerator;
    }

    static class SM2Generator extends KeyPairGenerator{
        @Override
        public KeyPair generator() {
            // Keys come back as SM2KeyGenerator's own key types and are reduced to their
            // getEncoded bytes.
            SM2KeyGenerator generator = new SM2KeyGenerator();
            java.security.KeyPair keyPair = generator.generateKeyPair();
            SM2PrivateKey vk = (SM2PrivateKey)keyPair.getPrivate();
            SM2PublicKey pk =  (SM2PublicKey)keyPair.getPublic();
            byte[] publicKey = pk.getEncoded();
            byte[] privateKey = vk.getEncoded();
            return new KeyPair(publicKey, privateKey);
        }
    }

    static class RSAGenerator extends KeyPairGenerator{
        int bits;
        int publicExponent;

        private RSAGenerator(int bits,int publicExponent){
            this.bits = bits;
            this.publicExponent = publicExponent;
        }

        @Override
        public KeyPair generator() {
            BigInteger exponent = new BigInteger(String.valueOf(publicExponent));
            RSAKeyPairGenerator pGen = new RSAKeyPairGenerator();
            // The last argument, 100, is the prime-test certainty passed to Bouncy Castle; bits is
            // the modulus size already checked in getRSA.
            RSAKeyGenerationParameters genParam = new RSAKeyGenerationParameters(exponent, new SecureRandom(),  bits, 100);
            pGen.init(genParam);
            AsymmetricCipherKeyPair pair = pGen.generateKeyPair();
            RSAKeyParameters pub = (RSAKeyParameters)pair.getPublic();
            RSAPrivateCrtKeyParameters rsaPrivateCrtKeyParameters = (RSAPrivateCrtKeyParameters)pair.getPrivate();
            BCRSAPublicKey pubKey = new BCRSAPublicKey(pub);
            BCRSAPrivateCrtKey priKey = new BCRSAPrivateCrtKey(rsaPrivateCrtKeyParameters);
            // The public key is serialized from the modulus and the original int exponent.
            // toByteArray is two's complement, so a 2048-bit modulus, whose top bit is set, comes
            // out as 257 bytes with a leading zero.
            byte[] rsaPK = AlgorithmHelper.serializePublicKey(pubKey.getModulus().toByteArray(), publicExponent);
            byte[] rsaVK = priKey.getEncoded();
            return new KeyPair(rsaPK, rsaVK);
        }
    }

    /**
     * Uses the same prefix rule as KeyAgreement.ecdh: sec names go to the SEC table, P- names to
     * the NIST table, and the rest to ECNamedCurveTable. A lookup that returns null fails the
     * check, with the curve name in the message.
     */
    private static ECDomainParameters ECNamedCurve(String curve){
        if (curve.startsWith("sec")){
            X9ECParameters x9 = SECNamedCurves.getByName(curve);
            Checker.check(x9 != null, "Can not support curve %s.", curve);
            return new ECDomainParameters(
                    x9.getCurve(),
                    x9.getG(),
                    x9.getN(),
                    x9.getH(),
                    x9.getSeed());
        } else if (curve.startsWith("P-")) {
            X9ECParameters x9 = NISTNamedCurves.getByName(curve);
            Checker.check(x9 != null, "Can not support curve %s.", curve);
            return new ECDomainParameters(
                    x9.getCurve(),
                    x9.getG(),
                    x9.getN(),
                    x9.getH(),
                    x9.getSeed());
        } else {
            ECParameterSpec spec = ECNamedCurveTable.getParameterSpec(curve);
            Checker.check(spec != null, "Can not support curve %s.", curve);
            return new ECDomainParameters(
                    spec.getCurve(),
                    spec.getG(),
                    spec.getN(),
                    spec.getH(),
                    spec.getSeed());
        }
    }


    static class ECCGenerator extends KeyPairGenerator{
        private String curve;

        private ECCGenerator(String curve){
            this.curve = curve;

        }

        @Override
        public KeyPair generator() {
            ECDomainParameters domainParameters = ECNamedCurve(curve);
            ECKeyPairGenerator generator = new ECKeyPairGenerator();
            // A new SecureRandom per call supplies the randomness for each private scalar.
            ECKeyGenerationParameters parameters = new ECKeyGenerationParameters(domainParameters, new SecureRandom());
            generator.init(parameters);
            AsymmetricCipherKeyPair keyPair= generator.generateKeyPair();
            ECPublicKeyParameters publicKeyParameters = (ECPublicKeyParameters)keyPair.getPublic();
            ECPrivateKeyParameters privateKeyParameters = (ECPrivateKeyParameters)keyPair.getPrivate();
            // false selects the uncompressed encoding, 0x04 followed by X and Y, so a 256-bit
            // curve such as secp256r1 yields 65 bytes.
            byte[] publicKey = publicKeyParameters.getQ().getEncoded(false);
            // toByteArray is minimal two's complement, so the length varies. A scalar with its top
            // bit set gains a leading zero byte, and a small one is shorter than the field size.
            // KeyAgreement.ecdh reads it back as unsigned.
            byte[] privateKey = privateKeyParameters.getD().toByteArray();
            return new KeyPair(publicKey, privateKey);
        }
    }


}
