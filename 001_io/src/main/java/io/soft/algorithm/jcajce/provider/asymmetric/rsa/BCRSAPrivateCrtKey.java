package io.soft.algorithm.jcajce.provider.asymmetric.rsa;

import io.soft.algorithm.exception.AlgorithmCallingException;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.util.PrivateKeyInfoFactory;

import java.io.IOException;

/**
 * An RSA private CRT key made from generated key parameters.
 */
public class BCRSAPrivateCrtKey {
    private final RSAPrivateCrtKeyParameters key;

    public BCRSAPrivateCrtKey(RSAPrivateCrtKeyParameters key) {
        this.key = key;
    }

    /**
     * The PKCS#8 DER encoding, which KeyFactory.getInstance("RSA") reads.
     */
    public byte[] getEncoded() {
        try {
            return PrivateKeyInfoFactory.createPrivateKeyInfo(key).getEncoded();
        } catch (IOException e) {
            throw new AlgorithmCallingException("Encode RSA private key failed.", e);
        }
    }
}
