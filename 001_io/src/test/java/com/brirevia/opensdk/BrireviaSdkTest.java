/*
 * Runs the SDK end to end against a local OpenGateStub gateway over HTTP. Four SM2 key pairs are
 * made once. The gateway gets the platform private keys and the partner public keys, and the SDK
 * is built from the platform public keys and the partner private keys. Between them, the tests
 * cover plain, signed, encrypted, and signed-and-encrypted calls, error answers, proxying,
 * callbacks, and the static helpers. getInstance keeps one shared instance, so every test starts
 * from reset(), which drops its keys and clears it. Tests that build more than one instance call
 * clear() in between.
 */
package com.brirevia.opensdk;

import com.alibaba.fastjson.JSONObject;
import com.brirevia.opensdk.exception.BrireviaApiException;
import com.brirevia.opensdk.internal.CallBackRequestHeader;
import com.brirevia.opensdk.internal.ResponseHeader;
import com.brirevia.opensdk.util.BrireviaUtil;
import io.soft.algorithm.api.SM2;
import io.soft.algorithm.util.Hex;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.gateway.OpenGateStub;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * 001_io's copy of the SDK, against the gateway's stand-in.
 */
public class BrireviaSdkTest {

    static final String APP_ID = "APP20261218000001";
    static final String SECRET = "94f42e6a-96e0-45d6-8ade-dc4d11d5a6d6";
    static final String URL = "/loan/OPC000000000000000000001";
    /**
     * Fresh random key pairs on each run; the enc and sign pairs stay apart so that a wrong key of
     * one kind can be tested alone.
     */
    static final SM2 PLATFORM_ENC = SM2.newInstance();
    static final SM2 PLATFORM_SIGN = SM2.newInstance();
    static final SM2 PARTNER_ENC = SM2.newInstance();
    static final SM2 PARTNER_SIGN = SM2.newInstance();
    static OpenGateStub gateway;
    static String domain;

    /** The body the partner sends: a few fields. */
    public static class Loan {
        public String customer;
        public int amount;
        public String currency;
    }

    /** The stand-in's answer: the API path and the request body it received. */
    public static class Echo {
        public String api;
        public Loan request;
    }

    /**
     * Keys go to the SDK and the gateway as hex text.
     */
    static String pub(SM2 sm2) {
        return Hex.encode(sm2.getPublicKey());
    }

    static String pri(SM2 sm2) {
        return Hex.encode(sm2.getPrivateKey());
    }

    /**
     * LinkedHashMap keeps the fields in insertion order when the body is serialized.
     */
    static BrireviaRequest<Map<String, Object>> loan() {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("customer", "张三");
        body.put("amount", 1200);
        body.put("currency", "CNY");
        return new BrireviaRequest<>(body);
    }

    /**
     * An all-zero error code marks success; the body is checked once typed and once as a raw map,
     * so both read paths are covered.
     */
    static void assertEchoed(BrireviaResponse response) throws BrireviaApiException {
        assertEquals("0000000000", response.getErrorCode());
        Echo echo = response.getBody(Echo.class);
        assertEquals(URL, echo.api);
        assertEquals("张三", echo.request.customer);
        assertEquals(1200, echo.request.amount);
        assertEquals("CNY", ((Map<?, ?>) response.getBody().get("request")).get("currency"));
    }

    @BeforeClass
    public static void startGateway() throws Exception {
        gateway = new OpenGateStub(APP_ID, SECRET, pri(PLATFORM_ENC), pri(PLATFORM_SIGN), pub(PARTNER_ENC), pub(PARTNER_SIGN));
        // The port comes back from start(0) and is built into the domain URL that the SDK is
        // pointed at.
        domain = "http://127.0.0.1:" + gateway.start(0) + "/open-gate";
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop();
    }

    @Before
    public void reset() throws Exception {
        // Keys are dropped before clear(), because getInstance would otherwise hand back the
        // previous test's instance with its keys still set.
        BrireviaSdk.getInstance(APP_ID, SECRET).cleanAllKeys();
        BrireviaSdk.clear();
    }

