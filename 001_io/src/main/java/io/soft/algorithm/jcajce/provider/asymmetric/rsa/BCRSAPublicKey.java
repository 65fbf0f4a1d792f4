package io.soft.algorithm.jcajce.provider.asymmetric.rsa;

import org.bouncycastle.crypto.params.RSAKeyParameters;

import java.math.BigInteger;

/**
 * An RSA public key made from generated key parameters.
 */
public class BCRSAPublicKey {
    private final RSAKeyParameters key;

    public BCRSAPublicKey(RSAKeyParameters key) {
        this.key = key;
    }

    public BigInteger getModulus() {
        return key.getModulus();
    }
}
