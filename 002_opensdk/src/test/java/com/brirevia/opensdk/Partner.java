package com.brirevia.opensdk;

import io.soft.algorithm.api.SM2;
import io.soft.algorithm.util.Hex;
import stubs.gateway.OpenGateStub;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/**
 * The partner's keys and request, and the gateway's stand-in, for the tests of 002_opensdk's SDK copy.
 */
final class Partner {

    static final String APP_ID = "APP20261218000001";
    static final String SECRET = "94f42e6a-96e0-45d6-8ade-dc4d11d5a6d6";
    static final String URL = "/loan/OPC000000000000000000001";
    static final SM2 PLATFORM_ENC = SM2.newInstance();
    static final SM2 PLATFORM_SIGN = SM2.newInstance();
    static final SM2 PARTNER_ENC = SM2.newInstance();
    static final SM2 PARTNER_SIGN = SM2.newInstance();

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

    private Partner() {
    }

    static String pub(SM2 sm2) {
        return Hex.encode(sm2.getPublicKey());
    }

    static String pri(SM2 sm2) {
        return Hex.encode(sm2.getPrivateKey());
    }

    /** A gateway that knows the partner's keys and signs with platformSign. */
    static OpenGateStub gateway(SM2 platformSign, SM2 partnerSign) {
        return new OpenGateStub(APP_ID, SECRET, pri(PLATFORM_ENC), pri(platformSign), pub(PARTNER_ENC), pub(partnerSign));
    }

    static String start(OpenGateStub gateway) throws Exception {
        return "http://127.0.0.1:" + gateway.start(0) + "/open-gate";
    }

    static BrireviaRequest<Map<String, Object>> loan() {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("customer", "张三");
        body.put("amount", 1200);
        body.put("currency", "CNY");
        return new BrireviaRequest<>(body);
    }

    static void assertEchoed(BrireviaResponse response) throws Exception {
        assertEquals("0000000000", response.getErrorCode());
        Echo echo = response.getBody(Echo.class);
        assertEquals(URL, echo.api);
        assertEquals("张三", echo.request.customer);
        assertEquals(1200, echo.request.amount);
        assertEquals("CNY", ((Map<?, ?>) response.getBody().get("request")).get("currency"));
    }
}