    /**
     * Builds the SDK with every key; callers choose the platform enc and sign public keys and the
     * partner signing private key, so that one of them can be swapped for an unknown key.
     */
    static BrireviaSdk full(String openEPubK, String openVPubK, String appSPriK) throws BrireviaApiException {
        BrireviaSdk sdk = BrireviaSdk.getInstance(APP_ID, SECRET, openEPubK, pri(PARTNER_ENC), openVPubK, appSPriK);
        sdk.setDomainName(domain);
        return sdk;
    }

    @Test
    public void plainCall() throws Exception {
        // Built with the app id and secret only, so the call goes neither signed nor encrypted.
        BrireviaSdk sdk = BrireviaSdk.getInstance(APP_ID, SECRET);
        sdk.setDomainName(domain);
        assertEchoed(sdk.call(URL, loan(), "1.0.0"));
    }

    @Test
    public void signOnlyCall() throws Exception {
        // The StringBuilder overload takes the signing keys; the String overload in
        // encryptOnlyCall takes the encryption keys.
        BrireviaSdk sdk = BrireviaSdk.getInstance(APP_ID, SECRET, new StringBuilder(pub(PLATFORM_SIGN)),
                new StringBuilder(pri(PARTNER_SIGN)));
        sdk.setDomainName(domain);
        assertEchoed(sdk.call(URL, loan(), "1.0.0"));
    }

    @Test
    public void encryptOnlyCall() throws Exception {
        BrireviaSdk sdk = BrireviaSdk.getInstance(APP_ID, SECRET, pub(PLATFORM_ENC), pri(PARTNER_ENC));
        sdk.setDomainName(domain);
        assertEchoed(sdk.call(URL, loan(), "1.0.0"));
    }

    @Test
    public void encryptAndSignCall() throws Exception {
        // A null version is still accepted.
        assertEchoed(full(pub(PLATFORM_ENC), pub(PLATFORM_SIGN), pri(PARTNER_SIGN)).call(URL, loan(), null));
    }

    @Test
    public void gatewayErrorAnswer() throws Exception {
        // the gateway does not know this signing key
        BrireviaResponse response = full(pub(PLATFORM_ENC), pub(PLATFORM_SIGN), pri(SM2.newInstance()))
                .call(URL, loan(), "1.0.0");
        // The gateway's refusal comes back as a normal response, not an exception: respCode sits
        // in the body and the reserve field reads errorResponse.
        Map<String, Object> body = response.getBody();
        assertEquals("OP00020001", body.get("respCode"));
        assertNotNull(body.get("respMsg"));
        assertEquals("errorResponse", response.getHeader().getReserve());
    }

    @Test
    public void responseWhoseSignatureDoesNotVerify() throws Exception {
        // The response signature is checked against an unknown platform key, so the SDK throws
        // instead of returning.
        BrireviaSdk sdk = full(pub(PLATFORM_ENC), pub(SM2.newInstance()), pri(PARTNER_SIGN));
        try {
            sdk.call(URL, loan(), "1.0.0");
            fail();
        } catch (BrireviaApiException e) {
            assertEquals("OP00010098", e.geterrorCode());
        }
    }

    @Test
    public void cleanKeysDropTheirPart() throws Exception {
        // a signing key the gateway refuses: signed calls get an error answer
        BrireviaSdk sdk = full(pub(PLATFORM_ENC), pub(PLATFORM_SIGN), pri(SM2.newInstance()));
        // Once the signing keys are gone the call goes unsigned, and the gateway accepts it
        // despite the bad key.
        sdk.cleanSignKeys();
        assertEchoed(sdk.call(URL, loan(), "1.0.0"));
        // clear() is needed, or the next full() would get this same instance back.
        BrireviaSdk.clear();
        // an encryption key the gateway cannot open: encrypted calls fail
        sdk = full(pub(SM2.newInstance()), pub(PLATFORM_SIGN), pri(PARTNER_SIGN));
        // With the encryption keys dropped, the unknown encryption key is no longer used.
        sdk.cleanEncrKeys();
        assertEchoed(sdk.call(URL, loan(), "1.0.0"));
        BrireviaSdk.clear();
        sdk = full(pub(SM2.newInstance()), pub(PLATFORM_SIGN), pri(SM2.newInstance()));
        sdk.cleanAllKeys();
        assertEchoed(sdk.call(URL, loan(), "1.0.0"));
    }

