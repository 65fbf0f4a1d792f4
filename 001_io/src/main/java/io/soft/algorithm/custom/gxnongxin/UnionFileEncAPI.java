/*
 * Encrypts and decrypts whole files with SM4, and wraps SM4 keys with SM2. It also generates SM2
 * keys and converts SM2 ciphertext and signature layouts. Each file method reads the full input
 * into memory, hex-encodes it and cuts it into 4096-character pieces. Pieces are encrypted one at
 * a time, and in CBC mode the last ciphertext block of one piece becomes the IV of the next. The
 * envelope pair writes an optional SM2 signature, the SM2-wrapped SM4 key and the SM4 ciphertext
 * as hex fields joined by a separator, and its counterpart splits and reverses that layout.
 * Validation failures print a message and return -1, while I/O failures surface as exceptions.
 */
package io.soft.algorithm.custom.gxnongxin;

import io.soft.algorithm.api.Padding;
import io.soft.algorithm.api.v1.Algorithm;
import io.soft.algorithm.api.v1.Cipher;
import io.soft.algorithm.api.v1.KeyPair;
import io.soft.algorithm.api.v1.KeyPairGenerator;
import io.soft.algorithm.api.v1.Mode;
import io.soft.algorithm.api.v1.Signature;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import io.soft.algorithm.exception.AlgorithmCallingException;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import io.soft.algorithm.util.Checker;
import io.soft.algorithm.util.Hex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * The class has no fields, so each call builds its own generators, ciphers and streams, and calls
 * share no state.
 */
public class UnionFileEncAPI {

    /**
     * SM2 密钥对生成算法
     */
    public Map<String, byte[]> CMBSM2KeyGen() {
        // Generates the key pair directly with Bouncy Castle on the named curve sm2p256v1, seeded
        // from a new SecureRandom.
        ECDomainParameters domainParameters = getECDomainParameters();
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        ECKeyGenerationParameters parameters = new ECKeyGenerationParameters(domainParameters, new SecureRandom());
        generator.init(parameters);
        AsymmetricCipherKeyPair keyPair = generator.generateKeyPair();
        ECPublicKeyParameters publicKeyParameters = (ECPublicKeyParameters) keyPair.getPublic();
        ECPrivateKeyParameters privateKeyParameters = (ECPrivateKeyParameters) keyPair.getPrivate();
        Map<String, byte[]> map = new HashMap<String, byte[]>();
        // The uncompressed point is 65 bytes: a prefix byte, then 32-byte X and 32-byte Y. This is
        // the layout encodePublicKey reads back.
        map.put("publickey", publicKeyParameters.getQ().getEncoded(false));
        // BigInteger.toByteArray is signed, so d can come out as 33 bytes when the top bit is set,
        // or shorter than 32 when the high bytes are zero. format forces it to exactly 32 bytes.
        map.put("privatekey", format(privateKeyParameters.getD().toByteArray()));
        return map;
    }

    public KeyContainer unionGenerateKey(int algFlag, int keyLen, String pkExponent) {
        KeyContainer key = new KeyContainer();
        // Only algFlag 1 (SM2) produces keys, through the library KeyPairGenerator. Any other
        // value returns a container with success 0 and no key values set.
        if(algFlag == 1){

            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getSM2();
            KeyPair keyPair = keyPairGenerator.generator();
            key.setPkValue(keyPair.getPublicKey());
            key.setVkValue(keyPair.getPrivateKey());
            key.setSuccess(1);
        }else {
            key.setSuccess(0);
            return key;
        }
        return key;
    }

