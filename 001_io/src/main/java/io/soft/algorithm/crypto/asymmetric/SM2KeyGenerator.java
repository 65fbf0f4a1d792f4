/*
 * Draws a random SM2 key pair on the shared DOMAIN curve with a fresh SecureRandom per call and
 * wraps the two halves as java.security keys in the raw encodings of SM2PublicKey and
 * SM2PrivateKey.
 */
package io.soft.algorithm.crypto.asymmetric;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;

import java.security.KeyPair;
import java.security.SecureRandom;

/**
 * Generates SM2 key pairs on the curve sm2p256v1.
 */
public class SM2KeyGenerator {

    public KeyPair generateKeyPair() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(SM2Algorithm.DOMAIN, new SecureRandom()));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        ECPublicKeyParameters publicKey = (ECPublicKeyParameters) pair.getPublic();
        ECPrivateKeyParameters privateKey = (ECPrivateKeyParameters) pair.getPrivate();
        // Q is stored as 64 bytes x||y and d as 32 bytes, so getEncoded on each gives a fixed
        // length whatever leading zeros the numbers have.
        return new KeyPair(new SM2PublicKey(publicKey.getQ()), new SM2PrivateKey(privateKey.getD()));
    }
}