    @Test
    public void setUpRefusalsAndClear() throws Exception {
        // A short, an empty and a null secret are each refused with the same code.
        String[] shortSecrets = {"too-short", "", null};
        for (String secret : shortSecrets) {
            try {
                BrireviaSdk.getInstance(APP_ID, secret);
                fail();
            } catch (BrireviaApiException e) {
                assertEquals("OP00011005", e.geterrorCode());
            }
        }
        try {
            BrireviaSdk.getInstance("", SECRET, pub(PLATFORM_ENC), pri(PARTNER_ENC));
            fail();
        } catch (BrireviaApiException e) {
            assertEquals("OP00011003", e.geterrorCode());
        }
        // until clear(), getInstance hands back the first instance whatever it is given
        BrireviaSdk first = BrireviaSdk.getInstance(APP_ID, SECRET);
        // The second call, with another id and secret, still yields the first instance.
        assertTrue(first == BrireviaSdk.getInstance("other", "x"));
        BrireviaSdk.clear();
        assertFalse(first == BrireviaSdk.getInstance(APP_ID, SECRET));
    }

    @Test
    public void domainProxyAndTimeout() throws Exception {
        BrireviaSdk sdk = BrireviaSdk.getInstance(APP_ID, SECRET);
        int port = Integer.parseInt(domain.replaceAll(".*:(\\d+)/.*", "$1"));
        // through the stand-in as proxy, to a host that does not resolve
        sdk.setDomainName("http://gateway.invalid/open-gate");
        sdk.setProxy("127.0.0.1", String.valueOf(port));
        assertTrue(BrireviaSdk.getIsProxy());
        assertEchoed(sdk.call(URL, loan(), "1.0.0"));
        // back at the default domain, which the stand-in does not serve
        sdk.resetDomainName();
        try {
            sdk.call(URL, loan(), "1.0.0");
            fail();
        } catch (BrireviaApiException e) {
            assertEquals("OP00012001", e.geterrorCode());
        }
        // The timeout is static, so it applies to every instance.
        BrireviaSdk.setMAX_TIMEOUT(30000);
        assertEquals(30000, BrireviaSdk.getMAX_TIMEOUT());
    }

    @Test
    public void callbackMessage() throws Exception {
        BrireviaSdk sdk = full(pub(PLATFORM_ENC), pub(PLATFORM_SIGN), pri(PARTNER_SIGN));
        // The gateway builds a callback message around the JSON; getCallBackJson must verify and
        // open it to give the field back.
        String message = gateway.callback("{\"orderId\":\"42\",\"status\":\"已放款\"}");
        JSONObject json = JSONObject.parseObject(sdk.getCallBackJson(message));
        assertEquals("已放款", json.getString("status"));

        // Verifying by hand needs the platform signing public key and the partner signing private
        // key, the same pair the SDK holds.
        SM2 signSM2 = SM2.newInstance(PLATFORM_SIGN.getPublicKey(), PARTNER_SIGN.getPrivateKey());
        CallBackRequestHeader header = BrireviaUtil.callBackVerity(signSM2, message, SECRET);
        assertEquals(APP_ID, header.getAppId());
        try {
            // Changing characters in the secret makes the same message fail verification.
            BrireviaUtil.callBackVerity(signSM2, message, SECRET.replace('9', '8'));
            fail();
        } catch (BrireviaApiException e) {
            assertEquals("OP00011007", e.geterrorCode());
        }
        try {
            // Inserting two hex digits at the start of the body breaks it, and the call fails with
            // the same code as a bad secret.
            sdk.getCallBackJson(message.replace("\"body\":\"", "\"body\":\"00"));
            fail();
        } catch (BrireviaApiException e) {
            assertEquals("OP00011007", e.geterrorCode());
        }
        // Without signing keys the callback cannot be checked at all, so a different code is
        // thrown.
        sdk.cleanSignKeys();
        try {
            sdk.getCallBackJson(message);
            fail();
        } catch (BrireviaApiException e) {
            assertEquals("OP00011006", e.geterrorCode());
        }
    }

