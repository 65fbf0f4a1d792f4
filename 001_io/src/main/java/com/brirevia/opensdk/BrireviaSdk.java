/*
 * Sends requests to an open-platform gateway over HTTPS and can protect payloads with SM2
 * encryption, SM2 signing, both, or neither. Credentials, keys, domain, proxy and timeout settings
 * are all static fields, so every caller shares them; the getInstance overloads fill them, and the
 * clean and set methods change them later. call completes the request header, chooses one of four
 * paths from ENCRY_SATE and SIGN_SATE, posts through doPostSSL, and decodes the reply the same way
 * it encoded the request. doPostSSL adds a header that getFlagHeader derives from the body's own
 * header fields. getCallBackJson verifies and decrypts inbound callback messages and needs both
 * key pairs loaded.
 */
package com.brirevia.opensdk;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.brirevia.opensdk.exception.BrireviaApiException;
import com.brirevia.opensdk.util.RSAUtil;
import com.brirevia.opensdk.util.BrireviaUtil;

import io.soft.algorithm.api.Padding;
import io.soft.algorithm.api.SM2;
import io.soft.algorithm.api.SymmetricAlg;
import io.soft.algorithm.api.SymmetricKey;
import io.soft.algorithm.util.Hex;

import java.io.IOException;
import java.util.HashMap;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton with a private constructor; callers obtain it only through a getInstance overload.
 */
public class BrireviaSdk extends RSAUtil {

	/**
	 * 重置-设置请求地址
	 */
	public void resetDomainName() {
		// DomainName is static, so this changes the target of every later call made through any
		// reference to the SDK.
		BrireviaSdk.DomainName = "https://open.brirevia.com/open-gate";
	}

	/**
	 * 设置请求地址
	 * @param domainName 请求地址
	 */
	public void setDomainName(String domainName) {
		// call joins this value directly to the uri with no separator, so the two parts must fit
		// together as given.
		BrireviaSdk.DomainName = domainName;
	}

	private static Logger logger = LoggerFactory.getLogger(BrireviaSdk.class);

	/**
	 * Built once by the static block when the class loads, with the 120000 ms MAX_TIMEOUT in
	 * place; setMAX_TIMEOUT called later does not rebuild it.
	 */
	private static RequestConfig requestConfig = null;
	// 请求地址
	private static String DomainName = "https://open.brirevia.com/open-gate";
	// 合作方分配的ID
	private static String appId;
	// 合作方分配的secret
	private static String appSecret;
	// 调用方解密私钥
	private static byte[] appDPriK = null;
	// 开放平台加密公钥
	private static byte[] openEPubK = null;
	// 调用方签名私钥
	private static byte[] appSPriK = null;
	// 开放平台验签公钥
	private static byte[] openVPubK = null;
	// 加密状态
	private static Boolean ENCRY_SATE = false;
	// 签名状态
	private static Boolean SIGN_SATE = false;

	private BrireviaSdk() {
	}

	/**
	 * Volatile for double-checked locking; once it is set, every getInstance overload returns it
	 * unchanged and ignores new arguments until clear() runs.
	 */
	private static volatile BrireviaSdk instance = null;

	/**
	 * 清空初始化对象
	 */
	public static void clear() {
		// Drops only the instance: appId, appSecret, keys and both state flags stay in their
		// static fields, so a lighter overload called afterwards keeps earlier keys and flags
		// unless cleanAllKeys is called first.
		instance = null;
	}

