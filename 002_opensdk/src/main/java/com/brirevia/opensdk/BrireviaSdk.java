/*
 * Wraps an HTTPS JSON gateway client in a process-wide singleton whose configuration lives
 * entirely in static fields. A getInstance overload validates the appId and appSecret, decodes
 * whichever hex SM2 keys it is given and sets the encryption and signing flags. call then builds
 * the request through BrireviaUtil and picks one of four wire formats from those flags. It posts
 * the result through a pooled HttpClient that carries an SM4-derived header, then decodes and
 * verifies the reply. getCallBackJson applies the same keys to inbound callback data, and the
 * clean methods drop keys so later calls fall back to a simpler format.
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
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every field is static, so the instance methods below change state shared by all holders of the
 * singleton.
 */
public class BrireviaSdk  extends RSAUtil{

    private static Logger logger = LoggerFactory.getLogger(BrireviaSdk.class);

    private static String appId;

    /**
     * Each getInstance overload and getCallBackJson reject any appSecret that is not exactly 36
     * characters long.
     */
    private static String appSecret;

    /**
     * The four key arrays come from Hex.decode of the constructor arguments. The pairs
     * openEPubK/appDPriK and openVPubK/appSPriK are each handed together to SM2.newInstance.
     */
    private static byte[] appDPriK = null;

    private static byte[] openEPubK = null;

    private static byte[] appSPriK = null;

    private static byte[] openVPubK = null;

    /**
     * Together with SIGN_SATE this selects the branch in call: both true, only one, or neither
     * (plain JSON).
     */
    private static Boolean ENCRY_SATE = false;

    private static Boolean SIGN_SATE = false;

    /**
     * call prefixes every request path with this value, so a change affects all later calls from
     * any holder.
     */
    private static String DomainName = "https://open.brirevia.com/open-gate";

    /**
     * 重置Domain为默认域名
     */
    public  void resetDomainName() {
        BrireviaSdk.DomainName = "https://open.brirevia.com/open-gate";
    }

    /**
     * 重置Domain方法
     * @param domainName 域名
     */
    public void setDomainName(String domainName) {
        BrireviaSdk.DomainName = domainName;
    }


    /**
     * The private constructor forces creation through getInstance, which fills the static
     * configuration first.
     */
    private BrireviaSdk() {

    }

    /**
     * Volatile so that the unsynchronized first null check in each getInstance sees a fully
     * published instance.
     */
    private static volatile BrireviaSdk instance = null;

    private static PoolingHttpClientConnectionManager connMgr;
    private static RequestConfig requestConfig;

