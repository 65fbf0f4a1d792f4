/*
 * Holds an SM2 key pair as raw bytes and exposes signing, verification, encryption, decryption and
 * key agreement through the v1 Signature, Cipher and KeyAgreement factories. Signatures are 64
 * bytes r||s by default, and the WithDer methods convert that same raw result to or from a DER
 * SEQUENCE of two INTEGERs. The engine's ciphertext is in C1C3C2 order; the WithC1C2C3 methods
 * reorder C2 and C3 after encrypting or before decrypting. Every operation builds a fresh engine,
 * so the only shared state is the two final key fields.
 */
package io.soft.algorithm.api;

import io.soft.algorithm.api.v1.Algorithm;
import io.soft.algorithm.api.v1.Cipher;
import io.soft.algorithm.api.v1.KeyAgreement;
import io.soft.algorithm.api.v1.KeyPair;
import io.soft.algorithm.api.v1.KeyPairGenerator;
import io.soft.algorithm.api.v1.Mode;
import io.soft.algorithm.api.v1.Signature;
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
import java.util.Enumeration;

public final class SM2 {
    /**
     * User ID used for signing, verification and key exchange when the caller passes none; signer
     * and verifier must use the same ID for a signature to verify.
     */
    private static final byte[] DEFAULT_USER_ID = "1234567812345678".getBytes();
    private final byte[] publicKey;
    private final byte[] privateKey;
    private SM2(byte[] publicKey, byte[] privateKey){
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }
    public static SM2 newInstance(){
        KeyPairGenerator sm2KeyPairGenerator = KeyPairGenerator.getSM2();
        KeyPair keyPair = sm2KeyPairGenerator.generator();
        return new SM2(keyPair.getPublicKey(), keyPair.getPrivateKey());
    }

    public static SM2 newInstance(byte[] publicKey, byte[] privateKey){
        // An uncompressed point in 0x04 || X || Y form (65 bytes) is cut to the bare 64-byte X ||
        // Y; any other length, and null, is stored unchanged.
        if(publicKey != null && publicKey.length == 65 && publicKey[0] == 0x04){
            byte[] newPublicKey = new byte[64];
            System.arraycopy(publicKey, 1, newPublicKey, 0, 64);
            return new SM2(newPublicKey, privateKey);
        }
        return new SM2(publicKey, privateKey);
    }

    public byte[] sign(byte[] data){
        Signature signApi = Signature.getInstance(Algorithm.SM2, Algorithm.NONE);
        signApi.setUserID(DEFAULT_USER_ID);
        return signApi.sign(this.privateKey, data);
    }
    public byte[] sign(byte[] data, byte[] userID){
        Signature signApi = Signature.getInstance(Algorithm.SM2, Algorithm.NONE);
        signApi.setUserID(userID);
        return signApi.sign(this.privateKey, data);
    }

    public boolean verify(byte[] sign, byte[] data){
        Signature signApi = Signature.getInstance(Algorithm.SM2, Algorithm.NONE);
        signApi.setUserID(DEFAULT_USER_ID);
        return signApi.verify(this.publicKey, data, sign);
    }

    public boolean verify(byte[] sign, byte[] data, byte[] userID){
        Signature signApi = Signature.getInstance(Algorithm.SM2, Algorithm.NONE);
        signApi.setUserID(userID);
        return signApi.verify(this.publicKey, data, sign);
    }

    public byte[] signWithDer(byte[] data){
        Signature signApi = Signature.getInstance(Algorithm.SM2, Algorithm.NONE);
        signApi.setUserID(DEFAULT_USER_ID);
        // The raw signature is taken as 64 bytes, r then s, which encodeDERSignature splits in
        // half.
        byte[] signatureValue = signApi.sign(this.privateKey, data);
        return encodeDERSignature(signatureValue);
    }
    public byte[] signWithDer(byte[] data, byte[] userID){
        Signature signApi = Signature.getInstance(Algorithm.SM2, Algorithm.NONE);
        signApi.setUserID(userID);
        byte[] signatureValue = signApi.sign(this.privateKey, data);
        return encodeDERSignature(signatureValue);
    }

    public boolean verifyWithDer(byte[] sign, byte[] data){
        Signature signApi = Signature.getInstance(Algorithm.SM2, Algorithm.NONE);
        signApi.setUserID(DEFAULT_USER_ID);
        // The DER input is turned back into 64-byte r||s before verification, so a malformed
        // encoding fails with AlgorithmCallingException rather than returning false.
        return signApi.verify(this.publicKey, data, decodeDERSignature(sign));
    }

