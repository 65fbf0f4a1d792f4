/*
 * Wraps an RSA key pair held as raw byte arrays and routes signing, verification, encryption and
 * decryption through the v1 Signature and Cipher factories. A pair comes either from
 * KeyPairGenerator or from caller-supplied bytes, and both factory methods end in the private
 * constructor. Private-key operations (sign, decrypt) and public-key operations (verify, encrypt)
 * each build a fresh Signature or Cipher per call, so no engine state is shared between calls.
 */
package io.soft.algorithm.api;

import io.soft.algorithm.api.v1.Algorithm;
import io.soft.algorithm.api.v1.Cipher;
import io.soft.algorithm.api.v1.KeyPair;
import io.soft.algorithm.api.v1.KeyPairGenerator;
import io.soft.algorithm.api.v1.Mode;
import io.soft.algorithm.api.v1.Signature;
import io.soft.algorithm.util.Checker;

public class RSA {
    /**
     * Kept by reference: getPublicKey and getPrivateKey return these same arrays, so changes a
     * caller makes to them reach later operations.
     */
    private final byte[] publicKey;
    private final byte[] privateKey;
    private RSA(byte[] publicKey, byte[] privateKey){
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }
    public byte[] getPublicKey(){
        return this.publicKey;
    }
    public byte[] getPrivateKey(){
        return this.privateKey;
    }
    /**
     * Generates a new pair with the given modulus size and public exponent, then wraps its two
     * byte arrays through the byte-array factory.
     */
    public static RSA newInstance(int bits, int publicExponent){
        KeyPairGenerator generator = KeyPairGenerator.getRSA(bits, publicExponent);
        KeyPair pair = generator.generator();
        return RSA.newInstance(pair.getPublicKey(), pair.getPrivateKey());
    }
    public static RSA newInstance(byte[] publicKey, byte[] privateKey){
        return new RSA(publicKey,privateKey);
    }
    public byte[] sign(byte[] data){
        Signature signature = Signature.getInstance(Algorithm.RSA, Algorithm.NONE);
        return signature.sign(privateKey, data);
    }
    public boolean verify(byte[] sign, byte[] data){
        Signature signature = Signature.getInstance(Algorithm.RSA, Algorithm.NONE);
        return signature.verify(publicKey, data, sign);
    }
    public byte[] sign(byte[] data, DigestAlg digest){
        Checker.check(digest != null, "Illegal argument `digest`: digest must not be null.");
        // The digest is mapped by constant name, so each DigestAlg used here needs an Algorithm
        // constant with the same name, or Enum.valueOf throws IllegalArgumentException. Checker
        // guards digest before digest.name() is called.
        Signature signature = Signature.getInstance(Algorithm.RSA, Algorithm.valueOf(digest.name()));
        return signature.sign(privateKey, data);
    }
    public boolean verify(byte[] sign, byte[] data, DigestAlg digest){
        Checker.check(digest != null, "Illegal argument `digest`: digest must not be null.");
        Signature signature = Signature.getInstance(Algorithm.RSA, Algorithm.valueOf(digest.name()));
        return signature.verify(publicKey, data, sign);
    }
    public byte[] encrypt(byte[] data, RSAPadding padding){
        Checker.check(padding != null, "Illegal argument `padding`: padding must not be null.");
        Cipher cipher = Cipher.getInstance(Algorithm.RSA, Mode.NONE, padding);
        return cipher.encrypt(publicKey, data);
    }
    public byte[] decrypt(byte[] data, RSAPadding padding){
        Checker.check(padding != null, "Illegal argument `padding`: padding must not be null.");
        Cipher cipher = Cipher.getInstance(Algorithm.RSA, Mode.NONE, padding);
        return cipher.decrypt(privateKey, data);
    }

}
