/*
 * Defines the common cipher API and a factory that checks the algorithm, mode and padding
 * combination before building the concrete cipher. An instance is configured through setIv and
 * setAad, which return the same object for chaining, and is then used for byte-array, stream or
 * file operations. SM2 and RSA take no block mode. AES, DESede and SM4 require one, and DESede
 * also refuses GCM.
 */
package io.soft.algorithm.api.v1;

import io.soft.algorithm.api.DataPadding;
import io.soft.algorithm.api.Padding;
import io.soft.algorithm.api.RSAPadding;
import io.soft.algorithm.exception.AlgorithmCallingException;
import io.soft.algorithm.util.Checker;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class Cipher {

    /**
     * The padding is cast to the type each cipher expects, so RSA needs an RSAPadding and the
     * block ciphers need a Padding; a mismatched type fails with ClassCastException. Every other
     * Algorithm value, ECC included, is rejected.
     */
    public static Cipher getInstance(Algorithm alg, Mode mode, DataPadding padding) {
        switch (alg) {
            case SM2:
                Checker.check(padding == Padding.NoPadding, "SM2 cipher only support the NoPadding.");
                Checker.check(mode == Mode.NONE, "SM2 cipher only support the NONE mode.");
                return new SM2Cipher();
            case RSA:
                Checker.check(mode == Mode.NONE, "RSA cipher only support the NONE mode.");
                return new RSACipher((RSAPadding) padding);
            case ECC:
                throw new AlgorithmCallingException("There is no support for Algorithm ECC cipher.");
            case AES:
                Checker.check(mode != Mode.NONE, "AES cipher does not support Mode.NONE.");
                Checker.check(padding != null, "the padding can not be null.");
                return new AESCipher(mode, (Padding) padding);
            case DESede:
                Checker.check(mode != Mode.NONE, "3DES cipher does not support Mode.NONE.");
                Checker.check(mode != Mode.GCM, "3DES cipher does not support GCM mode.");
                Checker.check(padding != null, "the padding can not be null.");
                return new DESedeCipher(mode, (Padding) padding);
            case SM4:
                Checker.check(mode != Mode.NONE, "SM4 cipher does not support Mode.NONE.");
                Checker.check(padding != null, "the padding can not be null.");
                return new SM4Cipher(mode, (Padding) padding);
            default:
                throw new AlgorithmCallingException("Cipher does not support this algorithm:" + alg);
        }
    }

    /**
     * Returns the cipher itself, so the IV can be set inline before encrypt or decrypt.
     */
    public abstract Cipher setIv(byte[] iv);

    public abstract Cipher setAad(byte[] aad);

    public abstract byte[] encrypt(byte[] key, byte[] data);

    public abstract byte[] decrypt(byte[] key, byte[] data);

    /**
     * The stream and file forms pair an input with an output; the AES implementation closes both
     * streams once it is done.
     */
    public abstract void encrypt(byte[] key, InputStream plainStream, OutputStream cipherStream);

    public abstract void decrypt(byte[] key, InputStream cipherStream, OutputStream plainStream);

    public abstract void encrypt(byte[] key, File plainFile, File cipherFile);

    public abstract void decrypt(byte[] key, File cipherFile, File plainFile);

}
