/*
 * Produces and checks RSA signatures in PKCS#1 v1.5 form, over a hash chosen at construction or,
 * for Algorithm.NONE, directly over the data. Digest modes go through Bouncy Castle's
 * RSADigestSigner, which hashes the data and wraps the hash with its algorithm identifier before
 * the private-key operation. NONE sends raw data through RSACipher's private-key encryption and
 * public-key decryption with PKCS#1 padding. Stream variants need a real hash: they hash the input
 * with the project's MessageDigest, then sign or verify that hash through a second instance whose
 * digest is swapped for a pre-hash wrapper. File variants open the file, delegate to the stream
 * variants and close it.
 */
package io.soft.algorithm.api.v1;

import io.soft.algorithm.api.RSAPadding;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.NullDigest;
import org.bouncycastle.crypto.digests.Prehash;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import io.soft.algorithm.exception.AlgorithmCallingException;
import org.bouncycastle.util.Arrays;
import io.soft.algorithm.util.Checker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.List;

/**
 * <p>
 * RSA算法的签名实现
 * </p>
 *
 */
class RSASignature extends Signature {

  /**
   * The same object is handed to every RSADigestSigner this instance builds; it is not final
   * because the stream methods replace it on a fresh instance.
   */
  private Digest digest; // 摘要算法
  /**
   * Decides, in every sign and verify method, between the digest path and the raw NONE path.
   */
  private Algorithm alg;

  /**
   * Instantiates a new rsa signature.
   *
   * @param hash the hash
   */
  public RSASignature(Algorithm hash) {
    // Checked before the switch, since switching on a null enum throws NullPointerException.
    if (hash == null) {
      throw new AlgorithmCallingException("the algorithm for RSA signature can not be null.");
    }
    this.alg = hash;
    switch (hash) {
      // NullDigest passes bytes through unchanged; it never reaches a signer, because sign and
      // verify branch on NONE first and the stream methods reject NONE.
      case NONE:
        digest = new NullDigest();
        break;
      case SHA1:
        digest = new SHA1Digest();
        break;
      case SHA224:
        digest = new SHA224Digest();
        break;
      case SHA256:
        digest = new SHA256Digest();
        break;
      case SHA384:
        digest = new SHA384Digest();
        break;
      case SHA512:
        digest = new SHA512Digest();
        break;
      case MD5:
        digest = new MD5Digest();
        break;
      // Any other Algorithm value, one with no digest mapped here, fails at construction.
      default:
        throw new AlgorithmCallingException(
            "RSA signature does not support this algorithm hash:" + hash);
    }
  }

