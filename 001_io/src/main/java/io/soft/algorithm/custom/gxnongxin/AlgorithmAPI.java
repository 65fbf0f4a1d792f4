/*
 * Provides SM2 signing and verification with an optional user ID, and SM2-based envelope
 * encryption. In the envelope, a 16-byte SM4 key, random or supplied, is encrypted under an SM2
 * public key and then used to encrypt the data in ECB or CBC mode. unionDecDataWithByEnv reverses
 * this by recovering the key with the SM2 private key and then decrypting the data. Results are
 * Hex strings, and data may be split on a separator so each part is handled separately. Most
 * invalid arguments print a message and return null or false instead of throwing.
 */
package io.soft.algorithm.custom.gxnongxin;

import io.soft.algorithm.api.Padding;
import io.soft.algorithm.api.SM2;
import io.soft.algorithm.api.v1.Algorithm;
import io.soft.algorithm.api.v1.Cipher;
import io.soft.algorithm.api.v1.Mode;
import io.soft.algorithm.exception.AlgorithmCallingException;
import io.soft.algorithm.util.Checker;
import io.soft.algorithm.util.Hex;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class AlgorithmAPI {

	/**
	 * sm2签名.
	 *
	 * @param signVkValue  签名私钥
	 * @param hashID       hashID
	 * @param userID       userID
	 * @param data         待签名数据
	 * @return 签名值（Hex编码）
	 */
	public String unionSign(int algFlag, byte[] signVkValue, String hashID, String userID, byte[] data){
		// Only algorithm flag 1 is handled; any other value prints a message and returns null
		// instead of a signature.
		if (algFlag != 1){
			System.out.println("algorithm flag must be 1.");
			return null;
		}
		// hashID may be null, empty or "03". null is tested first, so length() is never called on
		// null.
		Checker.check(hashID == null || "03".equals(hashID) ||
				hashID.length() == 0, "the hash id for sm2 signature can not be " + hashID);
		// The SM2 instance is built with only the signing key, passed as the second argument.
		SM2 sm2 = SM2.newInstance(null, signVkValue);

		// A non-empty userID is passed as its default-charset bytes to the ID-aware sign. A null
		// or empty userID falls back to signing without an ID.
		if(!(userID == null || userID.length() == 0)){
			return Hex.encode(sm2.sign(data, userID.getBytes()));
		}
		return Hex.encode(sm2.sign(data));

	}

	/**
	 * sm2验签.
	 *
	 * @param verifySignPkValue  验签公钥
	 * @param hashID             hashID
	 * @param userID             userID
	 * @param data               验证签名的数据
	 * @param sign               签名值
	 * @return 验签结果
	 */
	public boolean unionVerifySign(int algFlag, byte[] verifySignPkValue, String hashID, String userID, byte[] data, String sign){
		if (algFlag != 1){
			System.out.println("algorithm flag must be 1.");
			return false;
		}
		Checker.check(hashID == null || "03".equals(hashID) ||
				hashID.length() == 0, "the hash id for sm2 signature can not be " + hashID);
		// Only the verification key is supplied, as the first argument, and the Hex signature is
		// decoded before verifying.
		SM2 sm2 = SM2.newInstance(verifySignPkValue, null);
		// As in unionSign, a non-empty userID selects the overload that takes the ID bytes.
		if(!(userID == null || userID.length() == 0)){
			return sm2.verify(Hex.decode(sign), data, userID.getBytes());
		}
		return sm2.verify(Hex.decode(sign), data);

	}

	/**
	 * 信封加密.
	 *
	 * @param algFlag      算法标识，必须为1（SM2）
	 * @param pkValue      公钥值
	 * @param keyMode      密钥标识
	 * 								0：随机生成密钥
	 * 								2：外部输入（密钥内容来自keyValue）
	 * @param keyType      加密密钥类型，必须为S
	 * @param keyValue     密钥值
	 * @param data         待加密数据
	 * @param dataType     加密数据类型
	 *                     0：字节数据
	 *                     1：Hex编码数据
	 * @param separator    根据不同的参与判断数，将其拆分为数组，不能使用“.”“？”“+”“|”“/”“\\”
	 * @param paddingFlag  填充标识
	 *                     0：不填充
	 *                     1：pkcs#5
	 * @param algorithmID  加密算法标识
	 *                     0：ECB模式
	 * 					   1：CBC模式
	 * @param iv           初始向量，CBC模式下为空时使用全0
	 * @return 加密信封结果
	 */
	public EnvelopeContainer unionEncDataWithByEnv(int algFlag, String pkValue,
			 int keyMode, String keyType, String keyValue,
			 byte[] data, int dataType,String separator, int paddingFlag, int algorithmID, String iv) {
		// 判断数据  keyType

		if(algFlag != 1)
		{
			System.out.println("algFlag必须为1");
			return null;
		}
		// Checks run in this order: algFlag, keyMode, keyType, keyValue (only when keyMode is 2),
		// then algorithmID. The first failure prints a message and returns null.
		if(keyMode != 0 && keyMode != 2){
			System.out.println("keyMode必须为0或2");
			return null;
		}
		if(keyType == null || "".equals(keyType)){
			System.out.println("keyType为空");
			return null;
		}
		if(!"S".equals(keyType)){
			System.out.println("keyType必须为S");
			return null;
		}else{
			Algorithm algID = Algorithm.SM4;
			if(keyMode == 2 && (keyValue == null || "".equals(keyValue))){
				System.out.println("keyValue为空");
				return null;
			}
			if(algorithmID != 0 && algorithmID != 1){
				System.out.println("algorithmID必须为0或则1");
				return null;
			}
			//生成密钥
			String key = "";
			// keyMode 0 draws 16 bytes from a SHA1PRNG SecureRandom and keeps them as a
			// 32-character Hex string. keyMode 2 takes keyValue as given; it is Hex-decoded later,
			// so it must already be Hex.
			if(keyMode == 0){
				byte[] bytes = new byte[16];
				SecureRandom random;
				try {
					random = SecureRandom.getInstance("SHA1PRNG");
					random.nextBytes(bytes);
					key = Hex.encode(bytes);
				} catch (NoSuchAlgorithmException e) {
					// If the platform has no SHA1PRNG, the failure is rethrown as
					// AlgorithmCallingException.
					throw new AlgorithmCallingException("Generate random key failed.", e);
				}
			}else{
				key = keyValue;
			}

			//密钥使用SM2算法公钥加密
			byte[] keyByPk = "".getBytes();
			// algFlag is already known to be 1 here. SM2 encrypts the decoded symmetric key under
			// the Hex public key, and the result becomes keyCipher.
			if(algFlag == 1){
				byte[] publicKeyValue = Hex.decode(pkValue);
				Cipher cipher = Cipher.getInstance(Algorithm.SM2,Mode.NONE, Padding.NoPadding);
				keyByPk = cipher.encrypt(publicKeyValue, Hex.decode(key));
			}
			EnvelopeContainer envelopeContainer = new EnvelopeContainer();
			envelopeContainer.setKeyCipher(Hex.encode(keyByPk));

			Padding padding;
			Mode mode;

			if(paddingFlag != 0 && paddingFlag != 1)
			{
				System.out.println("paddingFlag必须为0或1");
				return null;
			}
			// Padding flag 1 maps to PKCS5Padding and 0 to NoPadding.
			if(paddingFlag == 0)
				padding = Padding.NoPadding;
			else
				padding = Padding.PKCS5Padding;

			if(algorithmID == 0)
				mode = Mode.ECB;
			else
				mode = Mode.CBC;
			// keyType is already "S" here, so the default applies whenever CBC is chosen without
			// an iv. The 32 Hex zeros decode to a 16-byte all-zero IV.
			if(algorithmID == 1 && (keyType.equals("S") || keyMode == 3) && (iv == null || "".equals(iv)))
				iv = "00000000000000000000000000000000";

			String[] parts = null;
			// A backslash is prefixed to the separator to form the regex, so "," becomes "\\," and
			// matches a literal comma; "a,b" then splits into "a" and "b". String.split drops
			// trailing empty parts.
			if(!(separator == null || separator.length() == 0)){
				String regex = "\\" + separator;
				// dataType is validated only when a separator is given. Without a separator, any
				// value other than 1 treats data as raw bytes.
				if(dataType != 0 && dataType != 1)
				{
					System.out.println("dataType 必须为0或者1");
					return null;
				}

				// Both branches split the same default-charset string; dataType only changes how
				// each part is decoded below.
				if(dataType == 1){
					parts = (new String(data)).split(regex);
				}else{
					parts = (new String(data)).split(regex);
				}


			}
			String ret = "";
			// A single cipher instance, with its IV set once for CBC, encrypts every part.
			Cipher cipher = Cipher.getInstance(algID, mode, padding);
			if(mode == Mode.CBC)
				cipher.setIv(Hex.decode(iv));
			if(!(separator == null || separator.length() == 0)){
				// Each part is encrypted on its own and Hex-encoded, and the separator goes
				// between results but not after the last one. Two parts therefore give "c1,c2".
				for(int i = 0; i < parts.length; i++){
					if(dataType == 1){
						ret += Hex.encode(cipher.encrypt(Hex.decode(key), Hex.decode(parts[i])));
						if(i < parts.length -1)
							ret += separator;
					}else{
						ret += Hex.encode(cipher.encrypt(Hex.decode(key), parts[i].getBytes()));
						if(i < parts.length -1)
							ret += separator;
					}

				}
			}else{
				// Without a separator the whole input is encrypted once; with dataType 1, data
				// holds Hex text that is decoded first.
				ret = Hex.encode(cipher.encrypt(Hex.decode(key), dataType == 1 ? Hex.decode(new String(data)) : data));
			}
			envelopeContainer.setDataCipher(ret);
			return envelopeContainer;

		}

	}

	/**
	 * 信封解密
	 *
	 * @param algFlag        算法标识(1.SM2)
	 * @param encryptVkValue 私钥值
	 * @param keyBy          加密密钥（keyCipher）
	 * @param encryptData    加密数据（Hex编码）
	 * @param separator      根据不同的参与判断数，将其拆分为数组，不能使用“.”“?”“+”"*""|"“/”“\”
	 * @param paddingFlag    填充标识
	 *                      0:不填充
	 *                      1:PKCS#5
	 * @param exportFlag    数据导出方式
	 *                      0:明文
	 *                      1：Hex编码
	 * @param algorithmID   对称加密算法
	 *                      0：ECB
	 *                      1：CBC
	 * @param iv            初始向量，CBC模式下为空时使用全0
	 * @return 解密结果
	 */
	public String unionDecDataWithByEnv(int algFlag, String encryptVkValue,  String keyBy, String encryptData,
				String separator, int paddingFlag, int exportFlag, int algorithmID, String iv){
		if(algFlag != 1){
			System.out.println("algorithm flag must be 1.");
			return null;
		}

		// All flags are checked before any decryption, and each bad value prints a message and
		// returns null.
		if(exportFlag != 0 && exportFlag != 1){
			System.out.println("export flag must be 0 or 1.");
			return null;
		}
		if(algorithmID != 0 && algorithmID != 1){
			System.out.println("algorithmID必须为0或则1");
			return null;
		}
		Algorithm algID = null;
		String keyType = "";
		// algFlag is already 1 here, so keyType is "S" and the data algorithm is SM4.
		if(algFlag == 1){
			keyType = "S";
			algID = Algorithm.SM4;
		}
		byte[] key = null;
		if(algFlag == 1){
			// The envelope key is recovered by SM2-decrypting the Hex keyBy with the Hex private
			// key. It is then used as raw bytes for SM4.
			byte[] privateKeyValue = Hex.decode(encryptVkValue);
			Cipher cipher = Cipher.getInstance(Algorithm.SM2,Mode.NONE, Padding.NoPadding);
			key = cipher.decrypt(privateKeyValue, Hex.decode(keyBy));
		}

		Padding padding;
		Mode mode;

		if(paddingFlag != 0 && paddingFlag != 1)
		{
			System.out.println("paddingFlag必须为0或1");
			return null;
		}
		if(paddingFlag == 0)
			padding = Padding.NoPadding;
		else
			padding = Padding.PKCS5Padding;

		if(algorithmID == 0)
			mode = Mode.ECB;
		else
			mode = Mode.CBC;
		// This is the same all-zero 16-byte IV default as encryption, so both sides agree when iv
		// is left empty.
		if(algorithmID == 1 && keyType.equals("S") && (iv == null ||"".equals(iv)))
			iv = "00000000000000000000000000000000";

		Cipher cipher = Cipher.getInstance(algID, mode, padding);
		if(mode == Mode.CBC)
			cipher.setIv(Hex.decode(iv));

		String[] parts = null;
		if(!(separator == null || separator.length() == 0)){
			// The data is split with the same backslash-escaped separator used for encryption, and
			// each part must be a Hex ciphertext.
			String regex = "\\" + separator;
			parts = encryptData.split(regex);
		}
		String ret = "";
		if(!(separator == null || separator.length() == 0)){
			for(int i = 0; i < parts.length; i++){

				// exportFlag 0 turns each plaintext into a default-charset string and exportFlag 1
				// into Hex. The results are rejoined with the separator, as in encryption.
				if(exportFlag == 0){
					ret += new String(cipher.decrypt(key, Hex.decode(parts[i])));
					if(i < parts.length -1)
						ret += separator;
				}else if (exportFlag == 1){
					ret += Hex.encode(cipher.decrypt(key, Hex.decode(parts[i])));
					if(i < parts.length -1)
						ret += separator;
				}

			}
		}else{
			// Without a separator the whole Hex input is decrypted once.
			if(exportFlag == 0)
				ret = new String(cipher.decrypt(key, Hex.decode(encryptData)));
			else if (exportFlag == 1)
				ret = Hex.encode(cipher.decrypt(key, Hex.decode(encryptData)));
		}
		return ret;
	}


}
