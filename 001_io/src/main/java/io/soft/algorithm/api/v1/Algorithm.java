/*
 * Names the algorithms; Cipher.getInstance builds ciphers only for SM2, RSA, AES, DESede and SM4.
 */
package io.soft.algorithm.api.v1;

public enum Algorithm {
    NONE, SM2, ECC, RSA, SM9, SM4, AES, DESede, SM3, MD5, SHA1, SHA224, SHA256, SHA384, SHA512
}
