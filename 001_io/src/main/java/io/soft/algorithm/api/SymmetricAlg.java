/*
 * Names the three symmetric algorithms that SymmetricKey.newInstance dispatches on.
 */
package io.soft.algorithm.api;

public enum SymmetricAlg {
    AES, DES, SM4
}