    @Test
    public void requestAndResponse() throws Exception {
        BrireviaSdk sdk = full(pub(PLATFORM_ENC), pub(PLATFORM_SIGN), pri(PARTNER_SIGN));
        BrireviaRequest<Map<String, Object>> request = loan();
        // a header field set by name takes part in the signature the gateway checks
        request.setRequestParam(request, "accessToken", "token-1");
        assertEquals("token-1", request.getHeader().getAccessToken());
        BrireviaResponse response = sdk.call(URL, request, "1.0.0");
        assertEchoed(response);
        assertEquals(APP_ID, response.getAppId());
        assertTrue(response.getResponseId().startsWith("RSP"));
        assertEquals(request.getHeader().getRequestId(), response.getRequestId());
        // After the SDK has checked the response signature, signData reads as an empty string.
        assertEquals("", response.getHeader().getSignData());
        // getBodyString may wrap the JSON in quotes, so a leading and a trailing quote are
        // stripped before parsing.
        assertEquals(response.getBody(), JSONObject.parseObject(response.getBodyString().replaceAll("^\"|\"$", "")));
        assertEquals(APP_ID, JSONObject.parseObject(response.getHeaderString()).getString("appId"));
        JSONObject whole = JSONObject.parseObject(response.toString());
        assertEquals(URL, whole.getJSONObject("body").getString("api"));
        assertEquals(response.getResponseId(), whole.getJSONObject("header").getString("responseId"));
        // a response without a body prints too
        BrireviaResponse bodiless = new BrireviaResponse();
        bodiless.setHeader(new ResponseHeader());
        assertNull(JSONObject.parseObject(bodiless.toString()).get("body"));
        try {
            // A name that matches no header field is refused.
            request.setRequestParam(request, "noSuchField", "x");
            fail();
        } catch (BrireviaApiException e) {
            assertEquals("OP00013002", e.geterrorCode());
        }
        try {
            // A body that cannot map to Integer raises its own error code.
            response.getBody(Integer.class);
            fail();
        } catch (BrireviaApiException e) {
            assertEquals("OP00010087", e.geterrorCode());
        }
    }

    @Test
    public void utilStatics() throws Exception {
        assertTrue(BrireviaUtil.checkUrl(URL));
        // Variants of the valid path, plus an empty string and null, are each refused with the
        // same code.
        for (String url : new String[]{"/loan/OPC00000000000000000000", "/loan/XYZ000000000000000000001", "", null}) {
            try {
                BrireviaUtil.checkUrl(url);
                fail(url);
            } catch (BrireviaApiException e) {
                assertEquals("OP00011001", e.geterrorCode());
            }
        }
        assertTrue(BrireviaUtil.requestTime().matches("\\d{17}"));
        assertTrue(BrireviaUtil.requestTimeDate().matches("\\d{14}"));
        assertEquals("AccessToken", BrireviaUtil.toUpperCaseFirstOne("accessToken"));
        // An empty version falls back to 1.0.0, and the request id contains the app id.
        BrireviaRequest created = BrireviaUtil.createRequest(loan(), SECRET, APP_ID, "");
        assertEquals("1.0.0", created.getHeader().getVersion());
        assertTrue(created.getHeader().getRequestId().contains(APP_ID));
        try {
            BrireviaUtil.createRequest(loan(), SECRET, "", "1.0.0");
            fail();
        } catch (BrireviaApiException e) {
            assertEquals("OP00011004", e.geterrorCode());
        }
        // encrySign/decrVerity without the gateway: the partner's own keys on both sides
        SM2 enc = SM2.newInstance(PARTNER_ENC.getPublicKey(), PARTNER_ENC.getPrivateKey());
        String sealed = BrireviaUtil.encry(enc, created, "1");
        JSONObject message = JSONObject.parseObject(sealed);
        // Once sealed, the body no longer shows the plaintext field name.
        assertFalse(message.getString("body").contains("customer"));
        BrireviaResponse opened = BrireviaUtil.decr(enc, sealed, "1");
        assertEquals("张三", opened.getBody().get("customer"));
    }
}