    /**
     * 对称加密方法
     *  @param plainFile 原始数据文件名
     *  @param cipherFile 密文数据文件名  16进制编码
     *  @param keyMode 密钥模式 2:由函数内部直接使用密钥明文（0:随机生成的密钥无从返回,密文无法解密,不受理）
     *  @param keyType keyType算法类型(D:DES S:SM4 A:AES)，目前我们只支持SM4算法
     *  @param keyValue keyValue密钥,16进制编码
     *  @param paddingFlag 补位标识 0:不补位(数据长度必须为分组长度的整数倍) 1:PKCS7补位
     *  @param algorithmID 加密算法标识0:ECB 模式 1:CBC 模式
     *  @param iv CBC 加密模式下初始向量,16 进制编码
     *  @return 0:成功 -1:失败
     */
    public int unionEncryptFile(String plainFile, String cipherFile, int keyMode,
                                String keyType, String keyValue, int paddingFlag, int algorithmID, String iv) {
        BufferedInputStream sr = null;
        BufferedOutputStream br = null;
        int Num,mlen;
        String tmpData="";
        // Every check below prints a message and returns -1 before any file is opened.
        if(plainFile == null || "".equals(plainFile)){
            System.out.println("plainFile为空");
            return -1;
        }
        if(cipherFile == null || "".equals(cipherFile)){
            System.out.println("cipherFile为空");
            return -1;
        }
        if(keyType==null|| "".equals(keyType)){
            System.out.println("keyType不能为空");
            return -1;

        }
        // Only keyType "S" (SM4) gets past this point, so everything after it assumes SM4.
        if(!keyType.equals("S")) {
            System.out.println("keyType只能为S");
            return -1;
        }else {
            // Only keyMode 2 passes, so the key used below is keyValue, read as hex.
            if(keyMode==2){
                if(keyValue==null|| "".equals(keyValue)){
                    System.out.println("keyMode=2时keyValue为空");
                    return -1;
                }
             }
            else{
                System.out.println("keyMode必须为2");
                return-1;
            }

            if(!(paddingFlag==0||paddingFlag==1)){
                System.out.println("paddingFlag必须为0或1");
                return-1;
            }
            if(!(algorithmID==0||algorithmID==1)){
                System.out.println("algorithmID必须为0或者1");
                return-1;
            }
            // keyType is always "S" here, so any CBC call with a null or empty iv gets a 32-digit
            // zero hex string, which decodes to 16 bytes.
            if(algorithmID==1 && (keyType.equals("S") || keyMode==4) ){
                if(iv==null || "".equals(iv)){
                    iv="00000000000000000000000000000000";
                }
            }

            Padding padding = null;
            Mode mode = null;

            try {
                sr = new BufferedInputStream(new FileInputStream(plainFile));
                br=new BufferedOutputStream(new FileOutputStream(cipherFile, false));

                // The whole file is held in memory and then hex-encoded, so each source byte
                // becomes two characters. A 4096-character piece therefore covers 2048 source
                // bytes.
                byte[] buf = Streams.readFully(sr);
                tmpData=Hex.encode(buf);

                int len=tmpData.length();
                final int nBase=4096;
                // Num is the ceiling of len/4096. For example, a 5000-byte file gives 10000 hex
                // characters: two full pieces plus a remainder of 1808, so Num is 3. An empty file
                // gives Num 0, writes an empty output file and returns 0.
                Num=len/nBase;
                mlen=len%nBase;

                if(mlen!=0){
                    Num=Num+1;
                }
                String [] ptr=new String[Num];
                int tmpPaddingFlag=0;
                String m_iv=iv;

                // Every piece except possibly the last is exactly 4096 characters. The last piece
                // holds the remaining mlen characters when len is not a multiple of 4096.
                for(int i=0 ;i<Num;i++){
                    if( i==Num-1 &&(mlen != 0)){
                        ptr[i]= tmpData.substring(i*nBase,i*nBase+mlen);
                    }else{
                        ptr[i]=tmpData.substring(i*nBase,(i+1)*nBase);
                    }
                }
                for(int i=0 ;i<Num;i++){
                    // Padding is applied only to the final piece, so earlier pieces are encrypted
                    // with NoPadding. When paddingFlag is 0, tmpPaddingFlag stays 0 for every
                    // piece.
                    if(paddingFlag != 0){
                        if(i==Num-1){
                            tmpPaddingFlag=paddingFlag;
                        }else{
                            tmpPaddingFlag=0;
                        }
                    }
                    try {

                        if(tmpPaddingFlag == 1 && keyType.equals("S"))
                        {
                            padding =(Padding.PKCS7Padding);
                        }else{
                            padding =(Padding.NoPadding);
                        }

                        if(algorithmID == 0){
                            mode =(Mode.ECB);
                        }else{
                            mode =(Mode.CBC);
                        }
                        Cipher gmCipher = null;
                        String  key=null;
                        // A new cipher is built for each piece, because the padding can change on
                        // the last piece and the IV changes for each piece.
                        gmCipher =Cipher.getInstance(Algorithm.SM4, mode, padding);
                        // m_iv starts as the caller's iv and afterwards holds the last ciphertext
                        // block of the previous piece. This makes the pieces one continuous CBC
                        // chain instead of each restarting from the same IV. In ECB mode m_iv is
                        // still updated but never read.
                        if(mode == Mode.CBC){
                            gmCipher.setIv(Hex.decode(m_iv));
                        }
                        if(keyMode==0){
                            byte[] tmpKey=new byte[16];
                            try {
                                SecureRandom prng = SecureRandom.getInstance("SHA1PRNG");
                                prng.nextBytes(tmpKey);
                                key=Hex.encode(tmpKey);
                            } catch (NoSuchAlgorithmException e) {
                                throw new AlgorithmCallingException("Generate random key failed.", e);
                            }
                        }else if (keyMode==2){
                            key=keyValue;
                        }
                        // SM4 encrypts the ASCII bytes of the hex text, not the decoded source
                        // bytes, so the data fed to the cipher is twice the file size. A full
                        // piece is 4096 bytes, or 256 SM4 blocks, and the result is hex-encoded
                        // again before it is written.
                        byte[] ciphertext = gmCipher.encrypt(Hex.decode(key), ptr[i].getBytes());
                        String  buffer = Hex.encode(ciphertext);
                        // 末块密文作为下一段 CBC 的初始向量
                        m_iv=buffer.substring(buffer.length()-32);
                        br.write(buffer.getBytes());


                    } catch (IOException e) {
                        // Write failures become AlgorithmCallingException. Failures while opening
                        // or reading the files reach the outer catch and become
                        // IllegalStateException.
                        throw new AlgorithmCallingException(e);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            } finally {
                // Both streams are closed whether or not an exception occurred, and any error from
                // close itself is ignored.
                if (sr != null) {
                    try {
                        sr.close();
                    } catch (IOException e) {
                    }
                }
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                    }
                }
            }



        }

            // This return is reached only after all pieces are written; every validation failure
            // has already returned -1.
            return 0;
        }

