/*
 * Builds the SDK with only the encryption key halves and checks that one call to a stub still gets
 * the echo back; the finally stops the stub even when an assertion fails.
 */
package com.brirevia.opensdk;

import org.junit.Test;
import stubs.gateway.OpenGateStub;

import static com.brirevia.opensdk.Partner.*;

/**
 * 002_opensdk's copy set up for encryption only.
 */
public class EncryptOnlyTest {

    @Test
    public void encryptOnlyCall() throws Exception {
        OpenGateStub gateway = gateway(PLATFORM_SIGN, PARTNER_SIGN);
        BrireviaSdk sdk = BrireviaSdk.getInstance(APP_ID, SECRET, pub(PLATFORM_ENC), pri(PARTNER_ENC));
        sdk.setDomainName(start(gateway));
        try {
            assertEchoed(sdk.call(URL, loan(), "1.0.0"));
        } finally {
            gateway.stop();
        }
    }
}
