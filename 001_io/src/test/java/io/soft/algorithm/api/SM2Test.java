package io.soft.algorithm.api;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SM2Test {

    private static final byte[] DATA = "transfer 100 to account 42".getBytes(StandardCharsets.UTF_8);

    @Test
    public void signThenVerify() {
        SM2 sm2 = SM2.newInstance();
        byte[] sign = sm2.sign(DATA);
        assertEquals(64, sign.length);
        assertTrue(sm2.verify(sign, DATA));
        assertFalse(sm2.verify(sign, "transfer 900 to account 42".getBytes(StandardCharsets.UTF_8)));
    }
}
