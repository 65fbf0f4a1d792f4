/*
 * Splits a long into eight bytes or an int into four, most significant byte first, each call
 * returning a new array.
 */
package io.soft.algorithm.util;

/**
 * Converts longs and integers to big-endian byte arrays.
 */
@SuppressWarnings("SpellCheckingInspection")
public final class ByteHelper {

    private ByteHelper() {
    }

    public static byte[] convertLong(long number) {
        byte[] res = new byte[8];
        // Unsigned shift then mask leaves one byte per slot; 0x0102030405060708L gives res[0] =
        // 0x01 through res[7] = 0x08.
        res[0] = (byte) ((number >>> 56) & 0xFF);
        res[1] = (byte) ((number >>> 48) & 0xFF);
        res[2] = (byte) ((number >>> 40) & 0xFF);
        res[3] = (byte) ((number >>> 32) & 0xFF);
        res[4] = (byte) ((number >>> 24) & 0xFF);
        res[5] = (byte) ((number >>> 16) & 0xFF);
        res[6] = (byte) ((number >>> 8) & 0xFF);
        res[7] = (byte) (number & 0xFF);
        return res;
    }

    public static byte[] convertInteger(int number) {
        byte[] res = new byte[4];
        // Same layout over four bytes; -1 gives four 0xFF bytes, each stored as byte -1.
        res[0] = (byte) ((number >>> 24) & 0xFF);
        res[1] = (byte) ((number >>> 16) & 0xFF);
        res[2] = (byte) ((number >>> 8) & 0xFF);
        res[3] = (byte) (number & 0xFF);
        return res;
    }
}
