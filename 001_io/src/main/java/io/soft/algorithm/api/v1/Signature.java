/*
 * Chooses a signature implementation by algorithm and exposes sign and verify over byte arrays,
 * streams and files, each taking raw key bytes. Options such as user ID or curve go through
 * chainable setters.
 */
package io.soft.algorithm.api.v1;

import io.soft.algorithm.exception.AlgorithmCallingException;

import java.io.File;
import java.io.InputStream;

public abstract class Signature {

    /**
     * hash is the digest applied before signing; SM2 ignores it and always uses SM3.
     */
    public static Signature getInstance(Algorithm alg, Algorithm hash) {
        // Only SM2, RSA and ECC are accepted; any other Algorithm throws
        // AlgorithmCallingException.
        switch (alg) {
            case SM2:
                return new SM2Signature();
            case RSA:
                return new RSASignature(hash);
            case ECC:
                return new ECCSignature(hash);
            default:
                throw new AlgorithmCallingException("Signature does not support this algorithm:" + alg);
        }
    }

    /**
     * Default is a no-op that returns this so calls can be chained; subclasses that use a user ID
     * override it.
     */
    public Signature setUserID(byte[] userID) {
        return this;
    }

    public Signature setCurve(String curve) {
        return this;
    }

    public abstract byte[] sign(byte[] privateKey, byte[] data);

    public abstract boolean verify(byte[] publicKey, byte[] data, byte[] sign);

    public abstract byte[] sign(byte[] privateKey, InputStream stream);

    public abstract boolean verify(byte[] publicKey, InputStream stream, byte[] sign);

    public abstract byte[] sign(byte[] privateKey, File file);

    public abstract boolean verify(byte[] publicKey, File file, byte[] sign);

}
