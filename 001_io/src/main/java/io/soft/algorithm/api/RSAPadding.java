/*
 * Lists the padding schemes that RSA.encrypt and RSA.decrypt pass to the Cipher factory.
 */
package io.soft.algorithm.api;

public enum RSAPadding implements DataPadding{
    NoPadding, PKCS1Padding, OAEPWithMGFAndSHA256Padding;
}