    public boolean verifyWithDer(byte[] sign, byte[] data, byte[] userID){
        Signature signApi = Signature.getInstance(Algorithm.SM2, Algorithm.NONE);
        signApi.setUserID(userID);
        return signApi.verify(this.publicKey, data, decodeDERSignature(sign));
    }

    public byte[] encrypt(byte[] data){
        Cipher cipher = Cipher.getInstance(Algorithm.SM2, Mode.NONE, Padding.NoPadding);
        return cipher.encrypt(publicKey, data);
    }

    public byte[] decrypt(byte[] data){
        Cipher cipher = Cipher.getInstance(Algorithm.SM2, Mode.NONE, Padding.NoPadding);
        return cipher.decrypt(privateKey, data);
    }

    public byte[] encryptWithC1C2C3(byte[] data){
        Cipher cipher = Cipher.getInstance(Algorithm.SM2, Mode.NONE, Padding.NoPadding);
        byte[] cipherValue = cipher.encrypt(publicKey, data);
        // The result is reordered to C1C2C3 after encryption; decryptWithC1C2C3 applies the
        // inverse reordering before decrypting.
        return C1C3C2ToC1C2C3(cipherValue);
    }

    public byte[] decryptWithC1C2C3(byte[] data){
        Cipher cipher = Cipher.getInstance(Algorithm.SM2, Mode.NONE, Padding.NoPadding);
        byte[] plainText = cipher.decrypt(privateKey, C1C2C3ToC1C3C2(data));
        return plainText;
    }

    /**
     * Uses this object's private key as the static key, tempPrivateKey's private key as the
     * temporary one, and the peer's static and temporary public keys; isOrganizer marks which side
     * this party takes, and keyLength is passed through unchanged.
     */
    public byte[] keyExchange(boolean isOrganizer, SM2 tempPrivateKey, SM2 otherPublicKey, SM2 otherTempPublicKey, byte[] userID, byte[] otherUserID, int keyLength){
        Checker.check(tempPrivateKey != null, "the temporary private key for sm2 key agreement can not be null.");
        Checker.check(otherPublicKey != null, "the static public key of other user can not be null.");
        Checker.check(otherTempPublicKey != null, "the temporary public key of other user can not be null.");
        byte[] tempPrivateKeyValue = tempPrivateKey.getPrivateKey();
        byte[] otherPublicKeyValue = otherPublicKey.getPublicKey();
        byte[] otherTempPublicKeyValue = otherTempPublicKey.getPublicKey();
        return KeyAgreement.SM2KeyExchange(
                isOrganizer, privateKey, tempPrivateKeyValue,
                otherPublicKeyValue, otherTempPublicKeyValue,
                userID, otherUserID, keyLength);
    }
    /**
     * Uses DEFAULT_USER_ID for both parties, so the peer must use that ID on its side as well.
     */
    public byte[] keyExchange(boolean isOrganizer, SM2 tempPrivateKey, SM2 otherPublicKey, SM2 otherTempPublicKey, int keyLength){
        Checker.check(tempPrivateKey != null, "the temporary private key for sm2 key agreement can not be null.");
        Checker.check(otherPublicKey != null, "the static public key of other user can not be null.");
        Checker.check(otherTempPublicKey != null, "the temporary public key of other user can not be null.");
        byte[] tempPrivateKeyValue = tempPrivateKey.getPrivateKey();
        byte[] otherPublicKeyValue = otherPublicKey.getPublicKey();
        byte[] otherTempPublicKeyValue = otherTempPublicKey.getPublicKey();
        return KeyAgreement.SM2KeyExchange(
                isOrganizer, privateKey, tempPrivateKeyValue,
                otherPublicKeyValue, otherTempPublicKeyValue,
                DEFAULT_USER_ID, DEFAULT_USER_ID, keyLength);

    }

    public byte[] getPublicKey(){
        return this.publicKey;
    }
    public byte[] getPrivateKey(){
        return this.privateKey;
    }

