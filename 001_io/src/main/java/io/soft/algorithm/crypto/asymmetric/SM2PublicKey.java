package io.soft.algorithm.crypto.asymmetric;

import org.bouncycastle.math.ec.ECPoint;

import java.security.PublicKey;
import java.util.Arrays;

/**
 * SM2 public key, encoded as the 64 bytes x||y of its point.
 */
public class SM2PublicKey implements PublicKey {
    private static final long serialVersionUID = 1L;

    private final byte[] encoded;

    public SM2PublicKey(ECPoint q) {
        byte[] point = q.getEncoded(false);
        // drop the 04 prefix of the uncompressed point
        this.encoded = Arrays.copyOfRange(point, 1, point.length);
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
