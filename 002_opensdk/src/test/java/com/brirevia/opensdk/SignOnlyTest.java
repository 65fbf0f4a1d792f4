/*
 * Sets up the SDK with only the signature keys, passed as StringBuilders, and makes a signed call
 * to a local OpenGateStub server. It then clears the sign keys and calls again with a null
 * version; each echo is checked.
 */
package com.brirevia.opensdk;

import org.junit.Test;
import stubs.gateway.OpenGateStub;

import static com.brirevia.opensdk.Partner.*;

/**
 * 002_opensdk's copy set up for signatures only, then without them.
 */
public class SignOnlyTest {

    @Test
    public void signOnlyThenPlainCall() throws Exception {
        OpenGateStub gateway = gateway(PLATFORM_SIGN, PARTNER_SIGN);
        BrireviaSdk sdk = BrireviaSdk.getInstance(APP_ID, SECRET, new StringBuilder(pub(PLATFORM_SIGN)),
                new StringBuilder(pri(PARTNER_SIGN)));
        sdk.setDomainName(start(gateway));
        try {
            assertEchoed(sdk.call(URL, loan(), "1.0.0"));
            sdk.cleanSignKeys();
            assertEchoed(sdk.call(URL, loan(), null));
        } finally {
            gateway.stop();
        }
    }
}
