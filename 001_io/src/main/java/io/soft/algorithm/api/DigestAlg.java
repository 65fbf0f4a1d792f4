package io.soft.algorithm.api;

/**
 * The digests an RSA signature can be made with; each name is also an Algorithm name.
 */
public enum DigestAlg {
    MD5, SHA1, SHA224, SHA256, SHA384, SHA512
}
