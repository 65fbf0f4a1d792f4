package io.soft.algorithm.util;

/**
 * Converts between bytes and their hexadecimal text.
 */
public final class Hex {

    private Hex() {
    }

    /**
     * Two lower-case hex digits a byte, e.g. {0x0A, (byte) 0xFF} gives "0aff".
     */
    public static String encode(byte[] data) {
        return org.bouncycastle.util.encoders.Hex.toHexString(data);
    }

    /**
     * Reads upper- or lower-case hex digits, two a byte.
     */
    public static byte[] decode(String data) {
        return org.bouncycastle.util.encoders.Hex.decode(data);
    }
}