    /**
     * 初始化SDK(不含SM2加解密与签名)
     * @param appId 平台分配的appId
     * @param appSecret 平台分配的appSecret
     * @return BrireviaSdk
     * @throws BrireviaApiException SDK异常
     */
    public static BrireviaSdk getInstance(String appId,String appSecret) throws BrireviaApiException {
        // Double-checked locking: only the first successful caller's arguments are stored. Once
        // instance exists, every overload returns it and ignores its own arguments, including keys
        // passed to a different overload.
        if (instance == null) {
            synchronized (BrireviaSdk.class) {
                if (instance == null) {
                    // A failed check throws before any field is set, so a later call may still
                    // initialize.
                    if ("".equals(appId) || appId == null || appSecret == null || "".equals(appSecret) || appSecret.length() != 36) {
                        logger.error("errorCode:OP00011005;errorMsg:SDK初始化失败！请检查传入的参数是否正确！");
                        throw new BrireviaApiException("OP00011005", "SDK初始化失败！请检查传入的参数是否正确！");
                    }
                    BrireviaSdk.appId = appId;
                    BrireviaSdk.appSecret = appSecret;
                    instance = new BrireviaSdk();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化SDK(含SM2加解密,不含签名)
     * @param appId 平台分配的appId
     * @param appDPriKSec 终端的SM2私钥取值
     * @param openEPubKSec opena的SM2公钥取值
     * @param appSecret 平台分配的appSecret
     * @return BrireviaSdk
     * @throws BrireviaApiException SDK异常
     */
    public static BrireviaSdk getInstance(String appId,String appSecret,String openEPubKSec,String appDPriKSec) throws BrireviaApiException {
        // Sets only the encryption keys and ENCRY_SATE, so call uses the encrypt-only branch
        // unless signing keys were set another way.
        if (instance == null) {
            synchronized (BrireviaSdk.class) {
                if (instance == null) {
                    try {
                        // This throw sits inside the try, so the catch below rethrows it, and
                        // callers receive OP00011003 rather than OP00011005.
                        if ("".equals(appId) || appId == null || "".equals(appDPriKSec) || appDPriKSec == null || "".equals(openEPubKSec) || openEPubKSec == null || appSecret == null || "".equals(appSecret) || appSecret.length() != 36) {
                            logger.error("errorCode:OP00011005;errorMsg:SDK初始化失败！请检查传入的参数是否正确！");
                            throw new BrireviaApiException("OP00011005", "SDK初始化失败！请检查传入的参数是否正确！");
                        }
                        BrireviaSdk.appId = appId;
                        // Any exception from hex decoding is also turned into OP00011003 by the
                        // catch.
                        BrireviaSdk.openEPubK = Hex.decode(openEPubKSec);
                        BrireviaSdk.appDPriK = Hex.decode(appDPriKSec);
                        BrireviaSdk.appSecret = appSecret;
                        BrireviaSdk.ENCRY_SATE = true;
                        instance = new BrireviaSdk();
                    } catch (Exception e) {
                        logger.error("errorCode:OP00011003;errorMsg:SDK初始化失败！请检查传入的参数是否正确！");
                        throw new BrireviaApiException("OP00011003", "SDK初始化失败！请检查传入的参数是否正确！");
                    }
                }
            }
        }
        return instance;
    }
    /**
     * 初始化SDK(含SM2加解密与签名)
     * @param appId 平台分配的appId
     * @param appDPriKSec 终端的SM2解密私钥(十六进制)
     * @param openEPubKSec opena的SM2加密公钥(十六进制)
     * @param openVPubKSec opena的SM2验签公钥(十六进制)
     * @param appSPriKSec 终端的SM2签名私钥(十六进制)
     * @param appSecret 平台分配的appSecret
     * @return BrireviaSdk
     * @throws BrireviaApiException SDK异常
     */
    public static BrireviaSdk getInstance(String appId,String appSecret,String openEPubKSec,String appDPriKSec,String openVPubKSec,String appSPriKSec) throws BrireviaApiException {
        if (instance == null) {
            synchronized (BrireviaSdk.class) {
                if (instance == null) {
                    try {
                        // openVPubKSec is not among the checked arguments, and the validation
                        // throw is again caught and reported as OP00011003.
                        if ("".equals(appId) || appId == null || "".equals(appSPriKSec) || appSPriKSec == null ||
                                "".equals(appDPriKSec) || appDPriKSec == null || "".equals(openEPubKSec) ||
                                openEPubKSec == null || appSecret == null || "".equals(appSecret) || appSecret.length() != 36) {
                            logger.error("errorCode:OP00011005;errorMsg:SDK初始化失败！请检查传入的参数是否正确！");
                            throw new BrireviaApiException("OP00011005", "SDK初始化失败！请检查传入的参数是否正确！");
                        }
                        BrireviaSdk.appId = appId;
                        BrireviaSdk.appSecret = appSecret;
                        BrireviaSdk.openEPubK = Hex.decode(openEPubKSec);
                        BrireviaSdk.appDPriK = Hex.decode(appDPriKSec);
                        BrireviaSdk.openVPubK = Hex.decode(openVPubKSec);
                        BrireviaSdk.appSPriK = Hex.decode(appSPriKSec);
                        // With both flags true, call takes the encrypt-and-sign branch.
                        ENCRY_SATE = true;
                        SIGN_SATE = true;
                        instance = new BrireviaSdk();
                    }catch (Exception e) {
                        logger.error("errorCode:OP00011003;errorMsg:SDK初始化失败！请检查传入的参数是否正确！");
                        throw new BrireviaApiException("OP00011003", "SDK初始化失败！请检查传入的参数是否正确！");
                    }
                }
            }
        }

        return instance;
    }

    /**
     * 初始化SDK(包含SM2加签、验签,不含国密加解密)
     * @param appId 平台分配的appId
     * @param appSecret 平台分配的appSecret
     * @param openVPubKVal 密钥对内容
     * @param appSPriKSecVal 密钥对内容
     * @return BrireviaSdk对象
     * @throws BrireviaApiException SDK异常
     */
    public static BrireviaSdk getInstance(String appId,String appSecret,StringBuilder openVPubKVal,StringBuilder appSPriKSecVal) throws BrireviaApiException {
        // Takes the signing keys as StringBuilder and converts them to strings before hex
        // decoding. It sets only SIGN_SATE, so call uses the sign-only branch.
        if (instance == null) {
            synchronized (BrireviaSdk.class) {
                if (instance == null) {
                    try {
                        if ("".equals(appId) || appId == null || "".equals(appSPriKSecVal) || appSPriKSecVal == null || "".equals(openVPubKVal) || openVPubKVal == null|| appSecret == null || "".equals(appSecret) || appSecret.length() != 36) {
                            logger.error("errorCode:OP00011005;errorMsg:SDK初始化失败！请检查传入的参数是否正确！");
                            throw new BrireviaApiException("OP00011005", "SDK初始化失败！请检查传入的参数是否正确！");
                        }
                        BrireviaSdk.appId = appId;
                        BrireviaSdk.appSecret = appSecret;
                        String openVPubKStr = openVPubKVal.toString();
                        String appSPriKSecStr = appSPriKSecVal.toString();
                        BrireviaSdk.openVPubK = Hex.decode(openVPubKStr);
                        BrireviaSdk.appSPriK = Hex.decode(appSPriKSecStr);
                        BrireviaSdk.SIGN_SATE = true;
                        instance = new BrireviaSdk();
                    }catch (Exception e) {
                        logger.error("errorCode:OP00011003;errorMsg:SDK初始化失败！请检查传入的参数是否正确！");
                        throw new BrireviaApiException("OP00011003", "SDK初始化失败！请检查传入的参数是否正确！");
                    }

                }
            }
        }

        return instance;
    }


    /**
     * After this, call falls through to the plain JSON branch and getCallBackJson throws
     * OP00011006, because it requires every key. The singleton and appId/appSecret remain.
     */
    public void cleanAllKeys() {
        BrireviaSdk.appDPriK = null;
        BrireviaSdk.openEPubK = null;
        BrireviaSdk.appSPriK = null;
        BrireviaSdk.openVPubK = null;
        BrireviaSdk.ENCRY_SATE = false;
        BrireviaSdk.SIGN_SATE = false;
    }

    /**
     * Drops only the encryption pair, so call switches to sign-only if signing keys are still set.
     */
    public void cleanEncrKeys() {
        BrireviaSdk.appDPriK = null;
        BrireviaSdk.openEPubK = null;
        BrireviaSdk.ENCRY_SATE = false;
    }

    /**
     * Drops only the signing pair, so call switches to encrypt-only if encryption keys are still
     * set, while getCallBackJson starts failing.
     */
    public void cleanSignKeys() {
        BrireviaSdk.appSPriK = null;
        BrireviaSdk.openVPubK = null;
        BrireviaSdk.SIGN_SATE = false;
    }

    /**
     * API 对外入口方法
     * @param url 接口地址(拼接在域名之后)
     * @return BrireviaResponse
     * @throws Exception 异常
     */

    public BrireviaResponse call (String url, BrireviaRequest req, String version) throws Exception {
        BrireviaResponse response =null;
        // The request is built before the URL is checked, so createRequest failures surface first.
        BrireviaRequest request = BrireviaUtil.createRequest(req, BrireviaSdk.appSecret, BrireviaSdk.appId, version);
        BrireviaUtil.checkUrl(url);
        url = DomainName + url;

        // New SM2 objects are created on every call from the stored key bytes, and the same
        // objects are used to encode the request and decode its response.
        if (BrireviaSdk.ENCRY_SATE && BrireviaSdk.SIGN_SATE) {
            SM2 encrSM2 = SM2.newInstance(BrireviaSdk.openEPubK, BrireviaSdk.appDPriK);
            SM2 signSM2 = SM2.newInstance(BrireviaSdk.openVPubK, BrireviaSdk.appSPriK);
            String requestData = BrireviaUtil.encrySign(encrSM2, signSM2, request, "1");
            String respString = doPostSSL(url,requestData);
            response = BrireviaUtil.decrVerity(encrSM2,signSM2, respString,"1");
        } else if (BrireviaSdk.ENCRY_SATE && !BrireviaSdk.SIGN_SATE) {
            SM2 encrSM2 = SM2.newInstance(BrireviaSdk.openEPubK, BrireviaSdk.appDPriK);
            String requestData = BrireviaUtil.encry(encrSM2, request, "1");
            String respString = doPostSSL(url,requestData);
            response = BrireviaUtil.decr(encrSM2, respString, "1");
        } else if (!BrireviaSdk.ENCRY_SATE && BrireviaSdk.SIGN_SATE) {
            SM2 signSM2 = SM2.newInstance(BrireviaSdk.openVPubK, BrireviaSdk.appSPriK);
            String requestData = BrireviaUtil.sign(signSM2, request);
            String respString = doPostSSL(url,requestData);
            response = BrireviaUtil.verity(signSM2, respString);
        } else {
            // Plain branch: nulls are written as explicit JSON nulls (WriteMapNullValue), and the
            // reply is bound straight to BrireviaResponse without any decryption.
            String respString = doPostSSL(url,JSONObject.toJSONString(request,SerializerFeature.WriteMapNullValue));
            response = JSONObject.parseObject(respString,BrireviaResponse.class);
        }

        return response;
    }
    

    /**
     * 回调报文解析
     * @param callBackData 回调报文体data字段
     * @return String 解析后的报文体
     * @throws Exception 异常
     */
    public String getCallBackJson(String callBackData) throws Exception {
        // Requires both key pairs, appId and a 36-character appSecret regardless of the flags, so
        // it works only after the six-argument initialization or equivalent state.
        if (BrireviaSdk.appDPriK == null || BrireviaSdk.appId == null || BrireviaSdk.openEPubK == null || BrireviaSdk.openVPubK == null || BrireviaSdk.appSPriK == null || BrireviaSdk.appSecret == null || BrireviaSdk.appSecret.length() != 36) {
            logger.error("errorCode:OP00011006;errorMsg:验证启动回调报文解析失败！请确认密钥,appId,appSecret是否正确！");
            throw new BrireviaApiException("OP00011006", "errorCode:OP00011006;errorMsg:验证启动回调报文解析失败！请确认密钥,appId,appSecret是否正确！");
        }
        SM2 encrSM2 = SM2.newInstance(BrireviaSdk.openEPubK, BrireviaSdk.appDPriK);
        SM2 signSM2 = SM2.newInstance(BrireviaSdk.openVPubK, BrireviaSdk.appSPriK);
        // Decrypts and verifies the callback through BrireviaUtil using both SM2 objects, passing
        // appSecret as well.
        String response = BrireviaUtil.callBackDecrVerity(encrSM2, signSM2, callBackData, "1", BrireviaSdk.appSecret);
        return response;
    }

    /*----------------------------------------------------------http请求处理设置------------------------------------------------------------------------------*/

    private static int MAX_TIMEOUT = 60000;

    /**
     * These values are read by the static block when the class initializes, where they size the
     * pool and set every timeout.
     */
    private static int MAX_TOTAL = 200;

    public static int getMAX_TIMEOUT() {
        return MAX_TIMEOUT;
    }

    public static void setMAX_TIMEOUT(int mAX_TIMEOUT) {
        MAX_TIMEOUT = mAX_TIMEOUT;
    }

    public static int getMAX_TOTAL() {
        return MAX_TOTAL;
    }

    public static void setMAX_TOTAL(int mAX_TOTAL) {
        MAX_TOTAL = mAX_TOTAL;
    }


    /**
     * The proxy is off until setProxy is called. There is no method that turns it back off.
     */
    private static String proxyIp = "";
    private static String proxyPort = "";
    private static boolean isProxy = false;

    static {
        // One pool serves every request. The per-route limit equals the total, so with the default
        // 200 a single gateway host can hold all 200 connections.
        connMgr = new PoolingHttpClientConnectionManager();
        connMgr.setMaxTotal(MAX_TOTAL);
        connMgr.setDefaultMaxPerRoute(connMgr.getMaxTotal());
        // The connect, socket-read and pool-lease timeouts all take MAX_TIMEOUT, which is 60000 ms
        // by default.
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
     * The port stays a string until doPostSSL parses it. A non-numeric port fails there with
     * NumberFormatException outside its try block.
     */
    public static void setProxy(String ip,String port){
        BrireviaSdk.proxyIp = ip;
        BrireviaSdk.proxyPort = port;
        BrireviaSdk.isProxy = true;
    }

    public static boolean getIsProxy(){
        return BrireviaSdk.isProxy;
    }

    /**
     * Builds the one dynamic header sent with each post. The header name is the hex of
     * header.requestTime's UTF-8 bytes, so "12" becomes "3132". The value is the SM4 ECB
     * ciphertext of appId+requestId in hex, followed by the hex of the key value.
     */
    private static HashMap<String,String> getFlagHeader(Object json) throws BrireviaApiException {
        try {
            // The payload must be JSON text with a "header" object. A missing object or field
            // causes an exception, which is mapped to OP00011015.
            JSONObject jsonObject = JSONObject.parseObject(String.valueOf(json));
            JSONObject header = (JSONObject) jsonObject.get("header");
            String appId = header.getString("appId");
            String requestTime = header.getString("requestTime");
            String requestId = header.getString("requestId");
            String key = Hex.encode(requestTime.getBytes("UTF-8"));
            String val = appId + requestId;

            /**
             * SM4加密开始
             */
            SymmetricKey sm4 = SymmetricKey.newInstance(SymmetricAlg.SM4, 128);
            byte[] encrBytes = null;
            // Input is padded only when its length is not a multiple of 16. For example, 20 bytes
            // are zero-padded to 32, giving 64 hex characters of ciphertext, followed by 32 hex
            // characters of key.
            if(val.getBytes("UTF-8").length%16 == 0){
                encrBytes = sm4.encryptECB(val.getBytes("UTF-8"), Padding.NoPadding);
            }else {
                encrBytes = sm4.encryptECB(val.getBytes("UTF-8"), Padding.ZeroPadding);
            }
            String encrHex = Hex.encode(encrBytes);
            String keyHex = Hex.encode(sm4.getValue());
            val = encrHex + keyHex;
            HashMap<String,String> map = new HashMap();
            map.put("key",key);
            map.put("value",val);
            return map;
        } catch (Exception e) {
            logger.error("错误信息:{}",e);
            throw new BrireviaApiException("OP00011015","读取SDK报文格式异常，请检查调用编码");
        }
    }

    /**
     * 使用连接池处理POST请求
     *
     * @param apiUrl 请求地址
     * @param json 请求报文
     * @return 响应报文，状态码非200或无响应体时为null
     */
    private static String doPostSSL(String apiUrl, Object json) throws Exception {
        // Posts json.toString() as UTF-8 application/json. It returns the body text, or null for a
        // non-200 status or an empty entity. Any failure inside the try becomes OP00012001, with
        // the URL and cause.
        HttpPost httpPost = new HttpPost(apiUrl);
        CloseableHttpResponse response = null;
        CloseableHttpClient httpClient = null;
        String httpStr = null;
        // With a proxy set, the shared timeouts are copied and the proxy is added per request. The
        // static requestConfig itself is left unchanged.
        if (getIsProxy()) {
            HttpHost proxy = BrireviaSdk.createProxyHost(BrireviaSdk.proxyIp, BrireviaSdk.proxyPort);
            RequestConfig requestConfig = RequestConfig.copy(BrireviaSdk.requestConfig).setProxy(proxy).build();
            // A client is built on every call but shares connMgr. Because of
            // setConnectionManagerShared(true), closing the client does not shut down the pool.
            httpClient = HttpClients.custom().setSSLSocketFactory(createSSLConnSocketFactory()).setConnectionManager(connMgr).setDefaultRequestConfig(requestConfig).setConnectionManagerShared(true).build();
            httpPost.setConfig(requestConfig);
        } else {
            httpClient = HttpClients.custom().setSSLSocketFactory(createSSLConnSocketFactory()).setConnectionManager(connMgr).setDefaultRequestConfig(BrireviaSdk.requestConfig).setConnectionManagerShared(true).build();
            httpPost.setConfig(BrireviaSdk.requestConfig);
        }
        try {
            StringEntity stringEntity = new StringEntity(json.toString(), "UTF-8");
            stringEntity.setContentEncoding("UTF-8");
            stringEntity.setContentType("application/json");
            // getFlagHeader parses the same payload text, so the plain branch's JSON and the
            // encoded strings from BrireviaUtil must both carry a header with appId, requestTime
            // and requestId.
            HashMap<String,String> map = getFlagHeader(json);
            httpPost.setHeader(map.get("key"),map.get("value"));
            httpPost.setEntity(stringEntity);
            httpPost.setHeader("apiType", "sdk");
            httpPost.setHeader("sdkVersion", "1.1.8");
            // A client or proxy setup error raised before this try is not wrapped. Only send and
            // read errors are reported as OP00012001.
            response = httpClient.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                return null;
            }
            HttpEntity entity = response.getEntity();
            if (null == entity) {
                return null;
            }
             httpStr = EntityUtils.toString(entity, "utf-8");
        } catch (Exception e) {
            logger.error("errorCode:OP00012001; errorMsg:连接出错，请检查连接至该URL的网络环境 {},报错信息{}", apiUrl,e);
            throw new BrireviaApiException("OP00012001", "连接出错，请检查连接至该URL的网络环境:"+ apiUrl +",报错信息:" + e);
        } finally {
            // Consuming the entity returns the connection to the pool. This cleanup runs only when
            // a response was received.
            if (response != null) {
                try {
                    EntityUtils.consume(response.getEntity());
                    httpClient.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return httpStr;
    }
    /**
     * 创建校验证书与主机名的SSL连接工厂
     *
     * @return SSL连接工厂
     * @throws BrireviaApiException 初始化SSL连接失败
     */
    private static SSLConnectionSocketFactory createSSLConnSocketFactory() throws BrireviaApiException {
        // Builds a factory from the JVM default SSLContext with the browser-compatible hostname
        // verifier. A new factory is created for each post.
        SSLConnectionSocketFactory sslsf = null;
        try {
            SSLContext sslContext = SSLContext.getDefault();
            sslsf = new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            return sslsf;
        } catch (Exception e) {
            logger.error("errorCode:OP00012002;errorMsg:初始化SSL安全连接失败,报错信息:{}",e);
            throw new BrireviaApiException("OP00012002","初始化SSL安全连接失败,报错信息:"+e);
        }
        }

    /**
     * Integer.parseInt throws NumberFormatException for a null or non-numeric port string.
     */
    private static HttpHost createProxyHost(String ip, String port) {
        int Port = Integer.parseInt(port);
        HttpHost proxy = new HttpHost(ip, Port);
        return proxy;
    }


}