    /**
     * Builds a new array of the same length; C2's length is whatever remains after the 64-byte C1
     * and 32-byte C3. For a 100-byte input, C3 moves from 68-99 to 64-95 and C2 from 64-67 to
     * 96-99. Inputs under 96 bytes are rejected; exactly 96 gives an empty C2.
     */
    private byte[] C1C2C3ToC1C3C2(byte[] data) throws AlgorithmCallingException {
        // C1C2C3: 64字节C1点坐标 ，不定长度密文 ，32字节SM3哈希值
        // C1C3C2: 64字节C1点坐标 ，32字节SM3哈希值 ，不定长度密文
        if(data == null || data.length < (64 + 32)){
            throw new AlgorithmCallingException("Illegal cipherText, the size must be more than 95 bytes.");
        }
        byte[] newData = new byte[data.length];
        int startIndex = 0;
        // C1 : 0 - 63
        System.arraycopy(data, startIndex, newData, startIndex, 64);
        startIndex += 64;
        // C3 : 64 - 95
        System.arraycopy(data, (data.length - 32), newData, startIndex, 32);
        startIndex += 32;
        // C2
        System.arraycopy(data, 64, newData, startIndex, (data.length - 96));
        return newData;
    }
    /**
     * Inverse of C1C2C3ToC1C3C2: for a 100-byte input, C1 stays at 0-63, C2 moves from 96-99 to
     * 64-67 and C3 moves from 64-95 to 96-99.
     */
    private byte[] C1C3C2ToC1C2C3(byte[] data) throws AlgorithmCallingException{
        if(data == null || data.length < (64 + 32)){
            throw new AlgorithmCallingException("Illegal cipherText, the size must be more than 96 bytes.");
        }
        byte[] newData = new byte[data.length];
        int startIndex = 0;
        // C1 : 0 - 63
        System.arraycopy(data, startIndex, newData, startIndex, 64);
        startIndex += 64;
        System.arraycopy(data, 96, newData, startIndex ,(data.length - 96));
        System.arraycopy(data, 64, newData, (newData.length - 32), 32);
        return newData;
    }

    /**
     * Fewer than 64 input bytes make System.arraycopy throw, and bytes after the first 64 are
     * ignored.
     */
    private byte[] encodeDERSignature(byte[] signature) throws AlgorithmCallingException {
        byte[] r = new byte[32];
        byte[] s = new byte[32];
        System.arraycopy(signature,0, r, 0, 32);
        System.arraycopy(signature,32, s, 0, 32);
        ASN1EncodableVector values = new ASN1EncodableVector();
        // Signum 1 reads each half as unsigned, so a half whose top bit is set still encodes as a
        // positive INTEGER.
        values.add(new ASN1Integer(new BigInteger(1,r)));
        values.add(new ASN1Integer(new BigInteger(1,s)));
        try {
            DERSequence sequence = new DERSequence(values);
            return sequence.getEncoded();
        } catch (IOException e) {
            throw new AlgorithmCallingException("Encode DER signature failed.", e);
        }
    }
    /**
     * Reads the first ASN.1 object as a SEQUENCE and takes its first two INTEGERs as r and s; any
     * parse, cast or missing-element error is wrapped in AlgorithmCallingException. Each value is
     * normalised to 32 bytes, so the result is always 64 bytes.
     */
    private byte[] decodeDERSignature(byte[] sign) throws AlgorithmCallingException {
        Checker.check(sign != null, "the sign of sm2 signature verify can not be null.");
        ASN1InputStream inputDerStream = new ASN1InputStream(new ByteArrayInputStream(sign));
        try {
            ASN1Sequence sequence = (ASN1Sequence) inputDerStream.readObject();
            //获取 sequence 中的所有元素，包括 R 和 S
            Enumeration objects = sequence.getObjects();
            BigInteger R = ((ASN1Integer)objects.nextElement()).getValue();
            BigInteger S = ((ASN1Integer)objects.nextElement()).getValue();

            // SM2 默认是256 bit , 32 bytes
            byte[] sign256 = new byte[64];
            // BigInteger.toByteArray is signed and minimal, so R can come out as 33 bytes with a
            // leading zero, or shorter than 32 when its high bytes are zero; format handles both.
            byte[] R256 = format(R.toByteArray());
            byte[] S256 = format(S.toByteArray());

            System.arraycopy(R256, 0, sign256, 0, 32);
            System.arraycopy(S256, 0, sign256, 32, 32);
            return sign256;
        } catch (Exception e) {
            throw new AlgorithmCallingException("Parse DER signature failed.", e);
        }
    }

    // 截取或左侧补零到32字节
    private byte[] format(byte[] data){
        // Keeps the low 32 bytes of a longer array or left-pads a shorter one with zeros: a
        // 33-byte 00 || X gives X, and a 31-byte value gets one leading zero. A 32-byte input is
        // returned as the same array.
        if(data.length == 32){
            return data;
        }
        byte[] newData = new byte[32];
        if(data.length > 32){
            System.arraycopy(data, (data.length - 32), newData, 0, 32);
        }else{
            System.arraycopy(data, 0, newData, (32 - data.length), data.length);
        }
        return newData;
    }
}
