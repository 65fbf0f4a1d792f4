/*
 * Runs the SDK without encryption keys against a local OpenGateStub server. The first test walks
 * one BrireviaSdk through refused set-ups, a plain call, a bad URL, a call through a proxy and a
 * call to the reset default domain, in that order, because the domain and proxy settings carry
 * over from step to step. The other two tests check BrireviaUtil's URL check, timestamps, request
 * building, SM2 sealing and opening, and host and network lookups.
 */
package com.brirevia.opensdk;

import com.brirevia.opensdk.exception.BrireviaApiException;
import com.brirevia.opensdk.util.BrireviaUtil;
import io.soft.algorithm.api.SM2;
import org.junit.Test;
import stubs.gateway.OpenGateStub;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import static com.brirevia.opensdk.Partner.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * 002_opensdk's copy without keys: set-up refusals, plain calls, domain, proxy and http settings,
 * and BrireviaUtil's statics.
 */
public class PlainTest {

    @Test
    public void setUpPlainCallDomainAndProxy() throws Exception {
        // A short, an empty and a null secret are each refused with OP00011005. These checks run
        // before the successful getInstance further down, whose instance the rest of the test
        // keeps using.
        for (String secret : new String[]{"too-short", "", null}) {
            try {
                BrireviaSdk.getInstance(APP_ID, secret);
                fail();
            } catch (BrireviaApiException e) {
                assertEquals("OP00011005", e.geterrorCode());
            }
        }
        try {
            // Even with all four keys given, a null appId is refused with OP00011003, a different
            // code from the one for a bad secret.
            BrireviaSdk.getInstance(null, SECRET, pub(PLATFORM_ENC), pri(PARTNER_ENC), pub(PLATFORM_SIGN), pri(PARTNER_SIGN));
            fail();
        } catch (BrireviaApiException e) {
            assertEquals("OP00011003", e.geterrorCode());
        }
        OpenGateStub gateway = gateway(PLATFORM_SIGN, PARTNER_SIGN);
        String domain = start(gateway);
        try {
            BrireviaSdk sdk = BrireviaSdk.getInstance(APP_ID, SECRET);
            // the first instance stays, whatever later calls give
            assertTrue(sdk == BrireviaSdk.getInstance("other", "x", pub(PLATFORM_ENC), pri(PARTNER_ENC)));
            sdk.setDomainName(domain);
            assertEchoed(sdk.call(URL, loan(), "1.0.0"));
            try {
                // A URL too short for the /loan/OPC form is refused with OP00011001, the same code
                // checkUrl gives in utilStatics, so call checks the URL as well.
                sdk.call("/loan/OPC0001", loan(), "1.0.0");
                fail();
            } catch (BrireviaApiException e) {
                assertEquals("OP00011001", e.geterrorCode());
            }
            // through the stand-in as proxy, to a host that does not resolve
            sdk.setDomainName("http://gateway.invalid/open-gate");
            BrireviaSdk.setProxy("127.0.0.1", domain.replaceAll(".*:(\\d+)/.*", "$1"));
            // The proxy is static state on BrireviaSdk and nothing in this test clears it, so it
            // is still in force for the default-domain call below.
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
            BrireviaSdk.setMAX_TIMEOUT(30000);
            BrireviaSdk.setMAX_TOTAL(50);
            assertEquals(30000, BrireviaSdk.getMAX_TIMEOUT());
            assertEquals(50, BrireviaSdk.getMAX_TOTAL());
        } finally {
            // The server is stopped in finally so it shuts down even when an assertion fails.
            gateway.stop();
        }
    }

    @Test
    public void utilStatics() throws Exception {
        assertTrue(BrireviaUtil.checkUrl(URL));
        // A different code after OPC, an XYZ prefix and the empty string are each refused with
        // OP00011001.
        for (String url : new String[]{"/loan/OPC00000000000000000000", "/loan/XYZ000000000000000000001", ""}) {
            try {
                BrireviaUtil.checkUrl(url);
                fail(url);
            } catch (BrireviaApiException e) {
                assertEquals("OP00011001", e.geterrorCode());
            }
        }
        // Only the digit counts are checked: 17 fits yyyyMMddHHmmssSSS and 14 fits yyyyMMddHHmmss.
        assertTrue(BrireviaUtil.requestTime().matches("\\d{17}"));
        assertTrue(BrireviaUtil.requestTimeDate().matches("\\d{14}"));
        // With a null last argument the header still gets version 1.0.0.
        BrireviaRequest created = BrireviaUtil.createRequest(loan(), SECRET, APP_ID, null);
        assertEquals("1.0.0", created.getHeader().getVersion());
        assertTrue(created.getHeader().getRequestId().contains(APP_ID));
        // Both SM2 objects hold the partner's own key pairs, so decr can open with enc what
        // encrySign sealed, without the platform's keys.
        SM2 enc = SM2.newInstance(PARTNER_ENC.getPublicKey(), PARTNER_ENC.getPrivateKey());
        SM2 sign = SM2.newInstance(PARTNER_SIGN.getPublicKey(), PARTNER_SIGN.getPrivateKey());
        String sealed = BrireviaUtil.encrySign(enc, sign, created, "1");
        // The field name missing from the sealed text shows the body was encrypted; decr then
        // restores its value.
        assertFalse(sealed.contains("customer"));
        assertEquals("张三", BrireviaUtil.decr(enc, sealed, "1").getBody().get("customer"));
    }

    @Test
    public void hostInformation() throws Exception {
        InetAddress local = new BrireviaUtil().getLocalHostAddress();
        assertEquals(local.getHostAddress(), BrireviaUtil.getIpAddress(local));
        assertEquals(local.getHostName(), BrireviaUtil.getComputerName(local));
        assertTrue(BrireviaUtil.getdevDataOsVersion().contains(System.getProperty("os.name")));
        // The MAC of each interface's first address must be upper-case hex pairs joined by '-',
        // one pair per hardware byte: 6 bytes give ([0-9A-F]{2}-){5}[0-9A-F]{2}, for example
        // 00-1A-2B-3C-4D-5E.
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (nic.getHardwareAddress() != null && nic.getInetAddresses().hasMoreElements()) {
                String mac = BrireviaUtil.getMACAddress(nic.getInetAddresses().nextElement());
                assertTrue(mac, mac.matches("([0-9A-F]{2}-){" + (nic.getHardwareAddress().length - 1) + "}[0-9A-F]{2}"));
            }
        }
        try {
            // A returned value fails the test; only BrireviaApiException passes.
            BrireviaUtil.getMACAddress(InetAddress.getLoopbackAddress());
            fail();
        } catch (BrireviaApiException expected) {
        }
    }
}
