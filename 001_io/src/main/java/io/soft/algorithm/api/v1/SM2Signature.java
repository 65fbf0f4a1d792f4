/*
 * Signs and verifies with SM2 and SM3 through SM2Algorithm. It takes raw key bytes of fixed
 * length, hex-encodes them and passes along a user ID that stays null until setUserID is called.
 * The stream variants first hash the input with SM3 and then sign or verify that 32-byte hash as
 * if it were the message. The file variants open the file, delegate to the stream variants and
 * close it. A signature made from a stream or file therefore only verifies against that same
 * digest, not against the raw content through the byte-array methods.
 */
package io.soft.algorithm.api.v1;

import io.soft.algorithm.crypto.asymmetric.SM2Algorithm;
import io.soft.algorithm.exception.AlgorithmCallingException;
import io.soft.algorithm.util.Checker;
import io.soft.algorithm.util.Hex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * <p>
 * 基于SM2算法的签名实现
 * </p>
 *
 */
class SM2Signature extends Signature {

  /**
   * Instance state read by every sign and verify; only setUserID writes it and that setter rejects
   * null, so once set it stays non-null for the life of the instance.
   */
  private byte[] USER_ID = null; // 作为SM2的userID

  /*
   * (non-Javadoc)
   *
   * @see io.soft.algorithm.api.v1.Signature#setUserID(byte[])
   */
  @Override
  public Signature setUserID(byte[] userID) {
    Checker.check(userID != null, "the userID for SM2 signature can not be set as null");
    // The caller's array reference is stored, so later changes to that array change the ID used by
    // later calls.
    this.USER_ID = userID;
    // The superclass setter is still called, and its return value is what this method returns.
    return super.setUserID(userID);
  }

  /*
   * (non-Javadoc)
   *
   * @see io.soft.algorithm.api.v1.Signature#sign(byte[], byte[])
   */
  @Override
  public byte[] sign(byte[] privateKey, byte[] data) {
    Checker.check(privateKey != null, "the private key for sm2 sign can not be null.");
    Checker.check(data != null, "the data  for sm2 sign can not be null.");
    Checker.check(data.length != 0, "the length of sm2 sign data must be more than 0 byte.");
    // A 32-byte key becomes a 64-character hex string below.
    Checker.check(privateKey.length == 32, "the length of private key must be 32 bytes.");
    String key = Hex.encode(privateKey);
    // The message bytes, the hex key and the current USER_ID go to SM2Algorithm unchanged; a null
    // USER_ID is passed as null.
    return SM2Algorithm.simpleSignWithSM3(data, key, this.USER_ID);
  }

  /*
   * (non-Javadoc)
   *
   * @see io.soft.algorithm.api.v1.Signature#verify(byte[], byte[], byte[])
   */
  @Override
  public boolean verify(byte[] publicKey, byte[] data, byte[] sign) {
    Checker.check(publicKey != null, "the public key of sm2 signature verify can not be null.");
    Checker.check(sign != null, "the sign of sm2 signature verify can not be null.");
    Checker.check(data != null, "Illegal Argument: The data of sm2 signature can not be null.");
    Checker.check(data.length != 0, "Illegal Argument: The length of sm2 signature data must be more than 0 byte.");
    Checker.check(publicKey.length == 64, "Illegal Argument: SM2 public key error, must be 64 bytes.");
    // The signature must be exactly 64 bytes: r followed by s, 32 bytes each.
    Checker.check(sign.length == 64, "Illegal Argument: SM2 sign error, must be 64 bytes and in the format r||s.");
    String key = Hex.encode(publicKey);
    // The public key is split into its first and last 32 bytes as two 64-character hex strings,
    // the same split as in SM2Cipher.encrypt.
    return SM2Algorithm.simpleVerifyWithSM3(data, sign, key.substring(0, 64),
        key.substring(64, 128), this.USER_ID);
  }

  /*
   * (non-Javadoc)
   *
   * @see io.soft.algorithm.api.v1.Signature#sign(byte[], java.io.InputStream)
   */
  @Override
  public byte[] sign(byte[] privateKey, InputStream stream) {
    // The whole stream becomes its SM3 digest, which then passes the checks of sign(byte[],
    // byte[]) as ordinary data; the stream is not closed here.
    MessageDigest messageDigest = MessageDigest.getInstance(Algorithm.SM3);
    byte[] hash = messageDigest.digest(stream);
    return sign(privateKey, hash);
  }

  /*
   * (non-Javadoc)
   *
   * @see io.soft.algorithm.api.v1.Signature#verify(byte[], java.io.InputStream, byte[])
   */
  @Override
  public boolean verify(byte[] publicKey, InputStream stream, byte[] sign) {
    MessageDigest messageDigest = MessageDigest.getInstance(Algorithm.SM3);
    // The signature must therefore have been made over this digest, e.g. by sign(byte[],
    // InputStream) or sign(byte[], File).
    byte[] hash = messageDigest.digest(stream);
    return verify(publicKey, hash, sign);
  }

  /*
   * (non-Javadoc)
   *
   * @see io.soft.algorithm.api.v1.Signature#sign(byte[], java.io.File)
   */
  @Override
  public byte[] sign(byte[] privateKey, File file) {
    // Checked before opening, so the common errors get messages naming the path.
    Checker.check((file.exists()), "Path: %s is not exists.", file);
    Checker.check((file.isFile()), "Not Found file.Excepted file,actual directory. Path: %s", file);
    Checker.check((file.canRead()), "Path: %s can not be read.", file);
    FileInputStream inputStream = null;
    try {
      inputStream = new FileInputStream(file);
      return sign(privateKey, inputStream);
    } catch (FileNotFoundException e) {
      // Reached only if opening failed after the checks: a still-present regular file throws
      // "Unauthorized access.", otherwise the file vanished and "Not Found file." is thrown.
      Checker.check((!file.isFile() || !file.exists()), "Unauthorized access."); // 权限检查
      throw new AlgorithmCallingException("Not Found file.", e);
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (Exception e) {
          // do nothing
        }
      }
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see io.soft.algorithm.api.v1.Signature#verify(byte[], java.io.File, byte[])
   */
  @Override
  public boolean verify(byte[] publicKey, File file, byte[] sign) {
    Checker.check((file.exists()), "Path: %s is not exists.", file);
    Checker.check((file.isFile()), "Not Found file.Excepted file,actual directory. Path: %s", file);
    Checker.check((file.canRead()), "Path: %s can not be read.", file);
    FileInputStream in = null;
    try {
      in = new FileInputStream(file);
      boolean result = verify(publicKey, in, sign);
      return result;
    } catch (FileNotFoundException e) {
      Checker.check((!file.exists() || !file.isFile()), "Unauthorized access."); // 权限检查
      throw new AlgorithmCallingException("Not Found file.", e);
    } finally {
      // Close errors are swallowed so they cannot replace the verification result or an exception
      // already thrown.
      if (in != null) {
        try {
          in.close();
        } catch (Exception e) {
          // do nothing
        }
      }
    }
  }

}
