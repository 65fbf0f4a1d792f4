/*
 * Runs AES over BouncyCastle in ECB, CBC, OFB, CFB, CTR and GCM on whole byte arrays in one pass.
 * The non-GCM methods check the data, build the mode's block cipher and pass it to selectMode,
 * which checks the key, wraps the cipher with or without padding, initialises it with or without
 * an IV, and runs processBytes then doFinal. GCM has its own path with a 128-bit authentication
 * tag.
 */
package io.soft.algorithm.crypto.symmetric;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.modes.OFBBlockCipher;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import io.soft.algorithm.exception.AlgorithmCallingException;
import io.soft.algorithm.util.Checker;

/**
 * AES算法.
 */
public class AES {

    /**
     * 加解密.
     *
     * @param blockCipher    aes引擎
     * @param key            AES密钥
     * @param plaintext      待处理信息
     * @param iv             iv信息，如果需要
     * @param forEncryption  true - 加密； false - 解密
     * @param padding        Padding模式，如果需要
     * @return 加解密后的结果
     */
    public static byte[] selectMode(BlockCipher blockCipher, byte[] key,
                                    byte[] plaintext, byte[] iv,
                                    boolean forEncryption,
                                    BlockCipherPadding padding) {
        Checker.check(key != null, "AES secret key cannot be null.");
        // Key length picks the variant: 16, 24 or 32 bytes for AES-128, AES-192 or AES-256.
        Checker.check(key.length == 16 || key.length == 24 || key.length == 32,
                "AES secret key error, must be 16, 24 or 32 bytes.");
        BufferedBlockCipher bufferedCipher;
        /* padding模式 */
        if (padding == null) {
            bufferedCipher = new BufferedBlockCipher(blockCipher);
        } else {
            bufferedCipher = new PaddedBufferedBlockCipher(blockCipher, padding);
        }
        KeyParameter kp = new KeyParameter(key);
        // A null iv initialises with the key alone, which is what ECB always passes; a non-null iv
        // is wrapped with the key in ParametersWithIV.
        if (iv == null) {
            bufferedCipher.init(forEncryption, kp);
        } else {
            CipherParameters cipherParameters = new ParametersWithIV(kp, iv);
            bufferedCipher.init(forEncryption, cipherParameters);

        }
        // getOutputSize reserves room for the largest result; 20 bytes encrypted with padding need
        // 32.
        byte[] out = new byte[bufferedCipher.getOutputSize(plaintext.length)];
        int len = bufferedCipher.processBytes(plaintext, 0, plaintext.length, out, 0);
        int resultLen;
        try {
            // doFinal writes what processBytes held back and returns its length; a bad padding on
            // decryption raises InvalidCipherTextException, wrapped below.
            resultLen = bufferedCipher.doFinal(out, len);
        } catch (InvalidCipherTextException e) {
            throw new AlgorithmCallingException("AES cipher failed.", e);
        }
        if (!forEncryption && padding != null) {
            // 解密后去掉填充部分
            byte[] res = new byte[(out.length / 16 - 1) * 16 + resultLen];
            System.arraycopy(out, 0, res, 0, res.length);
            return res;
        }
        // Encryption, and decryption without padding, return the whole buffer as sized by
        // getOutputSize.
        return out;
    }



    /**
     * 填充明文的主方法，块加密.
     *
     * @param data        输入明文
     * @param key         密钥
     * @return 经过aes加密的结果
     * @throws AlgorithmCallingException 算法调用异常
     */
    public static byte[] doFinalWithECB(byte[] data, byte[] key,
                                        boolean forEncryption,
                                        BlockCipherPadding padding)
            throws AlgorithmCallingException {
        Checker.check(data != null,
                "the plain text for AES cipher cannot be null.");
        // Without padding, ECB needs data in 16-byte multiples; with a padding any length,
        // including zero, is accepted.
        Checker.check(data.length % 16 == 0 || padding != null,
                "the length of plain text for AES cipher not block size aligned.");
        BlockCipher blockCipher = new AESEngine();
        return selectMode(blockCipher, key, data, null, forEncryption, padding);
    }

    /**
     * 填充明文的主方法，块加密.
     *
     * @param data        输入明文
     * @param key         密钥
     * @param iv          iv信息
     * @return 经过aes加密的结果
     * @throws AlgorithmCallingException 算法调用异常
     */
    public static byte[] doFinalWithCBC(byte[] data, byte[] key, byte[] iv,
                                        boolean forEncryption,
                                        BlockCipherPadding padding)
            throws AlgorithmCallingException {
        Checker.check(data != null,
                "the plain text for AES cipher cannot be null.");
        Checker.check(data.length % 16 == 0 || padding != null,
                "the length of plain text for AES cipher not block size aligned.");
        // The CBC wrapper chains each block to the previous ciphertext, starting from iv.
        BlockCipher blockCipher = new CBCBlockCipher(new AESEngine());
        return selectMode(blockCipher, key, data, iv, forEncryption, padding);
    }

