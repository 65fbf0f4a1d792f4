/*
 * Builds, encrypts, signs and checks the JSON messages exchanged with an open API, using fastjson
 * for serialization and SM2/SM4 from io.soft for the cryptography. An outgoing request first goes
 * through createRequest to fill its header, then through encrySign, which encrypts the body in
 * place and then signs the header fields together with the encrypted body. An incoming response
 * goes through decrVerity, which checks the signature before decrypting. Callbacks go through
 * callBackDecrVerity in the same order. Requests use type "0" for SM2 on the body or "1" for an
 * SM4 key wrapped by SM2 in the header, and decryption treats any type other than "0" as the SM4
 * case. The remaining helpers format timestamps, validate URLs and read host details.
 */
package com.brirevia.opensdk.util;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.brirevia.opensdk.BrireviaRequest;
import com.brirevia.opensdk.BrireviaResponse;
import com.brirevia.opensdk.exception.BrireviaApiException;
import com.brirevia.opensdk.internal.CallBackRequestHeader;
import com.brirevia.opensdk.internal.RequestHeader;
import com.brirevia.opensdk.internal.ResponseHeader;

import io.soft.algorithm.api.Padding;
import io.soft.algorithm.api.SM2;
import io.soft.algorithm.api.SymmetricAlg;
import io.soft.algorithm.api.SymmetricKey;
import io.soft.algorithm.util.Hex;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrireviaUtil {
	/**
	 * Shared by all static methods; each error is logged with an errorCode prefix before the
	 * matching exception is thrown.
	 */
	private static Logger logger = LoggerFactory.getLogger(BrireviaUtil.class);

	/**
	 * 校验url
	 * 
	 * @param url
	 * @return
	 */
	public static Boolean checkUrl(String url) throws BrireviaApiException {
		// A null or empty URL is rejected before any substring work.
		if (url == null || "".equals(url)) {
			logger.error("errorCode:OP00011001;errorMsg:url设置错误");
			throw new BrireviaApiException("OP00011001","Url设置错误！");
		}
		// Takes the last path segment; with no slash, lastIndexOf gives -1, so the whole string is
		// used.
		String apiUrl = url.substring(url.lastIndexOf("/") + 1);
		// Math.max keeps the end index at 0 when there is no slash, which avoids calling
		// substring(0, -1).
		String leftString = url.substring(0, Math.max(url.lastIndexOf("/"), 0)).trim();
		leftString.substring(leftString.lastIndexOf("/") + 1);
		// The last segment must start with "OPC" and be exactly 24 characters long; a segment of
		// 23 characters throws even if the prefix matches.
		if (!(apiUrl.startsWith("OPC") && apiUrl.length() == 24)) {
			logger.error("errorCode:OP00011002;errorMsg:url设置错误");
			throw new BrireviaApiException("OP00011001","Url设置错误！");
		}
		return true;
	}

	/**
	 * 请求时间
	 */
	public static String requestTime() {
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe; the
		// 17-character output includes milliseconds and feeds the request ID.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String date = sdf.format(new Date());
		return date;
	}

	/**
	 * 请求时间日期
	 */
	public static String requestTimeDate() {
		// Reads the same clock at second precision, giving 14 characters; the result is used as
		// the header request time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String date = sdf.format(new Date());
		return date;
	}

	public static int requestId() {
		// Math.random() is in [0,1), so the factor is in [1,10) and the result is a three-digit
		// int from 100 to 999; for example 0.5 gives 5.5 * 100 = 550.
		int requestId = (int) ((Math.random() * 9 + 1) * 100);
		return requestId;
	}

	/**
	 * get方法首字母转换大写
	 * 
	 * @param s
	 */
	public static String toUpperCaseFirstOne(String s) throws BrireviaApiException {
		// Null or empty names throw, because charAt(0) below needs at least one character.
		if (s == null || s.length() == 0) {
			logger.error("errorCode:OP00013001;errorMsg:设置的request参数名不符合规范");
			throw new BrireviaApiException("OP00013001","设置的request参数名不符合规范");
		}
		if (Character.isUpperCase(s.charAt(0))) {
			return s;
		} else {
			// For example, "name" becomes "Name"; names that already start with an uppercase
			// letter are returned unchanged above.
			return (new StringBuilder())
					.append(Character.toUpperCase(s.charAt(0)))
					.append(s.substring(1)).toString();
		}
	}

	/**
	 * 设置请求报文
	 */
	public static BrireviaRequest createRequest(BrireviaRequest request,
			String appSecret, String appId, String version)
			throws BrireviaApiException {
		// Both branches run the same steps; the only difference is that a missing header is first
		// replaced by one built from five empty strings.
		if (request.getHeader() != null) {
			// appId is required, while appSecret is set without any check and may be null.
			if (appId != null && !"".equals(appId)) {
				if (version != null && !"".equals(version)) {
					request.getHeader().setAppId(appId);
					request.getHeader().setVersion(version);
					// The request ID is the 17-digit timestamp, then the appId, then a three-digit
					// random number, e.g. the timestamp + "app1" + "550".
					request.getHeader().setRequestTime(requestTimeDate());
					request.getHeader().setRequestId(
							requestTime() + appId + requestId());
					request.getHeader().setAppSecret(appSecret);
					// The returned request wraps the same body and header objects, so the caller's
					// request is changed as well.
					BrireviaRequest brireviaRequest = new BrireviaRequest(
							request.getBody(), request.getHeader());
					return brireviaRequest;
				}
				// Without a version, the header defaults to "1.0.0".
				request.getHeader().setVersion("1.0.0");
				request.getHeader().setAppId(appId);
				request.getHeader().setRequestTime(requestTimeDate());
				request.getHeader().setRequestId(
						requestTime() + appId + requestId());
				request.getHeader().setAppSecret(appSecret);
				BrireviaRequest brireviaRequest = new BrireviaRequest(
						request.getBody(), request.getHeader());
				return brireviaRequest;
			} else {
				logger.error("errorCode:OP00011002;errorMsg:设置参数错误，请检查");
				throw new BrireviaApiException("OP00011004","设置参数错误，请检查！");
			}
		} else {
			// A blank header lets the steps below fill it in the same way as an existing one.
			request.setHeader(new RequestHeader("", "", "", "", ""));
			if (appId != null && !"".equals(appId)) {
				if (version != null && !"".equals(version)) {
					request.getHeader().setAppId(appId);
					request.getHeader().setVersion(version);
					request.getHeader().setRequestTime(requestTimeDate());
					request.getHeader().setRequestId(
							requestTime() + appId + requestId());
					request.getHeader().setAppSecret(appSecret);
					BrireviaRequest brireviaRequest = new BrireviaRequest(
							request.getBody(), request.getHeader());
					return brireviaRequest;
				}
				request.getHeader().setVersion("1.0.0");
				request.getHeader().setAppId(appId);
				request.getHeader().setRequestTime(requestTimeDate());
				request.getHeader().setRequestId(
						requestTime() + appId + requestId());
				request.getHeader().setAppSecret(appSecret);
				BrireviaRequest brireviaRequest = new BrireviaRequest(
						request.getBody(), request.getHeader());
				return brireviaRequest;
			} else {
				logger.error("errorCode:OP00011002;errorMsg:设置参数错误，请检查");
				throw new BrireviaApiException("OP00011004","设置参数错误，请检查！");
			}
		}
	}

	/**
	 * 请求报文加密
	 */
	public static String encry(SM2 encrSm2, BrireviaRequest request,
			String encrType) throws BrireviaApiException {
		String requestData;
		try {
			// A String body is parsed into a map so that it serializes as a JSON object instead of
			// a quoted string; an empty string is left as it is.
			if (request.getBody() instanceof String) {
				if (request.getBody() != null && !"".equals(request.getBody())) {
					HashMap bodymap = JSONObject.parseObject(
							String.valueOf(request.getBody()),
							HashMap.class);
					request.setBody(bodymap);
				}
			}

			// Clears any fmKey and signData left from an earlier call, so a type "0" request goes
			// out with an empty fmKey and signing starts from a blank signData.
			request.getHeader().setFmKey("");
			request.getHeader().setSignData("");
			String requestJson = JSONObject.toJSONString(request);
			JSONObject requestJsonObject = JSONObject.parseObject(requestJson);
			// Only the body is encrypted, taken as its serialized JSON text.
			String bodyData = requestJsonObject.getString("body");

			byte[] encrData = null;
			if ("0".equals(encrType)) {
				encrData = encrSm2.encrypt(bodyData.getBytes("UTF-8"));
			} else if ("1".equals(encrType)) {
				// A fresh random 128-bit SM4 key is made for each request; it leaves this method
				// only through fmKey.
				SymmetricKey sm4 = SymmetricKey.newInstance(SymmetricAlg.SM4,
						128);
				byte[] outkey = sm4.getValue();
				// A body whose UTF-8 length is a multiple of 16 bytes fills whole blocks and needs
				// no padding; a 20-byte body instead gets zero padding up to 32 bytes.
				if (bodyData.getBytes("UTF-8").length % 16 == 0) {
					encrData = sm4.encryptECB(bodyData.getBytes("UTF-8"),
							Padding.NoPadding);
				} else {
					encrData = sm4.encryptECB(bodyData.getBytes("UTF-8"),
							Padding.ZeroPadding);
				}
				// The SM4 key is encrypted with SM2 in C1C2C3 order and hex-encoded, so the
				// receiver can recover it with its SM2 key.
				String fragmentKey = Hex.encode(encrSm2
						.encryptWithC1C2C3(outkey));
				request.getHeader().setFmKey(fragmentKey);
			}
			// The body on the caller's request object is replaced with hex ciphertext, and
			// encrySign relies on this change.
			request.setBody(Hex.encode(encrData));
			requestData = JSONObject.toJSONString(request);

		} catch (Exception e) {
			logger.error("errorCode:OP00010089;errorMsg:加密失败!");
			logger.error("错误信息:{}",e);
			throw new BrireviaApiException("OP00010089", "加密失败！");
		}

		return requestData;
	}

	public static String sign(SM2 signSm2, BrireviaRequest request)
			throws BrireviaApiException {
		String requestData;
		try {
			// WriteMapNullValue keeps null fields in the JSON, matching the serialization used for
			// the returned string.
			String requestJson = JSONObject.toJSONString(request,
					SerializerFeature.WriteMapNullValue);
			JSONObject requestJsonObject = JSONObject.parseObject(requestJson);
			String bodyData = requestJsonObject.getString("body");
			String requestId = request.getHeader().getRequestId();
			String appSecret = request.getHeader().getAppSecret();
			String requestTime = request.getHeader().getRequestTime();
			String accessToken = request.getHeader().getAccessToken();
			String appId = request.getHeader().getAppId();

			// The signed text joins appId, requestId, appSecret, requestTime, accessToken and body
			// in this order, and a null field adds the text "null". A verifier must rebuild this
			// exact order.
			String data = appId + requestId + appSecret + requestTime
					+ accessToken + bodyData;
			byte[] bytes = data.getBytes("UTF-8");
			byte[] signData = signSm2.sign(bytes);
			// The signature goes into the header as hex, and the whole request is serialized
			// again, so the returned string is the form to send.
			request.getHeader().setSignData(Hex.encode(signData));
			requestData = JSONObject.toJSONString(request,
					SerializerFeature.WriteMapNullValue);

		} catch (Exception e) {
			logger.error("errorCode:OP00010099;errorMsg:加签失败!");
			logger.error("错误信息:{}",e);
			throw new BrireviaApiException("OP00010099", "加签失败！");
		}

		return requestData;
	}

	/**
	 * 验证应答报文
	 */
	public static BrireviaResponse verity(SM2 signSm2, String respString)
			throws BrireviaApiException {
		BrireviaResponse response;
		try {
			// Body and header are read as raw strings, so the signed text uses the body exactly as
			// it was received.
			JSONObject respData = JSONObject.parseObject(respString);
			String respEnData = respData.getString("body");
			String head = respData.getString("header");
			JSONObject jsonHead = JSONObject.parseObject(head);
			String respSignData = jsonHead.getString("signData");
			// String.valueOf turns a missing field into "null", which then becomes part of the
			// signed text.
			String appId = String.valueOf(jsonHead.get("appId"));
			String responseId = String.valueOf(jsonHead.get("responseId"));
			String errorCode = String.valueOf(jsonHead.get("errorCode"));
			String accessToken = String.valueOf(jsonHead.get("accessToken"));
			String callbackUrl = String.valueOf(jsonHead.get("callbackUrl"));

			// The order for responses differs from requests: appId, responseId, errorCode,
			// accessToken, callbackUrl, then body.
			respEnData = appId + responseId + errorCode + accessToken
					+ callbackUrl + respEnData;
			// Any errorCode other than the all-zero success code skips the signature check and
			// decryption and returns a locally built error response.
			if (!errorCode.equals("0000000000")) {
				logger.error("验证返回报文出错！errorCode:{},errorMsg: {}", errorCode,
						jsonHead.getString("errorMsg"));
				response = new BrireviaResponse();
				// The error body is JSON of the form {"respCode":...,"respMsg":...}.
				HashMap<String, String> errorMap = new HashMap<String, String>();
				errorMap.put("respCode", errorCode);
				errorMap.put("respMsg", jsonHead.getString("errorMsg"));
				String errorString=JSONObject.toJSONString(errorMap);
				response.setBody(errorString);
				response.setHeader(new ResponseHeader());
				response.getHeader().setCallbackUrl(callbackUrl);
				// "errorResponse" in reserve is the marker that decrVerity checks before it skips
				// decryption.
				response.getHeader().setReserve("errorResponse");
				return response;
			} else {
				byte[] decode = Hex.decode(respSignData);
				byte[] bytes = respEnData.getBytes("UTF-8");
				if (!signSm2.verify(decode, bytes)) {
					logger.error("验证返回报文出错！errorCode:{},errorMsg: {}",
							errorCode, jsonHead.getString("errorMsg"));
					// This exception is thrown inside the try, so the catch below replaces it with
					// OP00010098.
					throw new BrireviaApiException("errorCode:" + errorCode
							+ ";errorMsg:" + jsonHead.getString("errorMsg"));
				} else {
					ResponseHeader responseHeader = JSONObject.parseObject(head,
							ResponseHeader.class);
					response = new BrireviaResponse();
					response.setHeader(responseHeader);
					// The signature is blanked after use, while the body is still ciphertext for
					// decr to handle.
					response.getHeader().setSignData("");
					response.setBody(respData.getString("body"));
					return response;
				}
			}
		} catch (Exception e) {
			logger.error("errorCode:OP00010098;errorMsg:验签失败!");
			logger.error("错误信息:{}",e);
			throw new BrireviaApiException("OP00010098", "验签失败!");
		}
	}

	/**
	 * 验证回调报文
	 */
	public static CallBackRequestHeader callBackVerity(SM2 signSm2,
			String respString, String appSecret) throws BrireviaApiException {
		try {
			JSONObject respData = JSONObject.parseObject(respString);
			String respEnData = respData.getString("body");
			String head = respData.getString("header");
			JSONObject jsonHead = JSONObject.parseObject(head);
			String respSignData = jsonHead.getString("signData");

			// The callback's signed text is appId, requestId, the caller's appSecret and
			// requestTime followed by the body, so the secret comes from the caller rather than
			// from the message.
			String appId = String.valueOf(jsonHead.get("appId"));
			String requestId = String.valueOf(jsonHead.get("requestId"));
			String requestTime = String.valueOf(jsonHead.get("requestTime"));
			String appSecretString = appSecret;
			respEnData = appId + requestId + appSecretString + requestTime
					+ respEnData;
			byte[] decode = Hex.decode(respSignData);
			byte[] bytes = respEnData.getBytes("UTF-8");
			if (!signSm2.verify(decode, bytes)) {
				logger.error("验证返回报文出错！errorCode:{},errorMsg: {}", "OP00011007",
						"回调报文验签失败！");
				// The catch below takes this exception, logs again and throws one with the same
				// message.
				throw new BrireviaApiException("errorCode:" + "OP00011007"
						+ ";errorMsg:" + "回调报文验签失败！");
			} else {
				CallBackRequestHeader callBackRequestHeader = JSONObject
						.parseObject(head, CallBackRequestHeader.class);
				return callBackRequestHeader;
			}
		} catch (Exception e) {
			logger.error("验证返回报文出错！errorCode:{},errorMsg: {}", "OP00011007",
					"回调报文验签失败！");
			logger.error("错误信息:{}",e);
			throw new BrireviaApiException("errorCode:" + "OP00011007"
					+ ";errorMsg:" + "回调报文验签失败！");
		}
	}

	/**
	 * 回调报文解密
	 */
	public static String callBackDecr(SM2 encrSm2, String respString,
			String encrType) throws BrireviaApiException {
		String respRealString;
		try {
			JSONObject respData = JSONObject.parseObject(respString);
			String respEnData = respData.getString("body");
			String head = respData.getString("header");
			Map<String, String> map = JSONObject.parseObject(head, Map.class);

			byte[] respRealData = null;
			// Type "0" means the body was SM2-encrypted directly; any other value takes the SM4
			// path.
			if ("0".equals(encrType)) {
				respRealData = encrSm2.decrypt(Hex.decode(respEnData));
			} else {
				// Callbacks carry the wrapped SM4 key in the header field fmPwdKey, whereas
				// responses use fmKey.
				byte[] data = Hex.decode(map.get("fmPwdKey"));
				byte[] decryptkey = encrSm2.decryptWithC1C2C3(data);
				SymmetricKey symmetricKey = SymmetricKey.newInstance(
						SymmetricAlg.SM4, decryptkey);
				byte[] decryptdata = Hex.decode(respEnData);
				// Decrypts with the same zero padding mode that requests use when their length is
				// not a multiple of 16.
				respRealData = symmetricKey.decryptECB(decryptdata,
						Padding.ZeroPadding);
			}
			respRealString = new String(respRealData, "UTF-8");
			return respRealString;
		} catch (Exception e) {
			logger.error("验证返回报文出错！errorCode:{},errorMsg: {}", "OP00011008",
					"回调报文解密失败！");
			logger.error("错误信息:{}",e);
			throw new BrireviaApiException("errorCode:" + "OP00011008"
					+ ";errorMsg:" + "回调报文解密失败！");
		}
	}

	/**
	 * 应答报文解密
	 */
	public static BrireviaResponse decr(SM2 encrSm2, String respString,
			String encrType) throws BrireviaApiException {
		String respRealString;
		BrireviaResponse response;
		try {
			JSONObject respData = JSONObject.parseObject(respString);
			String respEnData = respData.getString("body");
			String head = respData.getString("header");
			// The header is parsed before decryption because the SM4 path needs its fmKey.
			ResponseHeader responseHeader = JSONObject.parseObject(head,
					ResponseHeader.class);
			response = new BrireviaResponse();
			response.setHeader(responseHeader);
			response.getHeader().setSignData("");

			byte[] respRealData = null;
			if ("0".equals(encrType)) {
				respRealData = encrSm2.decrypt(Hex.decode(respEnData));
			} else {
				byte[] data = Hex.decode(response.getHeader().getFmKey());
				byte[] decryptkey = encrSm2.decryptWithC1C2C3(data);
				SymmetricKey symmetricKey = SymmetricKey.newInstance(
						SymmetricAlg.SM4, decryptkey);
				byte[] decryptdata = Hex.decode(respEnData);
				respRealData = symmetricKey.decryptECB(decryptdata,
						Padding.ZeroPadding);
			}
			respRealString = new String(respRealData, "UTF-8");
			response.setBody(respRealString);
			// fmKey is cleared once it has been used, so the returned header holds neither the key
			// nor the signature.
			response.getHeader().setFmKey("");
			return response;
		} catch (Exception e) {
			logger.error("errorCode:OP00010088;errorMsg:解密失败！");
			logger.error("错误信息:{}",e); 
			throw new BrireviaApiException("OP00010088", "解密失败！");
		}
	}

	public static byte[] getJavaBytes(String data)
			throws UnsupportedEncodingException {
		// Always uses UTF-8, the charset used for every signed and encrypted text here.
		return data.getBytes("UTF-8");
	}

	public static String getJavaString(byte[] data)
			throws UnsupportedEncodingException {
		// Reverse of getJavaBytes, also UTF-8.
		return new String(data, "UTF-8");
	}

	public static String encrySign(SM2 encrSm2, SM2 signSm2,
			BrireviaRequest request, String encrType) throws BrireviaApiException {
		// The return value is not used: encry changes the request in place, so sign then covers
		// the encrypted body and the new fmKey.
		encry(encrSm2, request, encrType);
		String sign = sign(signSm2, request);
		return sign;
	}

	public static BrireviaResponse decrVerity(SM2 encrSm2, SM2 signSm2,
			String respString, String encrType) throws BrireviaApiException {

		// Verification runs on the raw string before decryption, and an error response from verity
		// is returned as it is.
		BrireviaResponse verity = verity(signSm2, respString);
		if("errorResponse".equals(verity.getHeader().getReserve())){
			return verity;
		}else{
			// decr parses respString again; the verified response object is not reused.
			BrireviaResponse decr = decr(encrSm2, respString, encrType);
			return decr;
		}
		
	}

	public static String callBackDecrVerity(SM2 encrSm2, SM2 signSm2,
			String respString, String encrType, String appSecretString)
			throws Exception {
		// The result is discarded; a failed check throws, which stops decryption.
		callBackVerity(signSm2, respString, appSecretString);
		String data = callBackDecr(encrSm2, respString, encrType);
		return data;
	}

	/**
	 * 获取本机信息
	 * 
	 */
	public InetAddress getLocalHostAddress() throws Exception {
		// Unlike the other helpers this is an instance method, and a failure of getLocalHost is
		// wrapped in BrireviaApiException.
		try {
			return java.net.InetAddress.getLocalHost();
		} catch (Exception e) {
			logger.error("获取本机信息失败！");
			throw new BrireviaApiException("获取本机信息失败!");
		}
	}

	/*
	 * 获取本机mac地址
	 */
	public static String getMACAddress(InetAddress ia) throws Exception {
		// getByInetAddress returns null when no interface has this address; the resulting
		// exception is turned into BrireviaApiException below.
		try {
			// 获取网卡，获取地址
			byte[] mac = NetworkInterface.getByInetAddress(ia)
					.getHardwareAddress();
			StringBuffer sb = new StringBuffer("");
			for (int i = 0; i < mac.length; i++) {
				if (i != 0) {
					sb.append("-");
				}
				// 字节转换为整数
				int temp = mac[i] & 0xff;
				String str = Integer.toHexString(temp);
				// Each byte is masked with 0xff to get 0 to 255, and `0 + str` puts a leading "0"
				// before a single digit, so 0x0A gives "a", then "0a".
				sb.append(str.length() == 1 ? 0 + str : str);
			}
			// A six-byte address gives six uppercase two-digit groups joined by dashes.
			return sb.toString().toUpperCase();
		} catch (Exception e) {
			throw new BrireviaApiException("获取本机mac地址失败！");
		}

	}

	public static String getIpAddress(InetAddress ia) throws Exception {
		try {
			String ip = ia.getHostAddress();
			return ip;
		} catch (Exception e) {
			throw new BrireviaApiException("获取本机ip地址失败！");
		}
	}

	public static String getComputerName(InetAddress ia) throws Exception {
		try {
			// getHostName may do a reverse lookup, and any failure is wrapped in
			// BrireviaApiException.
			String hostName = ia.getHostName();
			return hostName;
		} catch (Exception e) {
			throw new BrireviaApiException("获取本机计算机名称失败！");
		}
	}

	public static String getdevDataOsVersion() throws BrireviaApiException {
		try {
			Properties props = System.getProperties();
			// Returns the OS name and version in one labeled string, with "||" between them.
			return "操作系统的名称：" + props.getProperty("os.name") + "||"
					+ "操作系统的版本：" + props.getProperty("os.version");
		} catch (Exception e) {
			throw new BrireviaApiException("获取本机操作系统和操作系统版本失败！");
		}

	}

}
