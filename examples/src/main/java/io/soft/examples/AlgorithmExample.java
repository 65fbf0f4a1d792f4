/*
 * Every operation works on the same UTF-8 message bytes, except the digest, which takes "abc". The
 * single SM2 object holds the freshly generated pair that signs, verifies, encrypts and decrypts,
 * so each round trip needs no key exchange.
 */
package io.soft.examples;

import io.soft.algorithm.api.Padding;
import io.soft.algorithm.api.SM2;
import io.soft.algorithm.api.SymmetricAlg;
import io.soft.algorithm.api.SymmetricKey;
import io.soft.algorithm.api.v1.Algorithm;
import io.soft.algorithm.api.v1.MessageDigest;
import io.soft.algorithm.util.Hex;

import java.nio.charset.StandardCharsets;

/**
 * SM2 keys, signature and encryption, an SM4-CBC round trip and an SM3 digest, each printed.
 */
public class AlgorithmExample {

    public static void main(String[] args) {
        byte[] message = "hello, SM2/SM3/SM4".getBytes(StandardCharsets.UTF_8);

        SM2 sm2 = SM2.newInstance();
        System.out.println("SM2 public key:  " + Hex.encode(sm2.getPublicKey()));
        System.out.println("SM2 private key: " + Hex.encode(sm2.getPrivateKey()));

        byte[] sign = sm2.sign(message);
        System.out.println("SM2 signature:   " + Hex.encode(sign));
        // verify takes the signature first and the signed message second.
        System.out.println("SM2 verified:    " + sm2.verify(sign, message));

        byte[] cipherText = sm2.encrypt(message);
        System.out.println("SM2 ciphertext:  " + Hex.encode(cipherText));
        System.out.println("SM2 decrypted:   " + new String(sm2.decrypt(cipherText), StandardCharsets.UTF_8));

        SymmetricKey sm4 = SymmetricKey.newInstance(SymmetricAlg.SM4, 128);
        // SM4 works in 16-byte blocks, so the CBC IV is 16 bytes. decryptCBC must get this same IV
        // and padding, or the round trip does not give the message back.
        byte[] iv = new byte[16];
        byte[] sm4CipherText = sm4.encryptCBC(message, iv, Padding.PKCS7Padding);
        System.out.println("SM4-CBC key:     " + Hex.encode(sm4.getValue()));
        System.out.println("SM4-CBC cipher:  " + Hex.encode(sm4CipherText));
        System.out.println("SM4-CBC plain:   "
                + new String(sm4.decryptCBC(sm4CipherText, iv, Padding.PKCS7Padding), StandardCharsets.UTF_8));

        byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
        System.out.println("SM3(\"abc\"):      " + Hex.encode(MessageDigest.getInstance(Algorithm.SM3).digest(abc)));
    }
}
