package io.soft.algorithm.api;

/**
 * The paddings of the block ciphers.
 * OptionalZeroPadding pads with zeros only when the data is not block size aligned.
 */
public enum Padding implements DataPadding {
    NoPadding, PKCS5Padding, PKCS7Padding, ZeroPadding, OptionalZeroPadding, Ansix923Padding,
    ISO_ICE_7816d4Padding, ISO10126Padding;
}
