package io.soft.algorithm.api.v1;

/**
 * the modes of Symmetric encryption algorithm.
 * CBC:cipher block chaining.
 * ECB:electronic code book.
 * GCM:Galois/Counter mode.
 * OFB:output feedback mode.
 * CFB:cipher feedback mode.
 * CTR:Counter mode.
 * NONE: no mode.
 * */
public enum Mode {
    ECB,
    CBC,
    GCM,
    OFB,
    CFB,
    CTR,
    /**
     * NONE means no block mode is applied.
     */
    NONE
}