    /**
     *  对称解密方法 输入参数:
     * @param cipherFile 密文数据文件名,密文数据使用16进制编码,使用文件存储
     * @param plainFile 明文数据文件名
     * @param keyValue keyValue密钥,16进制编码
     * @param keyType keyType密钥加密算法标识 D:DES S:SM4 A:AES，目前只支持S
     * @param paddingFlag 补位标识:0-不补位（数据长度必须为分组长度的整数倍）;1-PKCS7填充;
     * @param algorithmID 加密算法标识0:ECB 模式 1:CBC 模式
     * @param iv CBC 加密模式下初始向量,16 进制编码
     * @return 0:成功 -1:失败
     */
    public int unionDecryptFile(String cipherFile, String plainFile,
                                String keyValue, String keyType, int paddingFlag, int algorithmID, String iv) {
        BufferedInputStream sr = null;
        BufferedOutputStream br = null;
        int Num,mlen;
        String tmpData="";
        // These checks mirror the encryption side, but keyType is checked later, after the padding
        // and mode checks.
        if(plainFile == null || "".equals(plainFile)){
            System.out.println("plainFile为空");
            return -1;
        }
        if(cipherFile == null || "".equals(cipherFile)){
            System.out.println("cipherFile为空");
            return -1;
        }
        if(keyValue==null|| "".equals(keyValue)){
            System.out.println("keyValue为空");
            return -1;

        }else{
            if(!(paddingFlag==0||paddingFlag==1)){
                System.out.println("paddingFlag必须为0或1");
                return-1;
            }
            if(!(algorithmID==0||algorithmID==1)){
                System.out.println("algorithmID 必须为0 或者 1");
                return-1;
            }
            if(algorithmID==1){
                if(iv==null || "".equals(iv)){
                    // CBC with no iv defaults to a 32-digit zero hex string, the same default the
                    // encryption methods apply.
                    iv="00000000000000000000000000000000";
                }
            }

        }
        Padding padding = null;
        Mode mode = null;
        String algID="";
        if(keyType==null|| "".equals(keyType)){
            System.out.println("keyType不能为空");
            return -1;
        }else{
            if(!keyType.equals("S")){
                System.out.println("keyType只能为S");
                return -1;
            }else{
                algID="SM4";
                try {
                    sr = new BufferedInputStream(new FileInputStream(cipherFile));
                    br=new BufferedOutputStream(new FileOutputStream(plainFile, false));

                    // The cipher file is read as text made of hex characters. Each 4096-character
                    // piece is 2048 ciphertext bytes, or 128 SM4 blocks.
                    byte[] buf = Streams.readFully(sr);
                    tmpData=new String(buf);

                    int len=tmpData.length();
                    final int nBase=4096;
                    Num=len/nBase;
                    mlen=len%nBase;
                    int tmpPaddingFlag=0;
                    String m_iv=iv;
                    if(mlen!=0){
                        Num=Num+1;
                    }
                    String [] ptr=new String[Num];

                    for(int i=0 ;i<Num;i++){
                        if( i==Num-1 &&(mlen != 0)){
                            ptr[i]= tmpData.substring(i*nBase,i*nBase+mlen);
                        }else{
                            ptr[i]=tmpData.substring(i*nBase,(i+1)*nBase);
                        }
                    }
                    for(int i=0 ;i<Num;i++){
                        // Only the final piece is decrypted with PKCS7Padding, so padding is
                        // removed once, at the end of the data.
                        if(paddingFlag != 0){
                            if(i==Num-1){
                                tmpPaddingFlag=paddingFlag;
                            }else{
                                tmpPaddingFlag=0;
                            }
                        }

                        if(tmpPaddingFlag == 1 && keyType.equals("S"))
                        {
                            padding =Padding.PKCS7Padding;
                        }else{
                            padding =Padding.NoPadding;
                        }

                        if(algorithmID == 0){
                            mode =Mode.ECB;
                        }else{
                            mode =Mode.CBC;
                        }

                        Cipher gmCipher = null;
                        if("SM4".equals(algID)){
                            gmCipher = Cipher.getInstance(Algorithm.SM4, mode, padding);
                        }


                        // For CBC the IV is m_iv: first the caller's iv, then the last ciphertext
                        // block of the previous piece, continuing the chain across pieces.
                        if((algorithmID!=0)){
                            gmCipher.setIv(Hex.decode(m_iv));
                        }

                        byte[] plaintext = gmCipher.decrypt(Hex.decode(keyValue), Hex.decode(ptr[i]));
                        // 解密结果为16进制文本，还原为原始数据
                        tmpData=new String(plaintext );
                        // The decrypted bytes are read as hex text and decoded back to raw bytes
                        // before writing, the inverse of unionEncryptFile encrypting the hex text
                        // of the file.
                        byte[] after=Hex.decode(tmpData);
                        // The next IV comes from the ciphertext piece, not the plaintext: its last
                        // 32 hex characters, which is one 16-byte block.
                        m_iv=ptr[i].substring(ptr[i].length()-32);
                        br.write(after);
                    }
                } catch (IOException e) {
                    // Open, read and write failures all surface as IllegalStateException, and the
                    // finally block below closes both streams.
                    throw new IllegalStateException(e);
                } finally {
                    if (sr != null) {
                        try {
                            sr.close();
                        } catch (IOException e) {
                        }
                    }
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                        }
                    }
                }


            }
        }
        // 0 means every piece was decrypted and written; validation failures returned -1 earlier.
        return 0;
    }



    private ECCurve getSM2Curve(){
        // The curve is looked up by name on every call and not cached.
        ECParameterSpec parameterSpec = ECNamedCurveTable.getParameterSpec("sm2p256v1");
        return parameterSpec.getCurve();
    }

    private ECDomainParameters getECDomainParameters(){
        ECParameterSpec parameterSpec = ECNamedCurveTable.getParameterSpec("sm2p256v1");
        // The domain parameters combine the curve, generator G, order N, cofactor H and seed of
        // sm2p256v1.
        return new ECDomainParameters(parameterSpec.getCurve(),
                parameterSpec.getG(), parameterSpec.getN(),parameterSpec.getH(), parameterSpec.getSeed());
    }

    private ECPublicKeyParameters encodePublicKey(byte[] pubkey){
        // Expects the 65-byte uncompressed layout that CMBSM2KeyGen produces. Byte 0 is skipped, X
        // is taken from bytes 1–32 and Y from bytes 33–64. An array shorter than 65 bytes makes
        // arraycopy throw IndexOutOfBoundsException.
        byte[] x = new byte[32];
        byte[] y = new byte[32];
        System.arraycopy(pubkey, 1, x, 0, 32);
        System.arraycopy(pubkey, 33, y, 0, 32);
        BigInteger X = new BigInteger(1, x);
        BigInteger Y = new BigInteger(1, y);
        ECPoint Q = getSM2Curve().createPoint(X, Y);
        return new ECPublicKeyParameters(Q, getECDomainParameters());
    }

    private ECPrivateKeyParameters encodePrivateKey(byte[] privkey){
        // Signum 1 reads the bytes as unsigned, so a first byte of 0x80 or more does not produce a
        // negative d.
        BigInteger d = new BigInteger(1, privkey);
        return new ECPrivateKeyParameters(d, getECDomainParameters());
    }

    /**
     * 将C1||C2||C3报文格式的SM2密文转换成c1||c3||c2的格式
     * */
    private byte[] C1C2C3ToC1C3C2(byte[] cText) throws AlgorithmCallingException {
        // C1 is the 65-byte point, C3 the 32-byte hash and C2 the remainder. The 97-byte minimum
        // is 65 + 32, which allows an empty C2.
        if((cText == null) || (cText.length < 97)){
            throw new AlgorithmCallingException("Illegal Argument: SM2 cipher text error, must be more than 96 bytes and in the format: C1||C3||C2.");
        }

        byte[] newCText = new byte[cText.length];
        // Example: for a 100-byte input, C1 stays at 0–64, C3 moves from 96–99… more precisely
        // from 68–99 to 65–96, and C2 moves from 65–67 to 97–99.
        System.arraycopy(cText, 0, newCText, 0, 65);
        System.arraycopy(cText, cText.length - 32, newCText, 65, 32);
        System.arraycopy(cText, 65, newCText, 97, cText.length - 97);
        return newCText;
    }

    /**
     * 将c1||c3||c2报文格式的SM2密文转换成c1||c2||c3的格式
     * */
    private byte[] C1C3C2ToC1C2C3(byte[] cText) throws AlgorithmCallingException {
        if((cText == null) || (cText.length < 97)){
            throw new AlgorithmCallingException("Illegal Argument: SM2 cipher text error, must be more than 96 bytes and in the format C1||C3||C2.");
        }

        byte[] newCText = new byte[cText.length];
        // Example: for a 100-byte input, C1 stays at 0–64, C2 moves from 97–99 to 65–67, and C3
        // moves from 65–96 to 68–99.
        System.arraycopy(cText, 0, newCText, 0, 65);
        System.arraycopy(cText, 97, newCText, 65, cText.length - 97);
        System.arraycopy(cText, 65, newCText, cText.length - 32, 32);
        return newCText;
    }

    /**
     * SM2解密，输入密文为C1||C3||C2格式
     */
    public byte[] CMBSM2Decrypt(byte[] privkey, byte[] msg) throws AlgorithmCallingException{

        // The library cipher is given C1||C2||C3. A message shorter than 97 bytes is rejected by
        // the conversion before any decryption is attempted.
        msg = C1C3C2ToC1C2C3(msg);

        Cipher gmCipher = Cipher.getInstance(Algorithm.SM2, Mode.NONE , Padding.NoPadding);
        return gmCipher.decrypt(privkey,msg);

    }

    private byte[] format(byte[] bytes){

        // Example: a 33-byte toByteArray result with a leading sign byte keeps its last 32 bytes.
        // A 31-byte value is copied to index 1 behind one zero byte, so the result is always 32
        // bytes big-endian.
        if (bytes.length == 32) {
            return bytes;
        }
        byte[] tmp = new byte[32];
        if(bytes.length > 32){
            System.arraycopy(bytes, bytes.length - 32, tmp, 0, 32);
        }else{
            System.arraycopy(bytes, 0, tmp, 32 - bytes.length, bytes.length);
        }
        return tmp;
    }

    private byte[] decodeDERSignature(byte[] sig) throws AlgorithmCallingException {
        // Expects a DER SEQUENCE whose first two elements are INTEGERs r and s, and returns 64
        // bytes r||s, each half fixed to 32 bytes by format. Any parse, cast or missing-element
        // error is wrapped in AlgorithmCallingException.
        ASN1InputStream input_stream = new ASN1InputStream(new ByteArrayInputStream(sig));
        BigInteger R = null, S = null;
        try {
            ASN1Sequence value = (ASN1Sequence) input_stream.readObject();
            Enumeration e = value.getObjects();
            R = ((ASN1Integer) e.nextElement()).getValue();
            S = ((ASN1Integer) e.nextElement()).getValue();
            byte[] tmp = new byte[64];
            byte[] r = format(R.toByteArray());
            byte[] s = format(S.toByteArray());
            System.arraycopy(r, 0, tmp, 0, 32);
            System.arraycopy(s, 0, tmp, 32, 32);
            return tmp;
        } catch (Exception e) {
            throw new AlgorithmCallingException("DER encoded data encoding or decoding error.", e);
        }
    }

    /**
     * 同时加密和签名
     * @param plainFile  原始数据文件名
     * @param cipherFile  密文数据文件名
     * @param signVkValue SM2签名私钥
     * @param encryptPkValue SM2公钥，用于加密对称密钥
     * @param algFlag 公钥算法标志，仅支持 1:SM2
     * @param keyMode 密钥模式 0:由函数随机生成密钥 2:由函数内部直接使用密钥明文
     * @param keyType keyType算法类型(D:DES S:SM4 A:AES)，目前我们只支持SM4算法
     * @param keyValue keyValue密钥明文,16进制编码
     * @param signFlag 签名标识 Y：签名
     * @param userID  sm2 签名ID 值
     * @param hashID  哈希算法标识 03：SM3
     * @param separator  数据分隔符,密文文件用此分隔符分割签名值,密钥和加密后的数据
     * @param paddingFlag  填充方式 0：不添充 1：PKCS7填充（当keyType=S时支持）
     * @param algorithmID  加密模式 0:ECB 模式 1:CBC 模式
     * @param iv  CBC 加密模式下初始向量
     * @return 0:成功 -1:失败
     */
    public int unionEncryptAndSignFileWithKeyByPK(String plainFile, String cipherFile, byte[] signVkValue, byte[] encryptPkValue,
                                                  int algFlag, int keyMode, String keyType, String keyValue, String signFlag,
                                                  String userID, String hashID, String separator, int paddingFlag, int algorithmID, String iv) throws AlgorithmCallingException {
        BufferedInputStream sr = null;
        BufferedOutputStream br = null;
        String tmpData="";
        try {
            // Each check prints and returns -1. A missing separator defaults to "|", and the same
            // separator is what the matching decrypt method splits on.
            if(plainFile == null || "".equals(plainFile)){
                System.out.println("plainFile为空");
                return -1;
            }
            if(separator == null || "".equals(separator)){
                separator = "|";
            }
            if(cipherFile == null || "".equals(cipherFile)){
                System.out.println("cipherFile为空");
                return -1;
            }
            if(encryptPkValue == null || "".equals(encryptPkValue)){
                System.out.println("encryptPkValue为空");
                return -1;
            }
            if(algFlag != 1){
                System.out.println("algFlag必须为1");
                return -1;
            }
            if(keyMode != 0 && keyMode != 2){
                System.out.println("keyMode必须为0或2");
                return -1;
            }
            if(keyType == null || "".equals(keyType)){
                System.out.println("keyType为空");
                return -1;
            }
            if(!"S".equals(keyType)){
                System.out.println("keyType必须为S");
                return -1;
            }
            if(algFlag != 1){
                System.out.println("不支持跨算法加解密");
                return -1;
            }
            Algorithm algID = Algorithm.SM4;
            if(keyMode == 2 && (keyValue == null || "".equals(keyValue))){
                System.out.println("keyValue为空");
                return -1;
            }
            // Signing requires a private key. A missing userID defaults to "1234567812345678",
            // which the verifying side also uses as its default.
            if(signFlag.equals("Y")){
                if(signVkValue == null || "".equals(signVkValue)){
                    System.out.println("signVkValue为空");
                    return -1;
                }
                if(userID == null || "".equals(userID)){
                    userID = "1234567812345678";
                }
            }
            String key = "";
            // keyMode 0 draws a random 16-byte SM4 key from SHA1PRNG and hex-encodes it, so both
            // branches leave key as hex text. In mode 2, keyValue must therefore be hex.
            if(keyMode == 0){
                byte[] tmpKey = new byte[16];
                try {
                    SecureRandom prng = SecureRandom.getInstance("SHA1PRNG");
                    prng.nextBytes(tmpKey);
                    key = Hex.encode(tmpKey);
                } catch (NoSuchAlgorithmException e) {
                    throw new AlgorithmCallingException("Generate random key failed.", e);
                }
            }else{
                key = keyValue;
            }
            // 用SM2公钥加密对称密钥
            byte[] keyByPk = "".getBytes();
            if(algFlag == 1){
                Cipher gmCipher = Cipher.getInstance(Algorithm.SM2, Mode.NONE , Padding.NoPadding);
                // The decoded raw key bytes, not their hex text, are encrypted. This happens
                // before paddingFlag and algorithmID are checked, so an invalid flag still returns
                // -1 after the key has been wrapped.
                keyByPk = gmCipher.encrypt(encryptPkValue, Hex.decode(key));
            }
            if(!(paddingFlag == 0 || paddingFlag == 1)){
                System.out.println("paddingFlag必须为0或1");
                return -1;
            }
            if(!(algorithmID == 0 || algorithmID == 1)){
                System.out.println("algorithmID必须为0或者1");
                return -1;
            }
            if(algorithmID == 1 && keyType.equals("S")){
                if(iv == null || "".equals(iv)){
                    iv="00000000000000000000000000000000";
                }
            }
            // The cipher file is opened and truncated here, before the hashID check, so a -1 from
            // that check leaves an empty cipher file.
            sr = new BufferedInputStream(new FileInputStream(plainFile));
            br = new BufferedOutputStream(new FileOutputStream(cipherFile, false));
            byte[] buf = Streams.readFully(sr);
            // The signature below covers the raw file bytes in buf; the hex text is used only to
            // cut pieces.
            tmpData = Hex.encode(buf);
            byte[] sign = "".getBytes();
            if(signFlag.equals("Y")){
                if(!hashID.equals("03")){
                    System.out.println("hashID必须为03");
                    return -1;
                }
                if(algFlag == 1){
                    Signature signer = Signature.getInstance(Algorithm.SM2, Algorithm.NONE);
                    signer.setUserID(userID.getBytes());
                    // The library signer gets userID as bytes, and its output is written
                    // hex-encoded as the first field.
                    sign = signer.sign(signVkValue, buf);
                }
                // The layout is: optional hex signature and separator, hex wrapped key and
                // separator, then hex ciphertext. Fields contain only hex digits, so a separator
                // that is not a hex digit can appear only between fields.
                br.write(Hex.encode(sign).getBytes());
                br.write(separator.getBytes());
            }
            String tmpKeyByPk = Hex.encode(keyByPk);
            br.write(tmpKeyByPk.getBytes());
            br.write(separator.getBytes());

            Cipher gmCipher = null;
            int tmpPaddingFlag = 0;
            // The pieces are cut as in unionEncryptFile, but each piece is hex-decoded before
            // encryption. A full piece therefore encrypts 2048 raw bytes instead of 4096
            // characters of hex text.
            int len=tmpData.length();
            final int nBase=4096;
            int Num=len/nBase;
            int mlen=len%nBase;
            String m_iv=iv;
            if(mlen!=0){
                Num=Num+1;
            }
            String [] ptr =new String[Num];

            for(int i=0 ;i<Num;i++) {
                if (i == Num - 1 && (mlen != 0)) {
                    ptr[i] = tmpData.substring(i * nBase, i * nBase + mlen);
                } else {
                    ptr[i] = tmpData.substring(i * nBase, (i + 1) * nBase);
                }
            }

            for (int i = 0; i<Num; i++) {
                // Only the last piece is padded. With paddingFlag 0, every piece must be a whole
                // number of 16-byte SM4 blocks: full pieces are 2048 bytes, or 128 blocks, and the
                // final remainder must also be a multiple of 16.
                if (paddingFlag != 0) {
                    if (i == Num - 1) {
                        tmpPaddingFlag = paddingFlag;
                    } else {
                        tmpPaddingFlag = 0;
                    }
                }
                Padding padding;
                if (tmpPaddingFlag == 1 && keyType.equals("S")) {
                    padding = (Padding.PKCS7Padding);
                } else {
                    padding = (Padding.NoPadding);
                }
                Mode mode;
                if (algorithmID == 0) {
                    mode = (Mode.ECB);
                } else {
                    mode = (Mode.CBC);
                }
                gmCipher = Cipher.getInstance(algID, mode, padding);
                if (mode == Mode.CBC) {
                    // In CBC, m_iv is the caller's iv for the first piece and then the previous
                    // piece's last ciphertext block, so the chain continues through the whole
                    // file.
                    gmCipher.setIv(Hex.decode(m_iv));
                }
                // Example: a 5000-byte file gives pieces of 2048, 2048 and 904 bytes. With PKCS7
                // the last piece encrypts to 912 bytes, so the ciphertext hex is 4096 + 4096 +
                // 1824 characters, which the decrypt method cuts back into the same three pieces.
                byte[] ciphertext = gmCipher.encrypt(Hex.decode(key), Hex.decode(ptr[i]));
                String buffer = Hex.encode(ciphertext);
                m_iv = buffer.substring(buffer.length() - 32);
                br.write(buffer.getBytes());
            }
        } catch (IOException e) {
            // Any I/O failure, including opening the files, becomes AlgorithmCallingException, and
            // the finally block below closes both streams.
            throw new AlgorithmCallingException(e);
        } finally {
            if (sr != null) {
                try {
                    sr.close();
                } catch (IOException e) {
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
        return 0;
    }


    public byte[] CMBSM2SignWithSM3(byte[] privkey, byte[] msg, byte[] userID) throws AlgorithmCallingException{
        // Bad arguments throw instead of returning -1. privkey must be the raw 32-byte d that
        // format produces, and userID is passed to the signer as given, without a default.
        if((privkey == null)){
            throw new AlgorithmCallingException("Illegal Argument: cannot be NULL.");
        }
        if((msg == null) ){
            throw new AlgorithmCallingException("Illegal Argument: cannot be NULL.");

        }
        if((msg.length == 0)){
            throw new AlgorithmCallingException("Illegal Argument: The size of msg too small.");
        }

        if(privkey.length != 32){
            throw new AlgorithmCallingException("Illegal Argument: SM2 private key error, must be 32 bytes.");
        }

        // The signature is returned in whatever form the library signer produces; no DER
        // conversion is applied here.
        Signature signer = Signature.getInstance(Algorithm.SM2,Algorithm.NONE);
        signer.setUserID(userID);
        return signer.sign(privkey,msg);

    }

    private byte[] encodeDERSignature(byte[] sig)  throws AlgorithmCallingException{
        // Expects at least 64 bytes r||s. Signum 1 keeps r and s non-negative, so DER INTEGER
        // encoding adds a leading zero byte when a top bit is set.
        byte[] R = new byte[32];
        byte[] S = new byte[32];

        System.arraycopy(sig, 0, R, 0, 32);
        System.arraycopy(sig, 32, S, 0, 32);
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(new BigInteger(1, R)));
        v.add(new ASN1Integer(new BigInteger(1, S)));
        byte[] arr = null;
        try {
            arr = new DERSequence(v).getEncoded();
        } catch (IOException e) {
            throw new AlgorithmCallingException("DER encoded data encoding or decoding error.", e);
        }
        return arr;
    }


    /**
     * SM2验签，签名值为64字节的r||s
     */
    public boolean CMBSM2VerifyWithSM3(byte[] pubkey, byte[] msg,byte[] signature, byte[] userID) throws AlgorithmCallingException {

        // The verify result is passed to Checker.check, and the only return statement returns
        // true, so this method itself never returns false.
        Signature verifier = Signature.getInstance(Algorithm.SM2,Algorithm.NONE);
        verifier.setUserID(userID);
        boolean isTrue = verifier.verify(pubkey,msg,signature);
        Checker.check(isTrue,"It’s just a failure to check, not an exception.");
        return true;

    }
    /**
     * 同时解密和验签
     * @param cipherFile 密文数据文件名
     * @param plainFile 解密后数据存放文件名
     * @param verifySignFlag  是否验证签名 Y:验签
     * @param signPkValue   SM2验签使用的公钥
     * @param encryptVkValue SM2 解密使用的私钥
     * @param algFlag 算法标识 1:仅支持SM2
     * @param userID SM2验签ID值
     * @param hashID 哈希算法标识 00-SHA1 01-SHA224 02-SHA256 03-SM3，目前仅支持 03-SM3
     * @param separator 数据分隔符,密文文件包括签名，密钥，密文三部分数据,用此分隔符分割
     * @param paddingFlag 填充方式 0：不填充 1：PKCS7填充
     * @param algorithmID 加密模式 0:ECB 模式 1:CBC 模式
     * @param iv CBC 加密模式下初始向量
     * @return 0:成功 -1:失败
     */
    public int unionDecryptAndSignFileWithKeyByPK(String cipherFile, String plainFile, String verifySignFlag, byte[] signPkValue, byte[] encryptVkValue,int algFlag, String userID, String hashID, String separator, int paddingFlag,
                                                  int algorithmID,String iv)throws AlgorithmCallingException {
        BufferedOutputStream out = null;
        BufferedInputStream sr = null;
        BufferedInputStream bir = null;
        String   bySM2EncKey  = "";
        byte[]  bySM2DecKey = "".getBytes();
        String sign = "";
        String keyType="";
        byte[]  byBuff = "".getBytes();
        // A missing separator defaults to "|", the same default the encrypting method writes with.
        if (cipherFile == null || "".equals(cipherFile)) {
            System.out.println("cipherFile为空");
            return -1;
        }
        else {
            if (separator == null || "".equals(separator)) {
                separator = "|";
            }
        }

        if (plainFile == null || "".equals(plainFile)) {
            System.out.println("plainFile为空");
            return -1;
        }else{
            if(verifySignFlag.equals("Y")){
                if(signPkValue==null || "".equals(signPkValue)){
                    System.out.println("signPkValue为空");
                    return -1;
                }
            }
        }

        if (encryptVkValue == null || "".equals(encryptVkValue)) {
            System.out.println("encryptVkValue为空");
            return -1;
        } else {
            if (separator == null || "".equals(separator)) {
                //解密前，data 的分隔符
                separator = "|";
            }
            if(verifySignFlag.equals("Y")) {
                if (userID == null || "".equals(userID)) {
                    userID = "1234567812345678";
                }
            }
            if (!(paddingFlag == 0 || paddingFlag == 1)) {
                System.out.println("paddingFlag必须为0或1");
                return -1;
            }
            // An algFlag other than 1 only prints a message here and execution continues. With
            // verification on, the branch below then sets flag to false and returns -1.
            if (algFlag != 1) {
                System.out.println("algFlag必须是1");

            }
            // keyType is fixed to "S", so the padding and IV rules below always treat the key as
            // SM4.
            keyType="S";
            if (!(algorithmID == 0 || algorithmID == 1)) {
                System.out.println("algorithmID必须为0或者1");
                return -1;
            }
            if (algorithmID == 1) {
                if(keyType.equals("S")){
                    if(iv == null || "".equals(iv)){
                        iv="00000000000000000000000000000000";
                    }
                }
            }
        }
        Algorithm algID = Algorithm.SM4;
        Padding padding = null;
        Mode mode = null;
        try {
            // plainFile is opened and truncated before the cipher file is read, so any later -1 or
            // exception leaves it empty or partly written.
            out = new BufferedOutputStream(new FileOutputStream(plainFile, false));
            sr=new BufferedInputStream(new FileInputStream(cipherFile));
            boolean flag = false;

            byte[] buf = Streams.readFully(sr);
            String tmpData=new String(buf );

            String symbol="\\";
            String str=symbol+separator;
            // The backslash escapes a one-character separator such as "|" so the regex split
            // matches it literally. Example: "SIG|KEY|DATA" gives three parts. With verification
            // on exactly three parts are required, otherwise exactly two, and anything else
            // returns -1.
            String [] arrData=tmpData.split(str);

            if(verifySignFlag.equals("Y")){
                if( arrData.length == 3){
                    sign=arrData[0];
                    bySM2EncKey=arrData[1];
                    tmpData=arrData[2];
                }else{
                    System.out.println("密文文件数据格式不对");
                    return -1;
                }
            }else{
                if( arrData.length == 2){
                    bySM2EncKey=arrData[0];
                    tmpData=arrData[1];
                }else{
                    System.out.println("密文文件数据格式不对");
                    return -1;
                }
            }
            // 用SM2私钥解密出对称密钥
            Cipher keyCipher = Cipher.getInstance(Algorithm.SM2, Mode.NONE , Padding.NoPadding);
            // The unwrapped key is used directly as raw bytes for every piece, matching the
            // encrypting side, which wrapped the hex-decoded key.
            bySM2DecKey = keyCipher.decrypt(encryptVkValue,Hex.decode(bySM2EncKey));

            // Pieces of 4096 hex characters are 2048 ciphertext bytes. These line up with the
            // 2048-byte plaintext pieces the encrypting method produced without padding, so each
            // CBC block and the final padding fall in the same place.
            int len=tmpData.length();
            final int nBase=4096;
            int Num=len/nBase;
            int mlen=len%nBase;
            int tmpPaddingFlag = 0;
            if(mlen!=0){
                Num=Num+1;
            }
            String m_iv=iv;
            String [] ptr =new String[Num];

            for(int i=0 ;i<Num;i++) {
                if (i == Num - 1 && (mlen != 0)) {
                    ptr[i] = tmpData.substring(i * nBase, i * nBase + mlen);
                } else {
                    ptr[i] = tmpData.substring(i * nBase, (i + 1) * nBase);
                }
            }

            for (int i = 0; i<Num; i++) {
                if (paddingFlag != 0) {
                    if (i == Num - 1) {
                        tmpPaddingFlag = paddingFlag;
                    } else {
                        tmpPaddingFlag = 0;
                    }
                }
                if (tmpPaddingFlag == 1 && keyType.equals("S")) {
                    padding = (Padding.PKCS7Padding);
                } else {
                    padding = (Padding.NoPadding);
                }
                if (algorithmID == 0) {
                    mode = (Mode.ECB);
                } else {
                    mode = (Mode.CBC);
                }
                Cipher gmCipher = null;
                gmCipher= Cipher.getInstance(algID, mode, padding);
                if (mode == Mode.CBC) {
                    gmCipher.setIv(Hex.decode(m_iv));
                }
                byte[] byPlain=gmCipher.decrypt(bySM2DecKey, Hex.decode(ptr[i]));
                // The next IV is the last 32 hex characters of this ciphertext piece, continuing
                // the CBC chain the encryptor built.
                m_iv=ptr[i].substring(ptr[i].length()-32);
                out.write(byPlain);
            }
            // Closing out here flushes the buffered plaintext to disk before it is read back.
            // Without this, the signature would be checked against incomplete data. The finally
            // block calls close on out again.
            out.close();
            bir=new BufferedInputStream(new FileInputStream(plainFile));
            byBuff = Streams.readFully(bir);
            // The signature is checked over the decrypted file bytes, which is what the encrypting
            // method signed, using the hex-decoded signature field.
            if(verifySignFlag.equals("Y")) {
                if (hashID.equals("03") ) {
                    if (algFlag != 1) {
                        flag = false;
                    } else {
                        Signature signer = null;
                        signer = Signature.getInstance(Algorithm.SM2, Algorithm.NONE);
                        signer.setUserID((userID).getBytes());
                        flag =signer.verify(signPkValue,byBuff, Hex.decode(sign));
                    }

                        // 0 is returned only when verification succeeds; on failure the decrypted
                        // plaintext still remains in plainFile and the method returns -1.
                        if(flag){
                            return 0;
                        }else System.out.println("验签失败");
                        return -1;


                } else {
                // A hashID other than "03" returns -1 after the plaintext has already been
                // written.
                System.out.println("hashID必须为03或者为空");
                return -1;
                }
            }
        }catch (IOException e) {
            // I/O failures, including opening either file, become IllegalStateException, and all
            // three streams are closed in the finally block.
            throw new IllegalStateException(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (sr != null) {
                try {
                    sr.close();
                } catch (IOException e) {
                }
            }
            if (bir != null) {
                try {
                    bir.close();
                } catch (IOException e) {
                }
            }
        }
        // Reached when verifySignFlag is not "Y": the plaintext is written without any signature
        // check and 0 is returned.
        return 0;
    }


}
