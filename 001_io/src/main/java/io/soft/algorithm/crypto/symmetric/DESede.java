/*
 * Runs Triple DES (DESede) over a byte array in ECB, CBC, OFB, CFB or CTR mode, with optional
 * padding, in either direction. Each public doFinalWith… method checks its input, wraps a fresh
 * DESedeEngine in the mode it stands for, and hands it to selectMode. selectMode widens an 8-byte
 * key to 24 bytes, wraps the engine in a buffered cipher, with padding when one is given, then
 * runs it in one pass. No state is kept between calls, because each call builds its own engine and
 * cipher.
 */
package io.soft.algorithm.crypto.symmetric;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.modes.OFBBlockCipher;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import io.soft.algorithm.exception.AlgorithmCallingException;
import io.soft.algorithm.util.Checker;

/**
 * 3DES(DESede)算法.
 */
public class DESede {

    /**
     * 加解密.
     *
     * @param blockCipher    3des引擎
     * @param key            3DES密钥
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
        // The key must exist and be one, two or three DES keys long; 16 bytes is two-key Triple
        // DES, which DESedeEngine takes as it is.
        Checker.check(key != null, "3DES secret key cannot be null.");
        Checker.check(key.length == 8 || key.length == 16 || key.length == 24,
                "3DES secret key error, must be 8, 16 or 24 bytes.");
        // With K||K||K the encrypt-decrypt-encrypt steps cancel to one DES encryption under K, so
        // an 8-byte key gives plain DES results.
        if (key.length == 8) {
            // 单DES密钥K按K||K||K使用
            byte[] tripleKey = new byte[24];
            // Three copies of bytes 0..7 land at offsets 0, 8 and 16 of the 24-byte key.
            for (int i = 0; i < 3; i++) {
                System.arraycopy(key, 0, tripleKey, i * 8, 8);
            }
            // Only the local reference changes, so the caller's 8-byte array is left as it was.
            key = tripleKey;
        }
        // The padded cipher adds padding on encryption and strips it on decryption; the plain one
        // leaves the data as it is.
        BufferedBlockCipher bufferedCipher;
        /* padding模式 */
        if (padding == null) {
            bufferedCipher = new BufferedBlockCipher(blockCipher);
        } else {
            bufferedCipher = new PaddedBufferedBlockCipher(blockCipher, padding);
        }
        KeyParameter kp = new KeyParameter(key);
        // ECB passes no IV, so only the key goes in; the other modes take the IV alongside it.
        if (iv == null) {
            bufferedCipher.init(forEncryption, kp);
        } else {
            CipherParameters cipherParameters = new ParametersWithIV(kp, iv);
            bufferedCipher.init(forEncryption, cipherParameters);

        }
        // The buffer is sized before any data goes in; for padded encryption of 20 bytes this is
        // 24, and for padded decryption of 24 bytes it is also 24.
        byte[] out = new byte[bufferedCipher.getOutputSize(plaintext.length)];
        // processBytes writes whole blocks now and may hold back the last one; len counts what was
        // written, and doFinal appends after it.
        int len = bufferedCipher.processBytes(plaintext, 0, plaintext.length, out, 0);
        int resultLen;
        try {
            // doFinal flushes the held-back bytes and, when padding is set, adds or removes it;
            // resultLen is what it wrote in this step alone.
            resultLen = bufferedCipher.doFinal(out, len);
        } catch (InvalidCipherTextException e) {
            // Padding that does not check out on decryption shows up here as the unchecked
            // AlgorithmCallingException.
            throw new AlgorithmCallingException("3DES cipher failed.", e);
        }
        // The buffer still holds the full ciphertext length. With 24 bytes of ciphertext, 16 are
        // written by processBytes and, say, 3 by doFinal, so the result is (24/8 - 1)*8 + 3 = 19
        // bytes.
        if (!forEncryption && padding != null) {
            // 解密后去掉填充部分
            byte[] res = new byte[(out.length / 8 - 1) * 8 + resultLen];
            // The buffer is returned untrimmed for encryption and for unpadded decryption, so its
            // length is the one getOutputSize gave.
            System.arraycopy(out, 0, res, 0, res.length);
            return res;
        }
        return out;
    }



    /**
     * 填充明文的主方法，块加密.
     *
     * @param data        输入明文
     * @param key         密钥
     * @return 经过3des加密的结果
     * @throws AlgorithmCallingException 算法调用异常
     */
    public static byte[] doFinalWithECB(byte[] data, byte[] key,
                                        boolean forEncryption,
                                        BlockCipherPadding padding)
            throws AlgorithmCallingException {
        // ECB: each 8-byte block is enciphered on its own and no IV is used. Without padding, the
        // data must be a whole number of 8-byte blocks.
        Checker.check(data != null,
                "the plain text for 3DES cipher cannot be null.");
        Checker.check(data.length % 8 == 0 || padding != null,
                "the length of plain text for 3DES cipher not block size aligned.");
        // The bare engine is the ECB mode, and selectMode gets a null IV.
        BlockCipher blockCipher = new DESedeEngine();
        return selectMode(blockCipher, key, data, null, forEncryption, padding);
    }

    /**
     * 填充明文的主方法，块加密.
     *
     * @param data        输入明文
     * @param key         密钥
     * @param iv          iv信息
     * @return 经过3des加密的结果
     * @throws AlgorithmCallingException 算法调用异常
     */
    public static byte[] doFinalWithCBC(byte[] data, byte[] key, byte[] iv,
                                        boolean forEncryption,
                                        BlockCipherPadding padding)
            throws AlgorithmCallingException {
        Checker.check(data != null,
                "the plain text for 3DES cipher cannot be null.");
        Checker.check(data.length % 8 == 0 || padding != null,
                "the length of plain text for 3DES cipher not block size aligned.");
        // CBC chains each block into the next, starting from iv, and needs the same block
        // alignment as ECB when no padding is given.
        BlockCipher blockCipher = new CBCBlockCipher(new DESedeEngine());
        return selectMode(blockCipher, key, data, iv, forEncryption, padding);
    }

    /**
     * 填充明文的主方法，块加密.
     *
     * @param plaintext   输入明文
     * @param key         密钥
     * @param iv          初始向量
     * @return 经过3des加密的结果
     * @throws AlgorithmCallingException 算法调用异常
     */
    public static byte[] doFinalWithOFB(byte[] plaintext, byte[] key, byte[] iv,
                                        boolean forEncryption,
                                        BlockCipherPadding padding)
            throws AlgorithmCallingException {
        Checker.check(plaintext != null,
                "the plain text for 3DES cipher cannot be null.");
        // OFB with a 64-bit feedback size, one full DES block; no alignment check is made here.
        BlockCipher blockCipher = new OFBBlockCipher(new DESedeEngine(), 64);
        return selectMode(blockCipher, key, plaintext, iv, forEncryption, padding);
    }

    /**
     * 填充明文的主方法，块加密.
     *
     * @param plaintext   输入明文
     * @param key         密钥
     * @return 经过3des加密的结果
     * @throws AlgorithmCallingException 算法调用异常
     */
    public static byte[] doFinalWithCFB(byte[] plaintext, byte[] key, byte[] iv,
                                        boolean forEncryption,
                                        BlockCipherPadding padding)
            throws AlgorithmCallingException {
        Checker.check(plaintext != null,
                "the plain text for 3DES cipher cannot be null.");
        // CFB with 64-bit feedback, likewise without an alignment check.
        BlockCipher blockCipher = new CFBBlockCipher(new DESedeEngine(), 64);
        return selectMode(blockCipher, key, plaintext, iv, forEncryption, padding);
    }

    /**
     * 填充明文的主方法，块加密.
     *
     * @param plaintext   输入明文
     * @param key         密钥
     * @return 经过3des加密的结果
     * @throws AlgorithmCallingException 算法调用异常
     */
    public static byte[] doFinalWithCTR(byte[] plaintext, byte[] key, byte[] iv,
                                        boolean forEncryption,
                                        BlockCipherPadding padding)
            throws AlgorithmCallingException {
        Checker.check(plaintext != null,
                "the plain text for 3DES cipher cannot be null.");
        // Unlike OFB and CFB, the CTR path demands whole blocks when no padding is given.
        Checker.check(plaintext.length % 8 == 0 || padding != null,
                "the length of plain text for 3DES cipher not block size aligned.");
        // SICBlockCipher is the counter mode: iv is the starting counter block.
        BlockCipher blockCipher = new SICBlockCipher(new DESedeEngine());
        return selectMode(blockCipher, key, plaintext, iv, forEncryption, padding);
    }

}
