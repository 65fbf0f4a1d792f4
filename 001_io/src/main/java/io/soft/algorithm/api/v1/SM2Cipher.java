/*
 * Adapts SM2Algorithm to the Cipher interface for one-shot public-key encryption and private-key
 * decryption of byte arrays. IV, AAD, stream and file operations all throw
 * AlgorithmCallingException. Keys arrive as raw big-endian bytes, are checked for fixed lengths
 * and are handed to SM2Algorithm as hex strings.
 */
package io.soft.algorithm.api.v1;

import io.soft.algorithm.crypto.asymmetric.SM2Algorithm;
import io.soft.algorithm.exception.AlgorithmCallingException;
import io.soft.algorithm.util.Checker;
import io.soft.algorithm.util.Hex;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * 实现基于SM2算法的非对称密码
 * </p>
 *
 */
class SM2Cipher extends Cipher {

  /*
   * (non-Javadoc)
   *
   * @see io.soft.algorithm.api.v1.Cipher#setIv(byte[])
   */
  @Override
  public io.soft.algorithm.api.v1.Cipher setIv(byte[] iv) {
    throw new AlgorithmCallingException("Can not support set iv with SM2."); // 不支持
  }

  /*
   * (non-Javadoc)
   *
   * @see io.soft.algorithm.api.v1.Cipher#setAad(byte[])
   */
  @Override
  public io.soft.algorithm.api.v1.Cipher setAad(byte[] aad) {
    throw new AlgorithmCallingException("Can not support set aad with SM2."); // 不支持
  }

  /*
   * (non-Javadoc)
   *
   * @see io.soft.algorithm.api.v1.Cipher#encrypt(byte[], byte[])
   */
  @Override
  public byte[] encrypt(byte[] key, byte[] data) {
    Checker.check(key != null, "Illegal Argument: SM2 public key can not be null.");
    // 目前SM2的串化方式是未加密公钥和未加密私钥的大端串化方法，无加密,所以公钥32 * 2 = 64字节
    Checker.check(key.length == 64, "Illegal Argument: the size of SM2 public key must be 64 bytes.");
    Checker.check(data != null, "Illegal Argument: the data length used for SM2 encryption can not be null.");
    Checker.check(data.length != 0, "Illegal Argument: the data length used for encryption must be greater than zero byte.");
    // Hex.encode gives two characters per byte, so the 64-byte key becomes 128 characters; its
    // first 32 bytes and its last 32 bytes go to SM2Algorithm as two separate 64-character
    // strings.
    String sm2Key = Hex.encode(key);
    try {
      return SM2Algorithm.encrypt(sm2Key.substring(0, 64), sm2Key.substring(64, 128), data);
    } catch (AlgorithmCallingException e) {
      throw new AlgorithmCallingException("Failed to encrypt data using SM2 public key.");
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see io.soft.algorithm.api.v1.Cipher#decrypt(byte[], byte[])
   */
  @Override
  public byte[] decrypt(byte[] key, byte[] data) {
    // 目前SM2的串化方式是未加密公钥和未加密私钥的大端串化方法，无加密,所以密钥32字节
    Checker.check(key != null, "Illegal Argument: sm2 private key cannot be NULL.");
    Checker.check(key.length == 32, "Illegal Argument: SM2 private key error, must be 32 bytes.");
    Checker.check(data != null, "Illegal Argument: the data for sm2 decrypt  cannot be NULL.");
    // Ciphertext shorter than 96 bytes is refused before any decryption is attempted.
    Checker.check(data.length >= 96, "Illegal Argument: the length of sm2 decrypt data must be more than 95 byte.");
    try {
      // The whole 32-byte private key goes in as one 64-character hex string.
      return SM2Algorithm.decrypt(Hex.encode(key), data);
    } catch (Exception e) {
      // Any failure, including malformed ciphertext, is wrapped with its cause kept.
      throw new AlgorithmCallingException("Failed to decrypt data using SM2 private key.", e);
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see io.soft.algorithm.api.v1.Cipher#encrypt(byte[], java.io.InputStream, java.io.OutputStream)
   */
  @Override
  public void encrypt(byte[] key, InputStream plainStream, OutputStream cipherStream) {
    // SM2 here works on whole byte arrays only; all stream and file variants throw
    // unconditionally.
    throw new AlgorithmCallingException("SM2 cipher does not support streaming data.");
  }

  /*
   * (non-Javadoc)
   *
   * @see io.soft.algorithm.api.v1.Cipher#decrypt(byte[], java.io.InputStream, java.io.OutputStream)
   */
  @Override
  public void decrypt(byte[] key, InputStream cipherStream, OutputStream plainStream) {
    throw new AlgorithmCallingException("SM2 cipher does not support streaming data.");
  }

  /*
   * (non-Javadoc)
   *
   * @see io.soft.algorithm.api.v1.Cipher#encrypt(byte[], java.io.File, java.io.File)
   */
  @Override
  public void encrypt(byte[] key, File plainFile, File cipherFile) {
    throw new AlgorithmCallingException("SM2 cipher does not support file data.");
  }

  /*
   * (non-Javadoc)
   *
   * @see io.soft.algorithm.api.v1.Cipher#decrypt(byte[], java.io.File, java.io.File)
   */
  @Override
  public void decrypt(byte[] key, File cipherFile, File plainFile) {
    throw new AlgorithmCallingException("SM2 cipher does not support file data.");
  }

}
