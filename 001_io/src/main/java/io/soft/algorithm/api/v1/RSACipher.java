/*
 * Wraps a Bouncy Castle RSA block engine behind the Cipher interface for single-block encryption
 * and decryption of byte arrays; every IV, AAD, stream and file operation throws
 * AlgorithmCallingException. The constructor fixes the padding by stacking an encoding (none,
 * PKCS#1 v1.5 or OAEP) on an RSAEngine. That one engine is re-initialized at the start of each
 * operation with the key and direction of that call. encryptWithVK and decryptWithPK are the raw
 * private-key and public-key block operations that RSASignature uses for its no-digest mode, with
 * the key material passed in already parsed.
 */
package io.soft.algorithm.api.v1;

import io.soft.algorithm.api.RSAPadding;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.encodings.OAEPEncoding;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import io.soft.algorithm.exception.AlgorithmCallingException;
import io.soft.algorithm.util.Checker;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.List;

/**
 * <p>
 * RSA公钥密码算法(这里实现了: OAEPWithMGFAndSHA256 填充，PKCS1 填充，无填充)
 * </p>
 *
 */
class RSACipher extends Cipher {

  /**
   * Shared by all operations of this instance and holding whatever key the last init set, so every
   * method calls init before processBlock.
   */
  private final AsymmetricBlockCipher eng;

  /**
   * Instantiates a new rsa cipher.
   *
   * @param padding the padding
   */
  public RSACipher(RSAPadding padding) {
    // Any padding constant other than these three reaches default and fails, so a constructed
    // instance always has an engine.
    switch (padding) {
      case NoPadding:
        eng = new RSAEngine();
        break;
      case PKCS1Padding:
        eng = new PKCS1Encoding(new RSAEngine());
        break;
      case OAEPWithMGFAndSHA256Padding:
        // OAEP is built with SHA-256 as the label hash and SHA-1 for the MGF1 mask generator, plus
        // a fixed encoding-parameter array; ciphertext only decrypts under the same three
        // settings, which this constructor always supplies.
        eng = new OAEPEncoding(new RSAEngine(), new SHA256Digest(), new SHA1Digest(), new byte[10]);
        break;
      default:
        throw new AlgorithmCallingException("RSA cipher does not support this padding:" + padding);
    }
  }

  @Override
  public Cipher setIv(byte[] iv) {
    throw new AlgorithmCallingException("Can not support set iv with RSA."); // 不支持
  }

  @Override
  public Cipher setAad(byte[] aad) {
    throw new AlgorithmCallingException("Can not support set aad with RSA."); // 不支持
  }


  /**
   * RSA使用公钥加密.
   *
   * @param key 公钥
   * @param data 要加密的数据
   * @return 返回加密成功的数据
   */
  @Override
  public byte[] encrypt(byte[] key, byte[] data) { // RSA公钥加密
    Checker.check(key != null, "Illegal Argument:  RSA public key cannot be NULL.");
    Checker.check(data != null, "Illegal Argument: the data for RSA encrypt  cannot be NULL.");
    Checker.check(data.length != 0,
        "Illegal Argument: the data for RSA encrypt must be more than 0 byte.");
    // The parsed public key comes back as a list with the modulus bytes first and the exponent
    // bytes second.
    List<byte[]> info = AlgorithmHelper.parsePublicKey(key);
    byte[] modulus = info.get(0);
    byte[] exponent = info.get(1);
    // Signum 1 reads the bytes as an unsigned magnitude, so a first byte of 0x80 or above still
    // gives a positive modulus.
    BigInteger mod = new BigInteger(1, modulus);
    BigInteger pubExp = new BigInteger(1, exponent);
    RSAKeyParameters pubParameters = new RSAKeyParameters(false, mod, pubExp);
    // Wrapping the key with a SecureRandom supplies the randomness that the PKCS#1 and OAEP
    // encodings draw for their padding bytes.
    eng.init(true, new ParametersWithRandom(pubParameters, new SecureRandom()));
    byte[] cipherText;
    try {
      // Input is not split into blocks: data longer than the engine's input block (modulus length
      // minus padding overhead) makes the engine throw.
      cipherText = eng.processBlock(data, 0, data.length);
    } catch (InvalidCipherTextException e) {
      throw new AlgorithmCallingException(e);
    }
    return cipherText;
  }

