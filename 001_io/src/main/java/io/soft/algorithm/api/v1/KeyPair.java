/*
 * Holds an encoded public and private key as given, without copying, and hands back the same
 * arrays.
 */
package io.soft.algorithm.api.v1;

public class KeyPair {
    private final byte[] publicKey;
    private final byte[] privateKey;

    public KeyPair(byte[] pubKey, byte[] priKey){
        publicKey = pubKey;
        privateKey = priKey;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }

}
