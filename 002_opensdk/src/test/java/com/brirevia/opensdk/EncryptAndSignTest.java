/*
 * Runs the SDK against local gateway stubs that hold the partner's public keys, with tests ordered
 * by name because they share one SDK and the last test strips its keys. setUp starts the main stub
 * and points the SDK at it. Each test that switches to another stub restores the domain and stops
 * that stub in a finally block, so later tests still reach the main one. The stubs differ in the
 * platform key they sign with and the partner signing key they expect, which lets tests provoke an
 * error answer and a response the SDK rejects.
 */
package com.brirevia.opensdk;

import com.alibaba.fastjson.JSONObject;
import com.brirevia.opensdk.exception.BrireviaApiException;
import com.brirevia.opensdk.internal.CallBackRequestHeader;
import com.brirevia.opensdk.util.BrireviaUtil;
import io.soft.algorithm.api.SM2;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stubs.gateway.OpenGateStub;

import java.util.Map;

import static com.brirevia.opensdk.Partner.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * 002_opensdk's copy set up with all keys; the last test drops them step by step.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EncryptAndSignTest {

    static OpenGateStub gateway;
    static OpenGateStub strangeSigner;
    static OpenGateStub strangeGateway;
    static String domain;
    static BrireviaSdk sdk;

    @BeforeClass
    public static void setUp() throws Exception {
        gateway = gateway(PLATFORM_SIGN, PARTNER_SIGN);
        domain = start(gateway);
        // one that knows another partner signing key, one that signs with another platform key
        strangeSigner = gateway(PLATFORM_SIGN, SM2.newInstance());
        strangeGateway = gateway(SM2.newInstance(), PARTNER_SIGN);
        // The SDK holds the platform's public keys and the partner's private keys, the opposite
        // halves of what the stub holds.
        sdk = BrireviaSdk.getInstance(APP_ID, SECRET, pub(PLATFORM_ENC), pri(PARTNER_ENC), pub(PLATFORM_SIGN),
                pri(PARTNER_SIGN));
        sdk.setDomainName(domain);
    }

    @AfterClass
    public static void tearDown() {
        gateway.stop();
    }

    @Test
    public void a_encryptAndSignCall() throws Exception {
        assertEchoed(sdk.call(URL, loan(), "1.0.0"));
    }

    @Test
    public void b_gatewayErrorAnswer() throws Exception {
        // This stub expects a different partner signing key, so it answers with an error body
        // instead of the SDK throwing.
        sdk.setDomainName(start(strangeSigner));
        try {
            BrireviaResponse response = sdk.call(URL, loan(), "1.0.0");
            Map<String, Object> body = response.getBody();
            assertEquals("OP00020001", body.get("respCode"));
            assertNotNull(body.get("respMsg"));
        } finally {
            sdk.setDomainName(domain);
            strangeSigner.stop();
        }
    }

    @Test
    public void c_responseWhoseSignatureDoesNotVerify() throws Exception {
        // This stub signs with an unknown platform key, so the SDK rejects its response with
        // OP00010098.
        sdk.setDomainName(start(strangeGateway));
        try {
            sdk.call(URL, loan(), "1.0.0");
            fail();
        } catch (BrireviaApiException e) {
            assertEquals("OP00010098", e.geterrorCode());
        } finally {
            sdk.setDomainName(domain);
            strangeGateway.stop();
        }
    }

    @Test
    public void d_callbackMessage() throws Exception {
        // The stub builds a callback message; getCallBackJson returns its body, and callBackVerity
        // returns the header with the app ID.
        String message = gateway.callback("{\"orderId\":\"42\",\"status\":\"已放款\"}");
        assertEquals("已放款", JSONObject.parseObject(sdk.getCallBackJson(message)).getString("status"));
        SM2 signSM2 = SM2.newInstance(PLATFORM_SIGN.getPublicKey(), PARTNER_SIGN.getPrivateKey());
        CallBackRequestHeader header = BrireviaUtil.callBackVerity(signSM2, message, SECRET);
        assertEquals(APP_ID, header.getAppId());
        try {
            // Prefixing the body with 00 changes it after signing, and the SDK reports OP00011007.
            sdk.getCallBackJson(message.replace("\"body\":\"", "\"body\":\"00"));
            fail();
        } catch (BrireviaApiException e) {
            assertTrue(e.getMessage().contains("OP00011007"));
        }
    }

    @Test
    public void e_requestAndResponse() throws Exception {
        BrireviaRequest<Map<String, Object>> request = loan();
        // a header field set by name takes part in the signature the gateway checks
        request.setRequestParam(request, "accessToken", "token-1");
        BrireviaResponse response = sdk.call(URL, request, "1.0.0");
        assertEchoed(response);
        assertEquals(APP_ID, response.getAppId());
        assertTrue(response.getResponseId().startsWith("RSP"));
        assertEquals(request.getHeader().getRequestId(), response.getRequestId());
        // The body string may carry surrounding quotes; the regex removes one at each end before
        // parsing.
        assertEquals(response.getBody(), JSONObject.parseObject(response.getBodyString().replaceAll("^\"|\"$", "")));
        assertEquals(APP_ID, JSONObject.parseObject(response.getHeaderString()).getString("appId"));
        JSONObject whole = JSONObject.parseObject(response.toString());
        assertEquals(URL, whole.getJSONObject("body").getString("api"));
        try {
            // Setting an unknown header field fails with OP00013002.
            request.setRequestParam(request, "noSuchField", "x");
            fail();
        } catch (BrireviaApiException e) {
            assertEquals("OP00013002", e.geterrorCode());
        }
    }

    @Test
    public void z_cleanKeysDropTheirPart() throws Exception {
        sdk.cleanSignKeys();
        // encrypt-only now: a gateway that refuses the partner's signature still answers
        sdk.setDomainName(start(gateway(PLATFORM_SIGN, SM2.newInstance())));
        assertEchoed(sdk.call(URL, loan(), "1.0.0"));
        // Without signing keys, a callback message can no longer be read and fails with
        // OP00011006.
        try {
            sdk.getCallBackJson(gateway.callback("{}"));
            fail();
        } catch (BrireviaApiException e) {
            assertEquals("OP00011006", e.geterrorCode());
        }
        // Dropping the encryption keys too, and then all keys, still lets the call reach the stub
        // and get the echo.
        sdk.cleanEncrKeys();
        assertEchoed(sdk.call(URL, loan(), "1.0.0"));
        sdk.cleanAllKeys();
        assertEchoed(sdk.call(URL, loan(), "1.0.0"));
    }
}