    /**
     * 填充明文的主方法，块加密.
     *
     * @param plaintext   输入明文
     * @param key         密钥
     * @param iv          初始向量
     * @return 经过aes加密的结果
     * @throws AlgorithmCallingException 算法调用异常
     */
    public static byte[] doFinalWithOFB(byte[] plaintext, byte[] key, byte[] iv,
                                        boolean forEncryption,
                                        BlockCipherPadding padding)
            throws AlgorithmCallingException {
        Checker.check(plaintext != null,
                "the plain text for AES cipher cannot be null.");
        // OFB and CFB skip the block-alignment check that ECB, CBC and CTR make; 128 is the
        // feedback size in bits, one full 16-byte AES block.
        BlockCipher blockCipher = new OFBBlockCipher(new AESEngine(), 128);
        return selectMode(blockCipher, key, plaintext, iv, forEncryption, padding);
    }

    /**
     * 填充明文的主方法，块加密.
     *
     * @param plaintext   输入明文
     * @param key         密钥
     * @return 经过aes加密的结果
     * @throws AlgorithmCallingException 算法调用异常
     */
    public static byte[] doFinalWithCFB(byte[] plaintext, byte[] key, byte[] iv,
                                        boolean forEncryption,
                                        BlockCipherPadding padding)
            throws AlgorithmCallingException {
        Checker.check(plaintext != null,
                "the plain text for AES cipher cannot be null.");
        // Same 128-bit full-block feedback as OFB.
        BlockCipher blockCipher = new CFBBlockCipher(new AESEngine(), 128);
        return selectMode(blockCipher, key, plaintext, iv, forEncryption, padding);
    }

    /**
     * 填充明文的主方法，块加密.
     *
     * @param plaintext   输入明文
     * @param key         密钥
     * @return 经过aes加密的结果
     * @throws AlgorithmCallingException 算法调用异常
     */
    public static byte[] doFinalWithCTR(byte[] plaintext, byte[] key, byte[] iv,
                                        boolean forEncryption,
                                        BlockCipherPadding padding)
            throws AlgorithmCallingException {
        Checker.check(plaintext != null,
                "the plain text for AES cipher cannot be null.");
        Checker.check(plaintext.length % 16 == 0 || padding != null,
                "the length of plain text for AES cipher not block size aligned.");
        // SICBlockCipher is the BouncyCastle counter mode: iv is the starting counter, incremented
        // for each 16-byte block.
        BlockCipher blockCipher = new SICBlockCipher(new AESEngine());
        return selectMode(blockCipher, key, plaintext, iv, forEncryption, padding);
    }

    /**
     * aes GCM模式.
     *
     * @param input        待加解密的数据
     * @param key          密钥
     * @param iv           iv信息
     * @param aad          附加的数据
     * @return 加解密结果
     */
    public static byte[] doFinalWithGCM(byte[] input, byte[] key, byte[] iv,
                                        byte[] aad, boolean forEncryption) {
        Checker.check(key != null, "AES secret key cannot be null.");
        Checker.check(key.length == 16 || key.length == 24 || key.length == 32,
                "the aes key for GCM mode must be 16, 24 or 32 byte.");
        Checker.check(input != null,
                "the data for aes cipher with gcm mode can not be null.");
        GCMBlockCipher blockCipher = new GCMBlockCipher(new AESEngine());
        KeyParameter keyParameter = new KeyParameter(key);
        // 16 * 8 is a 128-bit tag, so encryption output is the input length plus 16, and
        // decryption input must include the tag.
        CipherParameters cipherParameters = new AEADParameters(
                keyParameter, 16 * 8, iv, aad);
        blockCipher.init(forEncryption, cipherParameters);
        byte[] out = new byte[blockCipher.getOutputSize(input.length)];
        int len = blockCipher.processBytes(input, 0, input.length, out, 0);
        try {
            // On decryption doFinal checks the tag after all data, so a wrong key, iv or aad, or
            // altered data, fails here as AlgorithmCallingException.
            blockCipher.doFinal(out, len);
        } catch (InvalidCipherTextException e) {
            throw new AlgorithmCallingException("AES GCM cipher failed.", e);
        }
        // Returned whole; for decryption its size is the input length minus the 16-byte tag, so 48
        // bytes in give 32 out.
        return out;

    }

}