  /**
   * <p>
   * This interface for RSASignature.Prevent long signatures from being signed with the RSA private
   * key.
   * </p>
   *
   * @param key the DER format key
   * @param data the data
   * @param mod the modulus
   * @param privateKeyExponent the private key exponent
   * @return the byte[]
   */
  public byte[] encryptWithVK(byte[] key, byte[] data, BigInteger mod,
      BigInteger privateKeyExponent) {
    Checker.check(key != null, "Illegal Argument 'key':  data cannot be NULL.");
    Checker.check(data != null, "Illegal Argument 'data': the data cannot be NULL.");
    Checker.check(data.length != 0,
        "Illegal Argument 'data': the data must be more than 0 byte.");
    // PKCS#1 v1.5 padding takes 11 bytes, so input is capped at the modulus byte length minus 11;
    // for a 2048-bit modulus, (2048 + 7) / 8 = 256 and at most 245 bytes are accepted.
    Checker.check((data.length <= ((mod.bitLength() + 7) / 8) - 1 - 10),
        "Illegal Argument 'data':Long data must be signed using the digest interface.");
    // The true flag marks a private key; only the modulus and private exponent are given, so the
    // engine does one plain exponentiation without the CRT shortcut.
    RSAKeyParameters priParameters = new RSAKeyParameters(true, mod, privateKeyExponent);
    // With PKCS#1 padding, private-key encryption uses the fixed block type 1 fill, so no random
    // source is passed.
    eng.init(true, priParameters);
    byte[] cipherText;
    try {
      cipherText = eng.processBlock(data, 0, data.length); // 因为已经有了签名方法，所以用加密方法不会再关注签名的问题
    } catch (InvalidCipherTextException e) {
      throw new AlgorithmCallingException(e);
    }
    return cipherText;
  }

  /**
   * 别被这个迷惑了，这是用RSA公钥解密，用来验签到，这个接口给RSASignature用，防止长签名被RSA私钥签名
   *
   * @return the byte[]
   */
  public byte[] decryptWithPK(byte[] key, byte[] sign, RSAKeyParameters pubParameters) {
    // Only the reference of key is checked; the key actually applied is pubParameters.
    Checker.check(key != null, "Illegal Argument 'sign':  RSA private key cannot be NULL.");
    Checker.check(sign != null, "Illegal Argument 'sign': the signatures cannot be NULL.");
    Checker.check(sign.length != 0,
        "Illegal Argument 'data': the signatures must be more than 0 byte.");
    // A signature can be at most one modulus long, e.g. 256 bytes for a 2048-bit key; longer input
    // is refused before the engine is touched.
    Checker.check((sign.length <= (((pubParameters.getModulus().bitLength()) + 7) / 8)),
        "Illegal Argument 'sign':Long signatures must be verified using the digest interface.");
    // Public-key decryption makes PKCS1Encoding check for and strip block type 1 padding, undoing
    // encryptWithVK.
    eng.init(false, pubParameters);
    byte[] plaintext;
    try {
      plaintext = eng.processBlock(sign, 0, sign.length);
    } catch (InvalidCipherTextException e) {
      // Padding that does not match makes processBlock throw, so a bad signature surfaces as an
      // exception, not as a result.
      throw new AlgorithmCallingException("RSA decrypt failed.Caused by:", e);
    }
    return plaintext;
  }


