/*
 * Converts between byte encodings: SM2 ciphertext layouts with a 64-byte C1 and a 32-byte C3, DER
 * signatures and fixed 64-byte r||s pairs, and DER public keys and their raw modulus and exponent.
 * Public-key parsing walks the bytes by hand. Here getLength decodes each DER length field and
 * returns both the length and the offset just past it. Serialization goes the other way:
 * serialize0x02 builds each INTEGER and serializePublicKey wraps the two in a SEQUENCE.
 */
package io.soft.algorithm.api.v1;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import io.soft.algorithm.exception.AlgorithmCallingException;
import io.soft.algorithm.util.Checker;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class AlgorithmHelper {


    /**
     * Moves the last 32 bytes to just after the first 64. For a 100-byte input, C1 is bytes 0-63,
     * C2 is bytes 64-67 and C3 is bytes 68-99. The result holds C1, then C3 in bytes 64-95, then
     * C2 in bytes 96-99.
     */
    private byte[] C1C2C3ToC1C3C2(byte[] cipherText) throws AlgorithmCallingException {
        Checker.check(cipherText != null && cipherText.length >= 96,
                "SM2 cipher text error, must be more than 95 bytes and in the format C1||C3||C2.");
        byte[] bytes = new byte[cipherText.length];
        System.arraycopy(cipherText, 0, bytes, 0, 64);
        System.arraycopy(cipherText, cipherText.length - 32, bytes, 64, 32);
        System.arraycopy(cipherText, 64, bytes, 96, cipherText.length - 96);
        return bytes;
    }

    /**
     * Inverse of the method above: bytes 64-95 move to the end, and everything after byte 95 moves
     * up to offset 64.
     */
    private byte[] C1C3C2ToC1C2C3(byte[] cipherText) throws AlgorithmCallingException {
        Checker.check(cipherText != null && cipherText.length >= 96,
                "SM2 cipher text error, must be more than 95 bytes and in the format C1||C3||C2.");
        byte[] bytes = new byte[cipherText.length];
        System.arraycopy(cipherText, 0, bytes, 0, 64);
        System.arraycopy(cipherText, 96, bytes, 64, cipherText.length - 96);
        System.arraycopy(cipherText, 64, bytes, cipherText.length - 32, 32);
        return bytes;
    }

    /**
     * Fits a BigInteger byte array into exactly 32 bytes. Longer input keeps its last 32 bytes,
     * which drops the 0x00 sign byte of a 33-byte value. Shorter input is left-padded with zeros,
     * so a 31-byte value gains one leading zero.
     */
    private static byte[] format(byte[] value) {
        if (value.length != 32) {
            byte[] bytes = new byte[32];
            if (value.length > 32) {
                System.arraycopy(value, value.length - 32, bytes, 0, 32);
            } else {
                System.arraycopy(value, 0, bytes, 32 - value.length, value.length);
            }
            return bytes;
        }
        return value;
    }

    /**
     * Reads a DER SEQUENCE of two INTEGERs, r and s, and returns r||s with each part fixed to 32
     * bytes. Any parse or cast failure, including fewer than two elements, is reported as the same
     * exception without its cause.
     */
    public static byte[] parseDerSign(byte[] derSign) {
        ASN1InputStream stream = new ASN1InputStream(new ByteArrayInputStream(derSign));
        try {
            ASN1Sequence asn1Sequence = (ASN1Sequence) stream.readObject();
            Enumeration enumeration = asn1Sequence.getObjects();
            BigInteger R = ((ASN1Integer) enumeration.nextElement()).getValue();
            BigInteger S = ((ASN1Integer) enumeration.nextElement()).getValue();
            byte[] bytes = new byte[64];
            byte[] r = format(R.toByteArray());
            byte[] s = format(S.toByteArray());
            System.arraycopy(r, 0, bytes, 0, 32);
            System.arraycopy(s, 0, bytes, 32, 32);
            return bytes;
        } catch (Exception e) {
            throw new AlgorithmCallingException("DER encoded data encoding or decoding error.");
        }
    }

    /**
     * Takes the first 64 bytes as r and s. It reads them as unsigned, so a leading 1-bit does not
     * make them negative, and DER-encodes them as a SEQUENCE of two INTEGERs.
     */
    public static byte[] serialDerSign(byte[] rs) {
        byte[] r = new byte[32];
        byte[] s = new byte[32];
        System.arraycopy(rs, 0, r, 0, 32);
        System.arraycopy(rs, 32, s, 0, 32);
        ASN1EncodableVector vector = new ASN1EncodableVector();
        vector.add(new ASN1Integer(new BigInteger(1, r)));
        vector.add(new ASN1Integer(new BigInteger(1, s)));
        try {
            return new DERSequence(vector).getEncoded();
        } catch (IOException e) {
            throw new AlgorithmCallingException("DER encoded data encoding or decoding error.");
        }
    }

    /**
     * Returns only the first INTEGER of the SEQUENCE, with one leading 0x00 sign byte dropped. The
     * outer length must cover exactly the rest of the array. With the header 30 82 01 0A, the
     * length is 266 and the offset becomes 4, so the array must be 270 bytes.
     */
    public static byte[] parseDerPublicKey(byte[] rsaDerPublicKey) {
        Checker.check(rsaDerPublicKey != null,
                "public key must not be null.");
        int offset = 0;
        Checker.check(rsaDerPublicKey.length > 64 && rsaDerPublicKey[offset] == 0x30,
                "the length of publicKey less than 1 or derPublicKey[0] != 0x30.");
        offset++;
        List<Integer> lists = getLength(rsaDerPublicKey, offset);
        int len = lists.get(0);
        offset = lists.get(1);
        if (rsaDerPublicKey.length - offset != len) {
            throw new AlgorithmCallingException(
                    "illegal der public key.");
        }
        if (rsaDerPublicKey[offset] != 0x02) {
            throw new AlgorithmCallingException(
                    String.format("illegal der public key, index: %d != 0x02.", offset));
        }
        offset++;
        lists = getLength(rsaDerPublicKey, offset);
        len = lists.get(0);
        offset = lists.get(1);
        if (rsaDerPublicKey[offset] == 0) {
            offset++;
            len -= 1;
        }
        byte[] modulus = new byte[len];
        System.arraycopy(rsaDerPublicKey, offset, modulus, 0, len);
        return modulus;
    }

    /**
     * Follows the same walk as parseDerPublicKey, then continues to the second INTEGER. Returns an
     * unmodifiable list of the modulus and then the exponent, each without a leading 0x00 sign
     * byte.
     */
    public static List<byte[]> parsePublicKey(byte[] derPublicKey) {
        Checker.check(derPublicKey != null,
                "public key must not be null.");
        int offset = 0;
        Checker.check(derPublicKey.length > 64 && derPublicKey[offset] == 0x30,
                "the length of publicKey less than 1 or derPublicKey[0] != 0x30.");
        offset++;
        List<Integer> lists = getLength(derPublicKey, offset);
        int len = lists.get(0);
        offset = lists.get(1);
        Checker.check(derPublicKey.length - offset == len,
                "illegal der public key.");
        Checker.check(derPublicKey[offset] == 0x02,
                "illegal der public key, index: %d != 0x02.", offset);
        offset++;
        lists = getLength(derPublicKey, offset);
        len = lists.get(0);
        offset = lists.get(1);
        if (derPublicKey[offset] == 0) {
            offset++;
            len -= 1;
        }
        byte[] modulus = new byte[len];
        System.arraycopy(derPublicKey, offset, modulus, 0, len);
        // Steps past the modulus bytes to the tag of the exponent INTEGER.
        offset = offset + len;
        Checker.check(derPublicKey[offset] == 0x02,
                "illegal der public key, index: %d != 0x02.", offset);
        offset++;
        lists = getLength(derPublicKey, offset);
        len = lists.get(0);
        offset = lists.get(1);
        if (derPublicKey[offset] == 0) {
            offset++;
            len -= 1;
        }
        byte[] exponent = new byte[len];
        System.arraycopy(derPublicKey, offset, exponent, 0, len);
        List<byte[]> publicKey = new ArrayList<>();
        publicKey.add(modulus);
        publicKey.add(exponent);
        return Collections.unmodifiableList(publicKey);
    }

    /**
     * Decodes a DER length at the offset. A byte with the high bit clear is the length itself.
     * Otherwise its low 7 bits count the big-endian length bytes that follow, so 82 01 0A yields
     * 266 and advances the offset by 3. Returns an unmodifiable list of the length and then the
     * new offset.
     */
    static List<Integer> getLength(byte[] bytes, int offset) {
        int len = 0;
        if (bytes[offset] < 0) {
            int llen = bytes[offset] & 0x7f;
            offset++;
            for (int i = 0; i < llen; i++) {
                int tmp = bytes[offset + i] & 0xff;
                len = len | (tmp << (8 * (llen - 1 - i)));
            }
            offset += llen;
        } else {
            len = bytes[offset];
            offset++;
        }
        List<Integer> lists = new ArrayList<>();
        lists.add(len);
        lists.add(offset);
        return Collections.unmodifiableList(lists);
    }

    /**
     * Builds a DER SEQUENCE of the modulus and exponent INTEGERs. With a 256-byte modulus whose
     * top bit is set and exponent 65537, the INTEGERs take 261 and 5 bytes, 266 in all. Since 266
     * encodes as 01 0A, the header is 30 82 01 0A and the array is 270 bytes.
     */
    public static byte[] serializePublicKey(byte[] modulus, int publicKeyExponent) {
        BigInteger exponent = new BigInteger(String.valueOf(publicKeyExponent));
        byte[] smodulus = serialize0x02(modulus);
        byte[] sexponent = serialize0x02(exponent.toByteArray());
        int len = smodulus.length + sexponent.length;
        byte[] blen = BigInteger.valueOf(len).toByteArray();
        // Adds the tag byte, the length bytes and, for a multi-byte length without a leading zero,
        // the count byte. A length of 200 gives 00 C8, whose zero byte is dropped and replaced by
        // the count byte 81.
        len += blen.length + 1 + ((blen[0] != 0 && blen.length > 1) ? 1 : 0);
        byte[] derPublicKey = new byte[len];
        int offset = 0;
        derPublicKey[offset] = 0x30;
        offset++;
        // Uses the short form when the length fits one positive byte, so 100 gives 64; otherwise
        // uses the long form, 0x80 plus the byte count followed by the length bytes.
        if (blen[0] != 0 && blen.length <= 1) {
            System.arraycopy(blen, 0, derPublicKey, offset, 1);
            offset += 1;
        } else {
            int lblen = blen[0] == 0 ? blen.length - 1 : blen.length;
            derPublicKey[offset] = (byte) (0x80 ^ lblen);
            offset++;
            System.arraycopy(blen, (blen[0] == 0 ? 1 : 0), derPublicKey, offset,
                    lblen);
            offset += lblen;
        }
        System.arraycopy(smodulus, 0, derPublicKey, offset, smodulus.length);
        offset += smodulus.length;
        System.arraycopy(sexponent, 0, derPublicKey, offset, sexponent.length);
        return derPublicKey;
    }

    /**
     * Wraps the bytes as a DER INTEGER, adding a 0x00 byte when the first byte is negative so the
     * value stays positive. A 256-byte modulus with its top bit set becomes 02 82 01 01 00
     * followed by the 256 bytes, 261 bytes in total. The input must not be empty, since its first
     * byte is always read.
     */
    static byte[] serialize0x02(byte[] bytes) {
        int len = bytes.length;
        len += bytes[0] < 0 ? 1 : 0;
        byte[] blen = BigInteger.valueOf(len).toByteArray();
        len += blen.length + ((blen[0] != 0 && blen.length > 1) ? 1 : 0);
        byte[] sbytes = new byte[len + 1];
        int offset = 0;
        sbytes[offset] = 0x02;
        offset++;
        if (blen[0] != 0 && blen.length <= 1) {
            System.arraycopy(blen, 0, sbytes, offset, 1);
            offset += 1;
        } else {
            int lblen = blen[0] == 0 ? blen.length - 1 : blen.length;
            sbytes[offset] = (byte) (0x80 ^ lblen);
            offset++;
            System.arraycopy(blen, (blen[0] == 0 ? 1 : 0), sbytes, offset, lblen);
            offset += lblen;
        }
        if (bytes[0] < 0) {
            sbytes[offset] = 0x00;
            offset++;
        }
        System.arraycopy(bytes, 0, sbytes, offset, bytes.length);
        return sbytes;
    }

}