  /**
   * RSA签名.
   *
   * @param privateKey 私钥
   * @param data 需要签名的数据
   * @return 返回签名
   * @see io.soft.algorithm.api.v1.Signature#sign(byte[], byte[])
   */
  @Override
  public byte[] sign(byte[] privateKey, byte[] data) { // RSA私钥签名
    Checker.check(data != null, "the data can not be null.");
    Checker.check(data.length != 0, "the length of data must be more than 0 byte.");
    Checker.check(privateKey != null, "private key must not be null.");
    Checker.check(privateKey.length != 0,
        "the private key for RSA signature must be more than 0 byte.");
    // Same PKCS#8 parsing as RSACipher.decrypt, but here the cause is kept in the exception.
    PKCS8EncodedKeySpec encodedKeySpec = new PKCS8EncodedKeySpec(privateKey);
    RSAPrivateKey vk;
    try {
      KeyFactory factory = KeyFactory.getInstance("RSA");
      vk = (RSAPrivateKey) factory.generatePrivate(encodedKeySpec);
    } catch (Exception e) {
      throw new AlgorithmCallingException("Invalid RSA private key", e);
    }
    RSAPrivateCrtKey rsaPrivateCrtKey = (RSAPrivateCrtKey) vk;
    BigInteger p = rsaPrivateCrtKey.getPrimeP();
    BigInteger q = rsaPrivateCrtKey.getPrimeQ();
    BigInteger dP = rsaPrivateCrtKey.getPrimeExponentP();
    BigInteger dQ = rsaPrivateCrtKey.getPrimeExponentQ();
    BigInteger qInv = rsaPrivateCrtKey.getCrtCoefficient();
    BigInteger privateKeyExponent = vk.getPrivateExponent();
    BigInteger publicKeyExponent = rsaPrivateCrtKey.getPublicExponent();
    BigInteger mod = rsaPrivateCrtKey.getModulus();
    // Full CRT parameters let the signer's private-key operation use the CRT shortcut.
    RSAKeyParameters privParameters = new RSAPrivateCrtKeyParameters(mod, publicKeyExponent,
        privateKeyExponent, p, q, dP, dQ, qInv);
    // NONE skips hashing: the data itself is padded and raised to the private exponent, so it must
    // be at most modulus bytes minus 11, e.g. 245 for a 2048-bit key.
    if (this.alg != Algorithm.NONE) {
      // The signer hashes data with digest, encodes the hash in a DigestInfo carrying that hash's
      // identifier, pads with PKCS#1 type 1 and applies the private key.
      RSADigestSigner signer = new RSADigestSigner(digest);
      signer.init(true, privParameters);
      signer.update(data, 0, data.length);
      byte[] sig;
      try {
        sig = signer.generateSignature();
      } catch (CryptoException e) {
        throw new AlgorithmCallingException("RSA sign failed.", e);
      }
      // The signature must be exactly bitLength / 8 bytes, 256 for a 2048-bit modulus; any other
      // length makes the call fail instead of returning it.
      Checker.check((sig.length == (mod.bitLength() / 8)),
          "RSA sign failed.The length of sign is not consistent with key length.");
      return sig;
    } else {
      // 此处采用无摘要的签名方法，需要限制待签名数据的长度（不完全等于RSA密钥长度，有填充长度）
      return new RSACipher(RSAPadding.PKCS1Padding).encryptWithVK(privateKey, data, mod,
          privateKeyExponent);
    }
  }