  /**
   * RSA使用私钥解密.
   *
   * @param key 私钥
   * @param data 要解密的数据
   * @return 返回解密成功的数据
   * @see io.soft.algorithm.api.v1.Cipher#decrypt(byte[], byte[])
   */
  @Override
  public byte[] decrypt(byte[] key, byte[] data) { // RSA私钥解密
    Checker.check(key != null, "Illegal Argument 'key':  RSA private key cannot be NULL.");
    Checker.check(data != null, "Illegal Argument 'data': the data for RSA decrypt  cannot be NULL.");
    Checker.check(data.length != 0,
        "Illegal Argument 'data': the data for RSA decrypt must be more than 0 byte.");
    // The private key must be PKCS#8 DER; the JCA RSA KeyFactory parses it, and any failure is
    // reported under one message.
    PKCS8EncodedKeySpec encodedKeySpec = new PKCS8EncodedKeySpec(key);
    RSAPrivateKey vk;
    try {
      KeyFactory factory = KeyFactory.getInstance("RSA");
      vk = (RSAPrivateKey) factory.generatePrivate(encodedKeySpec);
    } catch (Exception e) {
      throw new AlgorithmCallingException("Invalid RSA private key");
    }
    // The cast needs the parsed key to carry its CRT parameters, since all of them are passed to
    // the engine below.
    RSAPrivateCrtKey rsaPrivateCrtKey = (RSAPrivateCrtKey) vk;
    BigInteger p = rsaPrivateCrtKey.getPrimeP();
    BigInteger q = rsaPrivateCrtKey.getPrimeQ();
    BigInteger dP = rsaPrivateCrtKey.getPrimeExponentP();
    BigInteger dQ = rsaPrivateCrtKey.getPrimeExponentQ();
    BigInteger qInv = rsaPrivateCrtKey.getCrtCoefficient();
    BigInteger privateKeyExponent = vk.getPrivateExponent();
    BigInteger publicKeyExponent = rsaPrivateCrtKey.getPublicExponent();
    BigInteger mod = rsaPrivateCrtKey.getModulus();
    // Handing over p, q and the CRT exponents lets RSAEngine decrypt via the Chinese Remainder
    // Theorem instead of one full-size exponentiation.
    RSAKeyParameters rsaPrivateCrtKeyParameters = new RSAPrivateCrtKeyParameters(mod,
        publicKeyExponent, privateKeyExponent, p, q, dP, dQ, qInv);
    eng.init(false, rsaPrivateCrtKeyParameters);
    byte[] plaintext;
    try {
      // The engine strips the padding chosen at construction, so data must have been produced with
      // that padding and fit one modulus-sized block.
      plaintext = eng.processBlock(data, 0, data.length);
    } catch (InvalidCipherTextException e) {
      throw new AlgorithmCallingException("RSA decrypt failed.Caused by:", e);
    }
    return plaintext;
  }


  /*
   * (non-Javadoc)
   *
   * @see io.soft.algorithm.api.v1.Cipher#encrypt(byte[], java.io.InputStream, java.io.OutputStream)
   */
  @Override
  public void encrypt(byte[] key, InputStream plainStream, OutputStream cipherStream) {
    // RSA here works on whole byte arrays only; the stream and file variants throw
    // unconditionally, so callers must load data into memory first.
    throw new AlgorithmCallingException("RSA cipher does not support streaming data.");
  }

  /*
   * (non-Javadoc)
   *
   * @see io.soft.algorithm.api.v1.Cipher#decrypt(byte[], java.io.InputStream, java.io.OutputStream)
   */
  @Override
  public void decrypt(byte[] key, InputStream cipherStream, OutputStream plainStream) {
    throw new AlgorithmCallingException("RSA cipher does not support streaming data.");

  }

  /*
   * (non-Javadoc)
   *
   * @see io.soft.algorithm.api.v1.Cipher#encrypt(byte[], java.io.File, java.io.File)
   */
  @Override
  public void encrypt(byte[] key, File plainFile, File cipherFile) {
    throw new AlgorithmCallingException("RSA cipher does not support file data.");
  }

  /*
   * (non-Javadoc)
   *
   * @see io.soft.algorithm.api.v1.Cipher#decrypt(byte[], java.io.File, java.io.File)
   */
  @Override
  public void decrypt(byte[] key, File cipherFile, File plainFile) {
    // The file variants fail the same way as the stream ones; this one reports the streaming
    // message.
    throw new AlgorithmCallingException("RSA cipher does not support streaming data.");
  }
}