	/**
	 * 获取单例 该初始化方法只能是传入appId和appSecret 且只用发送接口，不能接到开放平台启动引导报文
	 *
	 * @param appId     合作方分配的ID
	 * @param appSecret 合作方分配的secret
	 * @return
	 * @throws BrireviaApiException
	 */
	public static BrireviaSdk getInstance(String appId, String appSecret) throws BrireviaApiException {
		// The unsynchronized check skips the lock once the instance exists.
		if (instance == null) {
			synchronized (BrireviaSdk.class) {
				// Another thread may have built the instance while this one waited for the lock.
				if (instance != null) {
					return instance;
				}
				// Comparing against "" before the null check cannot throw, and the secret must be
				// exactly 36 characters; for example, a 32-character secret fails with OP00011005.
				if (("").equals(appId) || appId == null || appSecret == null || ("").equals(appSecret)
						|| appSecret.length() != 36) {
					logger.error("errorCode:OP00011005;errorMsg:SDK初始化失败！请检查传入的参数是否正确！");
					throw new BrireviaApiException("OP00011005", "SDK初始化失败！请检查传入的参数是否正确！");
				}
				BrireviaSdk.appId = appId;
				BrireviaSdk.appSecret = appSecret;
				// Assigned only after the static fields are set, so a thread that sees the
				// volatile instance also sees the credentials.
				instance = new BrireviaSdk();
				return instance;

			}
		} else {
			return instance;
		}
	}

	/**
	 * 获取单例 该初始化方法只能是发送接口，包括加密报文部分，不能接到开放平台启动引导报文
	 *
	 * @param appId     合作方分配的ID
	 * @param appSecret 合作方分配的secret
	 * @param openEPubK 开放平台公钥(SM2公钥)
	 * @param appDPriK  调用方私钥(SM2私钥)
	 * @return
	 * @throws BrireviaApiException
	 */
	public static BrireviaSdk getInstance(String appId, String appSecret, String openEPubK, String appDPriK)
			throws BrireviaApiException {
		if (instance == null) {
			synchronized (BrireviaSdk.class) {
				// The catch also wraps the OP00011005 thrown below, so callers receive OP00011003
				// for bad arguments as well as for decode errors, and both messages are logged.
				try {
					if (instance != null) {
						return instance;
					}
					if (("").equals(appId) || appId == null || ("").equals(appDPriK) || appDPriK == null
							|| ("").equals(openEPubK) || openEPubK == null || appSecret == null
							|| ("").equals(appSecret) || appSecret.length() != 36) {
						logger.error("errorCode:OP00011005;errorMsg:SDK初始化失败！请检查传入的参数是否正确！");
						throw new BrireviaApiException("OP00011005", "SDK初始化失败！请检查传入的参数是否正确！");
					}
					BrireviaSdk.appId = appId;
					// Keys arrive hex-encoded and are stored as raw bytes; a decode failure falls
					// to the catch as OP00011003.
					BrireviaSdk.openEPubK = Hex.decode(openEPubK);
					BrireviaSdk.appDPriK = Hex.decode(appDPriK);
					BrireviaSdk.appSecret = appSecret;
					ENCRY_SATE = true; // 加密
					instance = new BrireviaSdk();
					return instance;
				} catch (Exception e) {
					logger.error("errorCode:OP00011003;errorMsg:SDK初始化失败！请检查传入的参数是否正确！");
					throw new BrireviaApiException("OP00011003", "SDK初始化失败！请检查传入的参数是否正确！");
				}
			}
		} else {
			return instance;
		}
	}

