/*
 * Wraps an SM2 scalar d as a java.security.PrivateKey whose encoding is fixed at construction.
 */
package io.soft.algorithm.crypto.asymmetric;

import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.PrivateKey;

/**
 * SM2 private key, encoded as its 32-byte big-endian d, left-padded with zeros.
 */
public class SM2PrivateKey implements PrivateKey {
    private static final long serialVersionUID = 1L;

    private final byte[] encoded;

    public SM2PrivateKey(BigInteger d) {
        // asUnsignedByteArray left-pads a smaller d with zeros and throws if d needs more than 32
        // bytes.
        this.encoded = BigIntegers.asUnsignedByteArray(32, d);
    }

    @Override
    public String getAlgorithm() {
        return "SM2";
    }

    @Override
    public String getFormat() {
        return "RAW";
    }

    @Override
    public byte[] getEncoded() {
        return encoded.clone();
    }
}
