package io.soft.algorithm.api;

/**
 * A padding that Cipher.getInstance takes: Padding for the block ciphers and SM2, RSAPadding for RSA.
 */
public interface DataPadding {
}