	/**
	 * 获取单例 该初始化方法是发送接口，包括加密报文部分和签名部分，不能接到开放平台启动引导报文
	 *
	 * @param appId     合作方分配的ID
	 * @param appSecret 合作方分配的secret
	 * @param openEPubK 开放平台公钥(SM2公钥)
	 * @param appDPriK  调用方私钥(SM2私钥)
	 * @param openVPubK 开放平台公钥(SM2公钥)
	 * @param appSPriK  调用方私钥(SM2私钥)
	 * @return
	 * @throws BrireviaApiException
	 */
	public static BrireviaSdk getInstance(String appId, String appSecret, String openEPubK, String appDPriK,
			String openVPubK, String appSPriK) throws BrireviaApiException {
		if (instance == null) {
			synchronized (BrireviaSdk.class) {
				try {
					if (instance != null) {
						return instance;
					}
					if (("").equals(appId) || appId == null || ("").equals(appSPriK) || appSPriK == null
							|| ("").equals(appDPriK) || appDPriK == null || ("").equals(openEPubK) || openEPubK == null || appSecret == null
							|| ("").equals(appSecret) || appSecret.length() != 36) {
						logger.error("errorCode:OP00011005;errorMsg:SDK初始化失败！请检查传入的参数是否正确！");
						throw new BrireviaApiException("OP00011005", "SDK初始化失败！请检查传入的参数是否正确！");
					}
					BrireviaSdk.appId = appId;
					BrireviaSdk.appSecret = appSecret;
					BrireviaSdk.openEPubK = Hex.decode(openEPubK);
					BrireviaSdk.appDPriK = Hex.decode(appDPriK);
					BrireviaSdk.openVPubK = Hex.decode(openVPubK);
					BrireviaSdk.appSPriK = Hex.decode(appSPriK);
					// Setting both flags sends call down the encrypt-and-sign path and makes
					// getCallBackJson usable.
					ENCRY_SATE = true; // 加密
					SIGN_SATE = true; // 签名
					instance = new BrireviaSdk();
					return instance;
				} catch (Exception e) {
					logger.error("errorCode:OP00011003;errorMsg:SDK初始化失败！请检查传入的参数是否正确！");
					throw new BrireviaApiException("OP00011003", "SDK初始化失败！请检查传入的参数是否正确！");
				}
			}
		} else {
			return instance;
		}
	}

	/**
	 * 获取单例 该初始化方法单发送签名接口
	 *
	 * @param appId     合作方分配的ID
	 * @param appSecret 合作方分配的secret
	 * @param openVPubK 开放平台公钥(SM2公钥)
	 * @param appSPriK  调用方私钥(SM2私钥)
	 * @return
	 * @throws BrireviaApiException
	 */
	public static BrireviaSdk getInstance(String appId, String appSecret, StringBuilder openVPubK, StringBuilder appSPriK)
			throws BrireviaApiException {

		if (instance == null) {
			synchronized (BrireviaSdk.class) {
				try {
					if (instance != null) {
						return instance;
					}
					if (("").equals(appId) || appId == null || ("").equals(appSPriK) || appSPriK == null
							|| ("").equals(openVPubK) || openVPubK == null || appSecret == null
							|| ("").equals(appSecret) || appSecret.length() != 36) {
						logger.error("errorCode:OP00011005;errorMsg:SDK初始化失败！请检查传入的参数是否正确！");
						throw new BrireviaApiException("OP00011005", "SDK初始化失败！请检查传入的参数是否正确！");
					}
					BrireviaSdk.appId = appId;
					BrireviaSdk.appSecret = appSecret;
					// The builders are turned into Strings before hex decoding.
					String openVPubK1 = openVPubK.toString();
					String appSPriK1 = appSPriK.toString();
					BrireviaSdk.openVPubK = Hex.decode(openVPubK1);
					BrireviaSdk.appSPriK = Hex.decode(appSPriK1);
					SIGN_SATE = true; // 签名
					instance = new BrireviaSdk();
					return instance;
				} catch (Exception e) {
					logger.error("errorCode:OP00011003;errorMsg:SDK初始化失败！请检查传入的参数是否正确！");
					throw new BrireviaApiException("OP00011003", "SDK初始化失败！请检查传入的参数是否正确！");
				}
			}
		} else {
			return instance;
		}

	}

	/**
	 * 清空密钥,加密状态,验签状态装态
	 */
	public void cleanAllKeys() {
		// Afterwards call takes the plain JSON path, while the instance, appId and appSecret stay
		// in place.
		appDPriK = null;
		openEPubK = null;
		appSPriK = null;
		openVPubK = null;
		ENCRY_SATE = false;
		SIGN_SATE = false;
	}

	/**
	 * 清空加密密钥，加密状态装态
	 */
	public void cleanEncrKeys() {
		// If SIGN_SATE is still true, call switches to the sign-only path.
		appDPriK = null;
		openEPubK = null;
		ENCRY_SATE = false;
	}

	/**
	 * 清空签名密钥，验签状态装态
	 */
	public void cleanSignKeys() {
		appSPriK = null;
		openVPubK = null;
		SIGN_SATE = false;
	}