  /**
   * RSA验签.
   *
   * @param publicKey 公钥
   * @param data 需要验签的数据
   * @param sign 签名
   * @return 返回是否验签成功
   * @see io.soft.algorithm.api.v1.Signature#verify(byte[], byte[], byte[])
   */
  @Override
  public boolean verify(byte[] publicKey, byte[] data, byte[] sign) {
    Checker.check(sign != null, "the sign can not be null.");
    Checker.check(sign.length != 0, "the length of sign must be more than 0 byte.");
    Checker.check(data != null, "the data can not be null.");
    Checker.check(data.length != 0, "the length of data must be more than 0 byte.");
    Checker.check(publicKey != null, "public key must not be null.");
    Checker.check(publicKey.length != 0,
        "the public key for RSA signature must be more than 0 byte.");
    // Parsed the same way as in RSACipher.encrypt: modulus first, exponent second.
    List<byte[]> info = AlgorithmHelper.parsePublicKey(publicKey);
    byte[] modules = info.get(0);
    byte[] exponent = info.get(1);
    BigInteger mod = new BigInteger(1, modules);
    BigInteger pubExp = new BigInteger(1, exponent);
    RSAKeyParameters pubParameters = new RSAKeyParameters(false, mod, pubExp);
    if (this.alg != Algorithm.NONE) {
      RSADigestSigner signer = new RSADigestSigner(digest);
      signer.init(false, pubParameters);
      signer.update(data, 0, data.length);
      // A mismatch returns false here rather than throwing.
      return signer.verifySignature(sign);
    } else {
      // 此处采用无摘要的验签方法，需要限制签名的长度（不超过RSA密钥长度）
      byte[] res = new RSACipher(RSAPadding.PKCS1Padding).decryptWithPK(publicKey, sign,
          pubParameters);
      // The NONE path recovers the data from the signature and compares it byte by byte; a
      // signature with malformed padding makes decryptWithPK throw rather than yield false.
      if (Arrays.areEqual(res, data)) {
        return true;
      }
      return false;
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see io.soft.algorithm.api.v1.Signature#sign(byte[], java.io.InputStream)
   */
  @Override
  public byte[] sign(byte[] privateKey, InputStream stream) {
    // NONE is refused because there is no hash to compute ahead of signing.
    Checker.check(alg != Algorithm.NONE,
        "RSA signature does not support digest streaming data when the algorithm is NONE.");
    // The whole stream is reduced to its hash under alg; the stream is not closed here, only the
    // file variants close theirs.
    MessageDigest messageDigest = MessageDigest.getInstance(alg);
    byte[] hash = messageDigest.digest(stream);
    // the hash is signed as it is, as sign(byte[], byte[]) would sign the data
    RSASignature prehashed = new RSASignature(alg);
    // A fresh instance keeps this instance's digest intact for byte-array calls; Prehash.forDigest
    // accepts one already-computed hash of that digest's size and emits it unchanged, while
    // keeping the algorithm for the DigestInfo identifier.
    prehashed.digest = Prehash.forDigest(digest);
    return prehashed.sign(privateKey, hash);
  }

  /*
   * (non-Javadoc)
   *
   * @see io.soft.algorithm.api.v1.Signature#verify(byte[], java.io.InputStream, byte[])
   */
  @Override
  public boolean verify(byte[] publicKey, InputStream stream, byte[] sign) {
    Checker.check(alg != Algorithm.NONE,
        "RSA signature does not support digest streaming data when the algorithm is NONE.");
    MessageDigest messageDigest = MessageDigest.getInstance(alg);
    byte[] hash = messageDigest.digest(stream);
    RSASignature prehashed = new RSASignature(alg);
    // The same swap as in the stream sign, so a stream signature verifies exactly like one made by
    // sign(byte[], byte[]) over the full content.
    prehashed.digest = Prehash.forDigest(digest);
    return prehashed.verify(publicKey, hash, sign);
  }

  /*
   * (non-Javadoc)
   *
   * @see io.soft.algorithm.api.v1.Signature#sign(byte[], java.io.File)
   */
  @Override
  public byte[] sign(byte[] privateKey, File file) { // 签名
    Checker.check(alg != Algorithm.NONE,
        "RSA signature does not support digest streaming data when the algorithm is NONE.");
    // Checked before opening, so the common errors get messages naming the path.
    Checker.check((file.exists()), "Path: %s is not exists.", file);
    Checker.check((file.isFile()), "Not Found file.Excepted file,actual directory. Path: %s", file);
    Checker.check((file.canRead()), "Path: %s can not be read.", file);
    FileInputStream in = null;
    try {
      in = new FileInputStream(file);
      byte[] result = sign(privateKey, in);
      return result;
    } catch (FileNotFoundException e) {
      // Reached only if opening failed after the checks: if the path is still an existing regular
      // file this throws "Unauthorized access.", otherwise it vanished meanwhile and "Not Found
      // file." is thrown.
      Checker.check((!file.exists() || !file.isFile()), "Unauthorized access."); // 权限检查
      throw new AlgorithmCallingException("Not Found file.", e);
    } finally {
      // Close errors are swallowed so they cannot replace the result or an exception already in
      // flight.
      if (in != null) {
        try {
          in.close();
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
  public boolean verify(byte[] publicKey, File file, byte[] sign) { // 验签
    Checker.check(alg != Algorithm.NONE,
        "RSA signature does not support digest streaming data when the algorithm is NONE.");
    Checker.check((file.exists()), "Path: %s is not exists.", file);
    Checker.check((file.isFile()), "Not Found file.Excepted file,actual directory. Path: %s", file);
    Checker.check((file.canRead()), "Path: %s can not be read.", file);
    FileInputStream in = null;
    try {
      in = new FileInputStream(file);
      return verify(publicKey, in, sign);
    } catch (FileNotFoundException e) {
      // Same split as in sign(byte[], File): a still-present regular file means access was
      // refused, otherwise the file disappeared.
      Checker.check((!file.isFile() || !file.exists()), "Unauthorized access."); // 权限检查
      throw new AlgorithmCallingException("Not Found file.", e);
    } finally {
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
