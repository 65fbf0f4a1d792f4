/*
 * Base type for symmetric keys: static factories check the algorithm and key length, then pick the
 * concrete subclass, which implements the ECB, CBC, OFB, CFB, CTR and GCM operations. The
 * bit-length factory fills a random byte array and hands it to the byte-array factory, so both
 * paths share the per-algorithm dispatch.
 */
package io.soft.algorithm.api;

import io.soft.algorithm.exception.AlgorithmCallingException;
import io.soft.algorithm.util.Checker;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public abstract class SymmetricKey {
    protected final SymmetricAlg alg;
    /**
     * Raw key bytes, held by reference and returned as they are by getValue.
     */
    protected final byte[] value;
    protected SymmetricKey(SymmetricAlg alg, byte[] value){
        this.alg = alg;
        this.value = value;
    }

    /**
     * generate a random symmetric key.
     * A key generated elsewhere can be wrapped with SymmetricKey.newInstance(alg, value).
     * @param alg The algorithm to use.
     * @param bits The bits length.
     * @return A SymmetricKey object.
     */
    public static SymmetricKey newInstance(SymmetricAlg alg, int bits){
        Checker.check(alg != null, "Illegal argument `alg`: alg must not be null.");
        // For example, bits = 128 gives a 16-byte key below, while bits = 100 fails here because
        // 100 % 8 = 4.
        Checker.check(bits % 8 == 0, "The value of bits must be a multiple of 8.");
        if(alg == SymmetricAlg.DES){
            Checker.check(bits == 64 || bits == 128 || bits == 192,
                    "Illegal argument 'bits':3DES algorithm key length must be 64 bits or 128 bits or 192 bits.");
        }
        if(alg == SymmetricAlg.AES){
            Checker.check( bits == 256 || bits == 128 || bits == 192,
                    "Illegal argument 'bits':AES algorithm key length must be 128 bits or 192 bits or 256 bits.");
        }
        if(alg == SymmetricAlg.SM4){
            Checker.check( bits == 128,
                    "Illegal argument 'bits':SM4 algorithm key length must be 128 bits.");
        }
        byte[] value = new byte[bits/8];
        try {
            // SHA1PRNG is requested by name; if no provider offers it, the
            // NoSuchAlgorithmException is rethrown as AlgorithmCallingException.
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
            secureRandom.nextBytes(value);
        } catch (NoSuchAlgorithmException e) {
            throw new AlgorithmCallingException("Generate random key failed.", e);
        }
        // The generated bytes go through the byte-array factory, so SM4's 16-byte check runs again
        // on them.
        return newInstance(alg, value);
    }

    /**
     * Length rules differ per branch: SM4 demands exactly 16 bytes, DES only a non-null array, and
     * AES goes to its subclass with no check in this method.
     */
    public static SymmetricKey newInstance(SymmetricAlg alg, byte[] value){
        Checker.check(alg != null, "Illegal argument `alg`: alg must not be null.");
        switch (alg){
            case SM4:
                Checker.check(value != null && value.length == 16,
                    "Illegal argument: SM4 algorithm key length must be 128 bits.");
                return new SM4SymmetricKey(alg, value);
            case AES: return new AESSymmetricKey(alg, value);
            case DES:
                Checker.check(value != null, "Illegal argument: the key for 3DES algorithm can not be null.");
                return new DESedeSymmetricKey(alg, value);
            // Reached only by a SymmetricAlg constant not handled in the cases above.
            default:
                throw new AlgorithmCallingException("Can not support algorithm %s.", alg.name());
        }
    }
    public abstract byte[] encryptECB(byte[] data, Padding padding);
    public abstract byte[] decryptECB(byte[] data, Padding padding);
    public abstract byte[] encryptCBC(byte[] data, byte[] iv, Padding padding);
    public abstract byte[] decryptCBC(byte[] data, byte[] iv, Padding padding);
    public abstract byte[] encryptOFB(byte[] data, byte[] iv, Padding padding);
    public abstract byte[] decryptOFB(byte[] data, byte[] iv, Padding padding);
    public abstract byte[] encryptCFB(byte[] data, byte[] iv, Padding padding);
    public abstract byte[] decryptCFB(byte[] data, byte[] iv, Padding padding);
    public abstract byte[] encryptCTR(byte[] data, byte[] iv, Padding padding);
    public abstract byte[] decryptCTR(byte[] data, byte[] iv, Padding padding);
    /**
     * The CTR overloads without an iv leave the counter block to the subclass; SM4SymmetricKey
     * uses 16 zero bytes.
     */
    public abstract byte[] encryptCTR(byte[] data, Padding padding);
    public abstract byte[] decryptCTR(byte[] data, Padding padding);
    public abstract byte[] encryptGCM(byte[] data, byte[] iv, byte[] aad);
    public abstract byte[] decryptGCM(byte[] data, byte[] iv, byte[] aad);
    public abstract byte[] encryptGCM(byte[] data, byte[] iv);
    public abstract byte[] decryptGCM(byte[] data, byte[] iv);
    public SymmetricAlg getAlg(){
        return this.alg;
    }

    public byte[] getValue() {
        return value;
    }
}