	/**
	 * 发送接口
	 *
	 * @param url            接口uri
	 * @param brireviaRequest   接口业务数据
	 * @param requestVersion 接口版本
	 * @return
	 * @throws BrireviaApiException
	 */
	public BrireviaResponse call(String url, BrireviaRequest brireviaRequest, String requestVersion) throws BrireviaApiException {
		// 头部拼装
		brireviaRequest = BrireviaUtil.createRequest(brireviaRequest, appSecret, appId, requestVersion);
		// 校验url合法性
		BrireviaUtil.checkUrl(url);
		// DomainName is read on each call, so setDomainName takes effect on the next request.
		url = DomainName + url;
		// The two flags choose the path; for example, the four-String overload leaves ENCRY_SATE
		// true and SIGN_SATE false, so call takes the encrypt-only branch.
		if (ENCRY_SATE && SIGN_SATE) { // 加密+签名
			// New SM2 objects are built from the stored key bytes on every call, and the same
			// objects decode the reply that encoded the request.
			SM2 encrSM2 = SM2.newInstance(openEPubK, appDPriK);
			SM2 signSM2 = SM2.newInstance(openVPubK, appSPriK);
			// 加密+签名
			String requestData = BrireviaUtil.encrySign(encrSM2, signSM2, brireviaRequest, "1");
			// doPostSSL returns null for a non-200 status or a missing entity, and that null is
			// handed unchanged to the decoding step.
			String respString = doPostSSL(url, requestData);
			// 验签+解密
			BrireviaResponse response = BrireviaUtil.decrVerity(encrSM2, signSM2, respString, "1");
			return response;
		} else if (ENCRY_SATE && !SIGN_SATE) { // 加密
			SM2 encrSM2 = SM2.newInstance(openEPubK, appDPriK);
			// 加密
			String requestData = BrireviaUtil.encry(encrSM2, brireviaRequest, "1");
			String respString = doPostSSL(url, requestData);
			// 解密
			BrireviaResponse response = BrireviaUtil.decr(encrSM2, respString, "1");
			return response;
		} else if (!ENCRY_SATE && SIGN_SATE) { // 签名
			SM2 signSM2 = SM2.newInstance(openVPubK, appSPriK);
			// 签名
			String requestData = BrireviaUtil.sign(signSM2, brireviaRequest);
			String respString = doPostSSL(url, requestData);
			// 验签
			BrireviaResponse response = BrireviaUtil.verity(signSM2, respString);
			return response;
		} else { // 无加密+无签名
			// WriteMapNullValue writes null fields as explicit JSON nulls instead of dropping
			// them.
			String respString = doPostSSL(url, JSONObject.toJSONString(brireviaRequest, SerializerFeature.WriteMapNullValue));
			BrireviaResponse response = JSONObject.parseObject(respString, BrireviaResponse.class);
			return response;
		}

	}

	/**
	 * 接到开放平台启动引导报文
	 *
	 * @param callBackData 接到开放平台启动引导报文
	 * @return 解析后的报文
	 * @throws Exception
	 */
	public String getCallBackJson(String callBackData) throws Exception {
		// Needs both key pairs, appId, and a 36-character secret; a partial setup such as the
		// encrypt-only overload fails here with OP00011006.
		if (appDPriK != null && appId != null && openEPubK != null && openVPubK != null && appSPriK != null
				&& appSecret != null && appSecret.length() == 36) {
			SM2 encrSM2 = SM2.newInstance(openEPubK, appDPriK);
			SM2 signSM2 = SM2.newInstance(openVPubK, appSPriK);
			// 验签+解密
			String response = BrireviaUtil.callBackDecrVerity(encrSM2, signSM2, callBackData, "1", appSecret);
			return response;
		} else {
			logger.error("errorCode:OP00011006;errorMsg:验证启动回调报文解析失败！请确认密钥,appId,appSecret是否正确！");
			throw new BrireviaApiException("OP00011006",
					"errorCode:OP00011006 errorMsg:验证启动回调报文解析失败！请确认密钥,appId,appSecret是否正确！");
		}

	}

