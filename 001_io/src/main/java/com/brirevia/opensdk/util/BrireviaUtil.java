/*
 * Builds, encrypts, signs and checks the JSON envelopes (header plus body) exchanged with a remote
 * API, using SM2 and SM4 from io.soft.algorithm and fastjson for serialization. Outgoing calls go
 * through createRequest to fill the header, then encrySign, which encrypts the body in place and
 * then signs header fields plus the encrypted body. Replies go through decrVerity, which checks
 * the signature over the still-encrypted body before decrypting. Callbacks go through
 * callBackDecrVerity in the same order. encry mutates the request it is given, so sign must run
 * after it for the signature to cover the hex body and fmKey.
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrireviaUtil {

	private static Logger logger = LoggerFactory.getLogger(BrireviaUtil.class);

	/**
	 * 检测url
	 * @param url
	 * @return
	 * @throws BrireviaApiException
	 */
	public static Boolean checkUrl(String url) throws BrireviaApiException {

		// Accepts only a URL whose last path segment starts with OPC and is exactly 24 characters
		// long; null, empty or any other form throws OP00011001.
		if (url != null && !"".equals(url)) {
			// lastIndexOf returns -1 when there is no slash, so the whole string becomes the
			// segment that is checked.
			String apiUrl = url.substring(url.lastIndexOf("/") + 1);
			// Math.max keeps the end index at 0 when there is no slash, so substring yields an
			// empty string instead of throwing.
			String leftString = url.substring(0, Math.max(url.lastIndexOf("/"), 0)).trim();
			leftString.substring(leftString.lastIndexOf("/") + 1);
			if (apiUrl.startsWith("OPC") && apiUrl.length() == 24) {
				return true;
			}
			logger.error("errorCode:OP00011002;errorMsg:url设置错误");
			throw new BrireviaApiException("OP00011001", "Url设置错误！");
		}
		logger.error("errorCode:OP00011001;errorMsg:url设置错误");
		throw new BrireviaApiException("OP00011001", "Url设置错误！");
	}

	/**
	 * 获取请求时间（精确到毫秒）
	 * @return
	 */
	public static String requestTime() {
		// Yields 17 digits down to the millisecond in the local time zone; it is used as the
		// leading part of requestId.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		return format.format(new Date());
	}

	/**
	 * 请求时间
	 * @return
	 */
	public static String requestTimeDate() {
		// Yields 14 digits down to the second; this is the value stored as the header requestTime
		// and later signed.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		return format.format(new Date());
	}

	/**
	 * requestId
	 * @return
	 */
	public static int requestId() {
		// Math.random is in [0,1), so the factor lies in [1,10) and the result in 100..999 after
		// truncation; for example 0.5 gives 5.5 * 100 = 550.
		int s = (int) ((Math.random() * 9 + 1) * 100);
		return s;
	}

	/**
	 * 字符串首字母大写
	 * @param s
	 * @return
	 * @throws BrireviaApiException
	 */
	public static String toUpperCaseFirstOne(String s) throws BrireviaApiException {

		// Null or empty names throw OP00013001, because charAt(0) below needs at least one
		// character.
		if (s == null || s.length() == 0) {
			logger.error("errorCode:OP00013001;errorMsg:设置的request参数名不符合规范");
			throw new BrireviaApiException("OP00013001", "设置的request参数名不符合规范");
		}
		// Only the first character changes, for example "appId" becomes "AppId"; a string already
		// starting in upper case comes back unchanged.
		if (Character.isUpperCase(s.charAt(0)))
			return s;
		else
			return (new StringBuilder())
					.append(Character.toUpperCase(s.charAt(0)))
					.append(s.substring(1)).toString();
	}

	/**
	 * 创建请求对象
	 * @param requestT
	 * @return
	 * @throws BrireviaApiException
	 */
	public static BrireviaRequest createRequest(BrireviaRequest requestT, String appSecret, String appId, String version) throws BrireviaApiException {

		/** 请求参数设置 **/
		if (requestT.getHeader() != null) {
			// appId is required in both branches; null or empty throws OP00011004.
			if (appId != null && !"".equals(appId) ) {
				if (version != null && !"".equals(version)) {
					requestT.getHeader().setAppId(appId);
					requestT.getHeader().setVersion(version);
					requestT.getHeader().setRequestTime(requestTimeDate());
					// requestId is the 17-digit timestamp, then appId, then a three-digit random
					// number, for example timestamp + "A1" + "550".
					requestT.getHeader().setRequestId(requestTime() + appId + requestId());
					// 商户秘钥
					requestT.getHeader().setAppSecret(appSecret);
					// The new request reuses the same header object, so the caller's requestT also
					// carries the values set above.
					BrireviaRequest request = new BrireviaRequest(requestT.getBody(), requestT.getHeader());
					return request;
				} else {
					// A null or empty version defaults to "1.0.0"; otherwise the filling matches
					// the branch above.
					requestT.getHeader().setVersion("1.0.0");
					requestT.getHeader().setAppId(appId);
					requestT.getHeader().setRequestTime(requestTimeDate());
					requestT.getHeader().setRequestId(requestTime() + appId + requestId());
					// 商户秘钥
					requestT.getHeader().setAppSecret(appSecret);
					BrireviaRequest request = new BrireviaRequest(requestT.getBody(), requestT.getHeader());
					return request;
				}
			} else {
				logger.error("errorCode:OP00011002;errorMsg:设置参数错误，请检查");
				throw new BrireviaApiException("OP00011004", "设置参数错误，请检查！");
			}
		} else {
			// A missing header is replaced by one built from five empty strings, and then the same
			// filling as in the header-present branch follows.
			requestT.setHeader(new RequestHeader("","","","",""));
			if (appId != null && !"".equals(appId)) {
				if (version != null && !"".equals(version)) {
					requestT.getHeader().setAppId(appId);
					requestT.getHeader().setVersion(version);
					requestT.getHeader().setRequestTime(requestTimeDate());
					requestT.getHeader().setRequestId(requestTime() + appId + requestId());
					// 商户秘钥
					requestT.getHeader().setAppSecret(appSecret);
					BrireviaRequest request = new BrireviaRequest(requestT.getBody(), requestT.getHeader());
					return request;
				} else {
					requestT.getHeader().setVersion("1.0.0");
					requestT.getHeader().setAppId(appId);
					requestT.getHeader().setRequestTime(requestTimeDate());
					requestT.getHeader().setRequestId(requestTime() + appId + requestId());
					// 商户秘钥
					requestT.getHeader().setAppSecret(appSecret);
					BrireviaRequest request = new BrireviaRequest(requestT.getBody(), requestT.getHeader());
					return request;
				}
			} else {
				logger.error("errorCode:OP00011002;errorMsg:设置参数错误，请检查");
				throw new BrireviaApiException("OP00011004", "设置参数错误，请检查！");
			}
		}
	}

	/**
	 * 请求报文加密
	 * @param encrSm2
	 * @param request
	 * @param encrType
	 * @return
	 * @throws BrireviaApiException
	 */
	public static String encry(SM2 encrSm2, BrireviaRequest request, String encrType) throws BrireviaApiException {

		try {
			// A non-empty String body is parsed into a HashMap, so it serializes as a JSON object
			// and not as a quoted string.
			if (request.getBody() instanceof String) {
				if(request.getBody() != null && !"".equals(request.getBody())) {
					Map bodymap = JSONObject.parseObject(String.valueOf(request.getBody()), HashMap.class);
					request.setBody(bodymap);
				}
			}
			// Both are reset so that in mode "0" the output carries an empty fmKey and sign can
			// later fill signData afresh.
			request.getHeader().setFmKey("");
			request.getHeader().setSignData("");

			// The round trip through JSON reads the body as JSON text whatever its Java type is;
			// this text is what gets encrypted.
			String requestJson = JSONObject.toJSONString(request);
			JSONObject requestJsonObject = JSONObject.parseObject(requestJson);
			String bodyData = requestJsonObject.getString("body");

			byte[] encrData = null;
			// Mode "0" encrypts the whole body with SM2. Mode "1" generates a 128-bit SM4 key,
			// encrypts the body in ECB mode, and puts the SM2-encrypted key (C1C2C3 order) into
			// fmKey.
			if ("0".equals(encrType)) {
				// SM2 直接加密
				encrData = encrSm2.encrypt(getJavaBytes(bodyData));
			} else if ("1".equals(encrType)) {
				// 分段秘钥加密
				SymmetricKey sm4 = SymmetricKey.newInstance(SymmetricAlg.SM4, 128);
				// 生成秘钥
				byte[] outkey = sm4.getValue();
				// SM4 works on 16-byte blocks, so aligned bodies need no padding, while others are
				// zero-padded to the next block; for example 20 bytes become 32.
				if (getJavaBytes(bodyData).length % 16 == 0) {
					encrData = sm4.encryptECB(getJavaBytes(bodyData),Padding.NoPadding);
				} else {
					encrData = sm4.encryptECB(getJavaBytes(bodyData),Padding.ZeroPadding);
				}
				// 获取秘钥信息加密后的hex串
				String fragmentKey = Hex.encode(encrSm2.encryptWithC1C2C3(outkey));
				request.getHeader().setFmKey(fragmentKey);
			}
			// The body is replaced by the hex ciphertext on the caller's request object, and the
			// returned string is that mutated request as JSON.
			request.setBody(Hex.encode(encrData));
			String requestData = JSONObject.toJSONString(request);
			return requestData;
		} catch (Exception e) {
			logger.error("errorCode:OP00010089;errorMsg:加密失败!");
			logger.error("错误信息:{}", e);
			throw new BrireviaApiException("OP00010089", "加密失败！");
		}
	}

	/**
	 * 请求报文签名
	 * @param signSm2
	 * @param request
	 * @return
	 * @throws BrireviaApiException
	 */
	public static String sign(SM2 signSm2, BrireviaRequest request) throws BrireviaApiException {

		try {
			// WriteMapNullValue keeps null fields, so the signed body text and the emitted JSON
			// have the same shape.
			String requestJson = JSONObject.toJSONString(request, SerializerFeature.WriteMapNullValue);
			JSONObject requestJsonObject = JSONObject.parseObject(requestJson);
			String bodyData = requestJsonObject.getString("body");

			String requestId = request.getHeader().getRequestId();
			String appSecret = request.getHeader().getAppSecret();
			String requestTime = request.getHeader().getRequestTime();
			String accessToken = request.getHeader().getAccessToken();
			String appId1 = request.getHeader().getAppId();

			// The signed text concatenates appId, requestId, appSecret, requestTime, accessToken
			// and body in this order with no separators; a null field contributes the text "null",
			// and the peer must rebuild the same string.
			String data = appId1 + requestId
					+ appSecret
					+ requestTime + accessToken + bodyData;

			byte[] bytes = getJavaBytes(data);
			// 请求报文加签
			byte[] signData = signSm2.sign(bytes);

			// The hex signature goes into the header, so the JSON produced next is the final wire
			// message.
			request.getHeader().setSignData(Hex.encode(signData));
			String requestData = JSONObject.toJSONString(request, SerializerFeature.WriteMapNullValue);

			return requestData;
		} catch (Exception e) {
			logger.error("errorCode:OP00010099;errorMsg:加签失败!");
			logger.error("错误信息:{}", e);
			throw new BrireviaApiException("OP00010099", "加签失败！");
		}
	}

	/**
	 * 验证返回报文
	 * @param signSm2
	 * @param respString
	 * @return
	 * @throws BrireviaApiException
	 */
	public static BrireviaResponse verity( SM2 signSm2, String respString) throws BrireviaApiException {

		try {
			JSONObject respData = JSONObject.parseObject(respString);
			String respEnData = respData.getString("body");
			String head = respData.getString("header");

			JSONObject jsonHead = JSONObject.parseObject(head);
			String respSignData = jsonHead.getString("signData");
			// String.valueOf turns a missing key into the text "null", which then becomes part of
			// the string whose signature is checked.
			String appId = String.valueOf(jsonHead.get("appId"));
			String responseId = String.valueOf(jsonHead.get("responseId"));
			String errorCode = String.valueOf(jsonHead.get("errorCode"));
			String accessToken = String.valueOf(jsonHead.get("accessToken"));
			String callbackUrl = String.valueOf(jsonHead.get("callbackUrl"));

			// The reply signature covers appId, responseId, errorCode, accessToken, callbackUrl
			// and the still-encrypted hex body, in that order.
			respEnData = appId + responseId
					+ errorCode + accessToken + callbackUrl + respEnData;
			// Any errorCode other than ten zeros returns at once without checking the signature;
			// the body becomes {"respCode","respMsg"} JSON, and reserve is set to "errorResponse",
			// which decrVerity tests.
			if(!errorCode.equals("0000000000")){
				logger.error("验证返回报文出错！errorCode:{},errorMsg: {}",errorCode,jsonHead.getString("errorMsg") );
				BrireviaResponse brireviaResponse = new BrireviaResponse();
				HashMap<String,String> errorMap = new HashMap<String,String>();
				errorMap.put("respCode", errorCode);
				errorMap.put("respMsg",  jsonHead.getString("errorMsg"));
				String errorString = JSONObject.toJSONString(errorMap);
				brireviaResponse.setBody(errorString);
				brireviaResponse.setHeader(new ResponseHeader());
				brireviaResponse.getHeader().setCallbackUrl(callbackUrl);
				brireviaResponse.getHeader().setReserve("errorResponse");
				return brireviaResponse;
			}
			byte[] decode = Hex.decode(respSignData);
			byte[] bytes = getJavaBytes(respEnData);
			// 验签
			Boolean verify = signSm2.verify(decode, bytes);

			// This exception is caught by the handler below and rethrown as OP00010098, so callers
			// see that code and not the message built here.
			if(!verify){
				logger.error("验证返回报文出错！errorCode:{},errorMsg: {}",errorCode,jsonHead.getString("errorMsg") );
				throw new BrireviaApiException("errorCode:"+errorCode+";errorMsg:" + jsonHead.getString("errorMsg"));
			}

			ResponseHeader responseHeader = JSONObject.parseObject(head, ResponseHeader.class);
			BrireviaResponse response = new BrireviaResponse();

			response.setHeader(responseHeader);
			// The body is kept as the encrypted hex text; decr parses the raw string again to
			// decrypt it.
			response.getHeader().setSignData("");
			response.setBody(respData.getString("body"));
			return response;
		} catch (Exception e) {
			logger.error("errorCode:OP00010098;errorMsg:验签失败!");
			logger.error("错误信息:{}", e);
			throw new BrireviaApiException("OP00010098", "验签失败!");
		}
	}

	/**
	 * 验证回调报文
	 * @param signSm2
	 * @param respString
	 * @param appSecretString
	 * @return
	 * @throws BrireviaApiException
	 */
	public static CallBackRequestHeader callBackVerity(SM2 signSm2, String respString, String  appSecretString) throws BrireviaApiException {

		try {
			// 解析
			JSONObject respData = JSONObject.parseObject(respString);
			String respEnData = respData.getString("body");
			String head = respData.getString("header");

			// 解析头信息
			JSONObject jsonHead = JSONObject.parseObject(head);
			String respSignData = jsonHead.getString("signData");
			String appId = String.valueOf(jsonHead.get("appId"));
			String requestId = String.valueOf(jsonHead.get("requestId"));
			String requestTime = String.valueOf(jsonHead.get("requestTime"));

			// The callback signature covers appId, requestId, the locally held app secret,
			// requestTime and the body; this is the order sign uses, minus accessToken.
			respEnData = appId + requestId + appSecretString + requestTime + respEnData;

			byte[] decode = Hex.decode(respSignData);
			byte[] bytes = getJavaBytes(respEnData);
			// 验签
			Boolean verify = signSm2.verify(decode, bytes);

			// Whether verification returns false or throws, the caller gets OP00011007, because
			// the handler below wraps both.
			if(!verify){
				logger.error("errorCode:OP00011007;errorMsg:回调报文验签失败！");
				throw new BrireviaApiException("OP00011007", "回调报文验签失败！");
			}
			// Only the header is returned; the body is decrypted separately by callBackDecr.
			CallBackRequestHeader callBackRequestHeader = JSONObject.parseObject(head, CallBackRequestHeader.class);

			return callBackRequestHeader;

		} catch (Exception e) {
			logger.error("errorCode:OP00011007;errorMsg:回调报文验签失败！");
			logger.error("错误信息:{}", e);
			throw new BrireviaApiException("OP00011007", "回调报文验签失败！");
		}
	}

	/**
	 * 回调报文解密
	 * @param encrSm2
	 * @param respString
	 * @param encrType
	 * @return
	 * @throws BrireviaApiException
	 */

	public static String callBackDecr(SM2 encrSm2, String respString, String encrType) throws BrireviaApiException {

		try {
			JSONObject respData = JSONObject.parseObject(respString);
			String respEnData = respData.getString("body");
			String head = respData.getString("header");
			Map<String, String> map = JSONObject.parseObject(head, Map.class);
			byte[] respRealData = null;

			// Mode "0" decrypts with SM2 directly. Any other value is treated as SM4 mode, whose
			// key is wrapped in the header field fmPwdKey (replies use fmKey instead).
			if ("0".equals(encrType)) {
				respRealData = encrSm2.decrypt(Hex.decode(respEnData));
			} else {
				byte[] data = Hex.decode(map.get("fmPwdKey"));
				byte[] decryptkey = encrSm2.decryptWithC1C2C3(data);
				SymmetricKey symmetricKey = SymmetricKey.newInstance(SymmetricAlg.SM4, decryptkey);
				byte[] decryptdata = Hex.decode(respEnData);
				// ZeroPadding matches how encry pads bodies that are not a multiple of 16 bytes.
				respRealData = symmetricKey.decryptECB(decryptdata,Padding.ZeroPadding);
			}

			String respRealString = getJavaString(respRealData);
			return respRealString;
		} catch (Exception e) {
			logger.error("errorCode:OP00011008;errorMsg:回调报文解密失败！");
			logger.error("错误信息:{}", e);
			throw new BrireviaApiException("OP00011008", "回调报文解密失败！");
		}
	}

	/**
	 * 返回报文解密
	 * @param encrSm2
	 * @param respString
	 * @param encrType
	 * @return
	 * @throws BrireviaApiException
	 */
	public static BrireviaResponse decr(SM2 encrSm2, String respString, String encrType) throws BrireviaApiException {

		try {
			JSONObject respData = JSONObject.parseObject(respString);
			String respEnData = respData.getString("body");
			String head = respData.getString("header");
			// The SM4 key for mode "1" is read from this parsed header's fmKey.
			ResponseHeader responseHeader = JSONObject.parseObject(head, ResponseHeader.class);

			BrireviaResponse response = new BrireviaResponse();
			response.setHeader(responseHeader);
			response.getHeader().setSignData("");
			byte[] respRealData = null;

			if ("0".equals(encrType)) {
				respRealData = encrSm2.decrypt(Hex.decode(respEnData));
			} else {
				byte[] data = Hex.decode(response.getHeader().getFmKey());
				byte[] decryptkey = encrSm2.decryptWithC1C2C3(data);
				SymmetricKey symmetricKey = SymmetricKey.newInstance(SymmetricAlg.SM4, decryptkey);
				byte[] decryptdata = Hex.decode(respEnData);
				respRealData = symmetricKey.decryptECB(decryptdata,Padding.ZeroPadding);
			}

			String respRealString = getJavaString(respRealData);
			response.setBody(respRealString);
			// fmKey is cleared after use, so the returned header no longer carries the wrapped
			// key.
			response.getHeader().setFmKey("");
			return response;
		} catch (Exception e) {
			logger.error("errorCode:OP00010088;errorMsg:解密失败！");
			logger.error("错误信息:{}", e);
			throw new BrireviaApiException("OP00010088", "解密失败！");
		}
	}


	/**
	 * UTF-8 is used on both ends so that signing, verifying and the ciphers all see the same
	 * bytes; a null argument throws NullPointerException.
	 */
	public static byte[] getJavaBytes(String data) throws UnsupportedEncodingException{
		return data.getBytes("UTF-8");
	}

	public static String getJavaString(byte[] data) throws UnsupportedEncodingException{
		return new String(data,"UTF-8");
	}


	/**
	 * The returned string of encry is ignored; this relies on encry mutating request before sign
	 * serializes it together with the signature.
	 */
	public static String encrySign(SM2 encrSm2, SM2 signSm2, BrireviaRequest request, String encrType) throws BrireviaApiException{

		encry(encrSm2,request,encrType);
		String sign = sign(signSm2,request);
		return sign;
	}

	/**
	 * The signature is checked first, over the encrypted body, and decryption runs only after it
	 * passes.
	 */
	public static BrireviaResponse decrVerity(SM2 encrSm2, SM2 signSm2, String respString, String encrType) throws BrireviaApiException{

		BrireviaResponse verity = verity(signSm2,respString);
		// Error replies from verity are returned as they are, without decryption.
		if(verity.getHeader().getReserve().equals("errorResponse")){return verity;}
		BrireviaResponse decr = decr(encrSm2,respString,encrType);
		return decr;
	}

	/**
	 * callBackVerity's result is discarded, but it throws when the signature fails, so decryption
	 * runs only on verified callbacks; the decrypted body text is returned.
	 */
	public static String callBackDecrVerity(SM2 encrSm2, SM2 signSm2, String respString, String encrType, String appSecretString) throws Exception{

		callBackVerity(signSm2,respString,appSecretString);
		String data = callBackDecr(encrSm2,respString,encrType);
		return data;
	}
}