	//http连接配置 毫秒
	private static int MAX_TIMEOUT = 120000;


	public static int getMAX_TIMEOUT() {
		return MAX_TIMEOUT;
	}

	/**
	 * Changing the value here does not touch requestConfig, which was already built at class load.
	 */
	public static void setMAX_TIMEOUT(int MAX_TIMEOUT) {
		BrireviaSdk.MAX_TIMEOUT = MAX_TIMEOUT;
	}

	static {
		// All three timeouts (connect, socket read, and pool lease) use the same MAX_TIMEOUT in
		// milliseconds.
		RequestConfig.Builder configBuilder = RequestConfig.custom();
		// 设置连接超时
		configBuilder.setConnectTimeout(MAX_TIMEOUT);
		// 设置读取超时
		configBuilder.setSocketTimeout(MAX_TIMEOUT);
		// 设置从连接池获取连接实例的超时
		configBuilder.setConnectionRequestTimeout(MAX_TIMEOUT);
		// 在提交请求之前 测试连接是否可用
		configBuilder.setStaleConnectionCheckEnabled(true);

		requestConfig = configBuilder.build();
	}


	/**
	 * A non-numeric port makes parseInt throw NumberFormatException; doPostSSL calls this outside
	 * its try, so that exception reaches call's caller unwrapped.
	 */
	private static HttpHost createProxyHost(String proxyIp,String proxyPort){
		//代理服务器端口
		int intProxyPort = Integer.parseInt(proxyPort);
		//代理服务器地址
		HttpHost proxy = new HttpHost(proxyIp, intProxyPort);
		return proxy;
	}


	//设置代理ip和端口
	private static String proxyIp = "";
	private static String proxyPort = "";
	private static boolean isProxy = false;

	/**
	 * Once set, isProxy stays true, since nothing in this class resets it; later calls only
	 * replace the host and port.
	 */
	public void setProxy(String proxy,String proxyP){
		proxyIp = proxy;
		proxyPort = proxyP;
		isProxy = true;
	}

	public static boolean getIsProxy(){
		return isProxy;
	}

	/**
	 * Reads appId, requestId and requestTime from the header object of the final body, so
	 * encrypted or signed bodies must still carry that header or this throws OP00011015. The
	 * header name is the hex of requestTime's UTF-8 bytes. The value is appId+requestId encrypted
	 * with SM4-ECB under a key from SymmetricKey.newInstance, in hex, followed by the hex of that
	 * key.
	 */
	private static HashMap<String,String> getFlagHeader(Object json) throws BrireviaApiException{
		try {
			JSONObject jsonObject = JSONObject.parseObject(String.valueOf(json));
			JSONObject header = (JSONObject) jsonObject.get("header");
			String appId = header.getString("appId");
			String requestTime = header.getString("requestTime");
			String requestId = header.getString("requestId");
			String flagKey = Hex.encode(requestTime.getBytes("UTF-8"));
			String bodyData = appId+requestId;
			SymmetricKey sm4 = SymmetricKey.newInstance(SymmetricAlg.SM4, 128);
			byte[] encrData = null;
			// SM4 works on 16-byte blocks; a 32-byte input is encrypted as is, while a 40-byte
			// input is zero-padded to 48 bytes and gives 96 hex characters.
			if (bodyData.getBytes("UTF-8").length%16==0){
				encrData = sm4.encryptECB(bodyData.getBytes("UTF-8"),Padding.NoPadding);
			}else {
				encrData = sm4.encryptECB(bodyData.getBytes("UTF-8"),Padding.ZeroPadding);
			}
			String encrHex = Hex.encode(encrData);
			// A 128-bit key gives 32 hex characters at the end of the value.
			String keyHex = Hex.encode(sm4.getValue());
			String flagValue = encrHex +keyHex;
			HashMap<String,String> flagMap = new HashMap<>();
			flagMap.put("key",flagKey);
			flagMap.put("value",flagValue);
			return flagMap;
		}catch (Exception e){
			logger.error("{}",e);
			throw new BrireviaApiException("OP00011015","读取SDK调用格式异常，请检查调用编码");
		}
	}

	/**
	 * 发送SSL接口
	 *
	 * @param apiUrl
	 * @param json
	 * @return
	 * @throws BrireviaApiException
	 */
	private static String doPostSSL(String apiUrl, Object json) throws BrireviaApiException {
		// Each request builds its own client and SSL factory, and the Connection: Close header
		// means no connection is reused between calls.
		HttpPost httpPost = new HttpPost(apiUrl);

		CloseableHttpResponse response = null;
		CloseableHttpClient httpClient = null;
		String httpStr = null;
		if(getIsProxy()){
			HttpHost proxy =  createProxyHost(proxyIp, proxyPort);
			// The shared config is copied so the proxy setting never reaches the static
			// requestConfig.
			RequestConfig requestConfig = RequestConfig.copy(BrireviaSdk.requestConfig).setProxy(proxy).build();
			httpClient = HttpClients.custom().setSSLSocketFactory(createSSLConnSocketFactory()).setDefaultRequestConfig(requestConfig).build();

			httpPost.setConfig(requestConfig);
		}else {
			httpClient = HttpClients.custom().setSSLSocketFactory(createSSLConnSocketFactory()).setDefaultRequestConfig(requestConfig).build();
			httpPost.setConfig(requestConfig);
		}

		try {
			StringEntity stringEntity = new StringEntity(json.toString(), "UTF-8");
			stringEntity.setContentEncoding("UTF-8");
			stringEntity.setContentType("application/json");
			// This runs inside the try, so an OP00011015 from getFlagHeader reaches the caller
			// rewrapped as OP00012001.
			HashMap<String,String> flagMap = getFlagHeader(json);
			httpPost.setHeader(flagMap.get("key"),flagMap.get("value"));
			httpPost.setEntity(stringEntity);
			httpPost.setHeader("apiType", "sdk");
			// Fixed identification headers go with every request, whatever the security mode.
			httpPost.setHeader("sdkVersion", "1.1.8");
			httpPost.addHeader("Connection", "Close");

			response = httpClient.execute(httpPost);
			int statusCode = response.getStatusLine().getStatusCode();
			// A non-200 status returns null without throwing, and the finally block still runs.
			if (statusCode != HttpStatus.SC_OK) {
				return null;
			}
			HttpEntity entity = response.getEntity();
			if (entity == null) {
				return null;
			}
			httpStr = EntityUtils.toString(entity, "utf-8");
		} catch (Exception e) {
			logger.error("errorCode:OP00012001;errorMsg:连接出错请检查连接至该URL的网络环境{},报错信息{}", apiUrl, e);
			throw new BrireviaApiException("OP00012001", "errorMsg:连接出错请检查连接至该URL的网络环境:"+apiUrl+",报错信息:"+e);
		} finally {
			// Consuming the entity releases the connection before the client closes; this runs
			// only when a response object was received.
			if (response != null) {
				try {
					EntityUtils.consume(response.getEntity());
					httpClient.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (response != null) {
			try {
				EntityUtils.consume(response.getEntity());
				httpClient.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return httpStr;
	}

	/**
	 * Hostname checking uses HttpClient's browser-compatible verifier, and failure to build the
	 * context surfaces as OP00012002.
	 */
	private static SSLConnectionSocketFactory createSSLConnSocketFactory() throws BrireviaApiException {
		SSLConnectionSocketFactory sslsf = null;
		try {
			// 使用默认信任库校验证书
			SSLContext sslContext = new SSLContextBuilder().build();
			sslsf = new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		} catch (Exception e) {
			logger.error("errorCode:OP00012002;errorMsg:初始化SSL安全连接失败，报错信息:{}",e);
			throw new BrireviaApiException("OP00012002", "初始化SSL安全连接失败，报错信息:"+e);
		}
		return sslsf;
	}
}
