/*
 * Signs and verifies data with ECDSA over a named curve, hashing with the digest chosen at
 * construction. setCurve must be called first: it checks the name against a fixed list and stores
 * it, and sign and verify rebuild the curve's domain parameters from that name on each call. For
 * byte arrays, the BouncyCastle DSADigestSigner hashes the data and then signs or checks the hash.
 * For streams and files, the data is first hashed with this package's MessageDigest, and the hash
 * is signed or verified by a second instance built with NONE on the same curve. The file methods
 * check the path and open a stream for the stream methods.
 */
package io.soft.algorithm.api.v1;

import org.bouncycastle.asn1.nist.NISTNamedCurves;
import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.NullDigest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.DSADigestSigner;
import org.bouncycastle.crypto.signers.ECDSASigner;
import io.soft.algorithm.exception.AlgorithmCallingException;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECParameterSpec;
import io.soft.algorithm.util.Checker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

class ECCSignature extends Signature {
    private String curve=null;
    private Digest digest;
    private Algorithm alg;
    public ECCSignature(Algorithm alg){
        this.alg=alg;
        switch (alg){
            case NONE:
                // NullDigest passes its input through unhashed, so with NONE the bytes given to
                // sign or verify are used directly as the value ECDSA signs.
                digest=new NullDigest();
                break;
            case SM3:
                digest = new SM3Digest();
                break;
            case SHA1:
                digest = new SHA1Digest();
                break;
            case SHA224:
                digest = new SHA224Digest();
                break;
            case SHA256:
                digest = new SHA256Digest();
                break;
            case SHA384:
                digest = new SHA384Digest();
                break;
            case SHA512:
                digest = new SHA512Digest();
                break;
            case MD5:
                digest = new MD5Digest();
                break;
            default:
                break;
        }
    }
    @Override
    public Signature setCurve(String curve){
        Checker.check(curve != null, "The curve name for ecc signature cannot be set as null!");
        // Only names in this list are accepted; List.contains matches exactly and
        // case-sensitively, so "p-256" or "SECP256R1" are refused.
        final String CURVE_NAMES = "c2pnb163v1,c2pnb163v2,c2pnb163v3,c2pnb176w1,"
                                   +"c2tnb191v1,c2tnb191v2,c2tnb191v3,c2onb191v4,"
                                   +"c2onb191v5,c2pnb208w1,c2tnb239v1,c2tnb239v2,"
                                   +"c2tnb239v3,c2onb239v4,c2onb239v5,c2pnb272w1,"
                                   +"c2pnb304w1,c2tnb359v1,c2pnb368w1,c2tnb431r1,"
                                   +"sm2p256v1,prime192v1,prime192v2,prime192v3,"
                                   +"prime239v1,prime239v2,prime239v3,prime256v1,"
                                   +"sect163k1,sect163r1,sect163r2,sect193r1,"
                                   +"sect193r2,sect233k1,sect233r1,sect239k1,"
                                   +"sect283k1,sect283r1,sect409k1,sect409r1,"
                                   +"sect571k1,sect571r1,secp160k1,secp160r1,"
                                   +"secp160r2,secp192k1,secp192r1,secp224k1,"
                                   +"secp224r1,secp256k1,secp256r1,secp384r1,"
                                   +"secp521r1,"
                                   +"P-192,P-224,P-256,P-384,P-521";
        List<String> list= Arrays.asList(CURVE_NAMES.split(","));
        Checker.check(list.contains(curve), "The curve named " + curve + " is not supported for ECC signature.");
        this.curve=curve;
        return super.setCurve(curve);
    }
    private static ECDomainParameters getECDomainParameters(String curve){
        // Names starting with "sec" (the sect and secp curves) come from the SEC table and "P-"
        // names from the NIST table; every other accepted name, such as sm2p256v1, prime256v1 or
        // the c2 curves, is looked up through ECNamedCurveTable. Each path copies the curve, base
        // point, order, cofactor and seed into ECDomainParameters.
        if(curve.startsWith("sec")){
            X9ECParameters x9= SECNamedCurves.getByName(curve);
            return new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH(), x9.getSeed());
        }else if(curve.startsWith("P-")){
            X9ECParameters x9 = NISTNamedCurves.getByName(curve);
            return new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH(), x9.getSeed());
        }
        ECParameterSpec spec=ECNamedCurveTable.getParameterSpec(curve);
        return new ECDomainParameters(spec.getCurve(), spec.getG(), spec.getN(), spec.getH(), spec.getSeed());
    }
    @Override
    public byte[] sign(byte[] privateKey, byte[] data){
        Checker.check(curve != null, "ECC curve is not initialized.");
        ECDomainParameters params=getECDomainParameters(curve);
        // The key bytes are read as an unsigned big-endian integer, so a leading byte of 0x80 or
        // more is not taken as negative.
        ECPrivateKeyParameters priKey=new ECPrivateKeyParameters(new BigInteger(1,privateKey), params);
        // A fresh SecureRandom supplies the per-signature nonce, so signing the same data twice
        // gives different signatures.
        SecureRandom random=new SecureRandom();
        DSADigestSigner dsa=new DSADigestSigner(new ECDSASigner(),digest);
        dsa.init(true, new ParametersWithRandom(priKey, random));
        dsa.update(data, 0, data.length);
        // The result is the DER encoding of r and s, which DSADigestSigner produces by default.
        return dsa.generateSignature();
    }
    @Override
    public boolean verify(byte[] publicKey, byte[] data, byte[] sign){
        ECDomainParameters params=getECDomainParameters(curve);
        // The public key must be an encoded curve point that decodePoint accepts, either
        // compressed or uncompressed.
        ECPublicKeyParameters pubKey=new ECPublicKeyParameters(params.getCurve().decodePoint(publicKey),params);
        DSADigestSigner dsa=new DSADigestSigner(new ECDSASigner(),digest);
        dsa.init(false, pubKey);
        dsa.update(data,0,data.length);
        return dsa.verifySignature(sign);
    }
    @Override
    public byte[] sign(byte[] privateKey, InputStream stream){
        // The stream is hashed before signing, which needs a real digest, so NONE is refused here.
        Checker.check(alg != Algorithm.NONE, "Elliptic Curve does not support signatures for calculate streaming data when the algorithm is NONE.");
        MessageDigest messageDigest=MessageDigest.getInstance(alg);
        byte[] hash=messageDigest.digest(stream);
        // the hash is signed as it is, as sign(byte[], byte[]) would sign the data
        return new ECCSignature(Algorithm.NONE).setCurve(curve).sign(privateKey,hash);
    }
    @Override
    public boolean verify(byte[] publicKey, InputStream stream, byte[] sign){
        Checker.check(alg != Algorithm.NONE, "Elliptic Curve does not support signatures for calculate streaming data when the algorithm is NONE.");
        MessageDigest messageDigest=MessageDigest.getInstance(alg);
        byte[] hash=messageDigest.digest(stream);
        // The new NONE instance repeats setCurve, so if no curve was set this fails on the
        // null-name check; the hash is verified as given, which matches a signature that
        // sign(byte[], byte[]) produced with the same algorithm.
        return new ECCSignature(Algorithm.NONE).setCurve(curve).verify(publicKey,hash,sign);
    }
    @Override
    public byte[] sign(byte[] privateKey, File file){
        // Checked again here so that a NONE instance fails before the file is touched.
        Checker.check(alg != Algorithm.NONE, "Elliptic Curve signature does not support digest streaming data when the algorithm is NONE.");
        Checker.check(file.exists(), "Path: %s is not exists.", file);
        Checker.check(file.isFile(), "Not Found file.Excepted file,actual directory. Path: %s", file);
        Checker.check(file.canRead(), "Path: %s can not be read.", file);
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // The finally block closes the file stream once hashing is done.
            return sign(privateKey,in);
        } catch (FileNotFoundException e) {
            Checker.check(!file.exists() || !file.isFile(), "Unauthorized access.");
            throw new AlgorithmCallingException("Not Found file.", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }
    @Override
    public boolean verify(byte[] publicKey, File file, byte[] sign){
        Checker.check(alg != Algorithm.NONE, "Elliptic Curve signature does not support digest streaming data when the algorithm is NONE.");
        Checker.check(file.exists(), "Path: %s is not exists.", file);
        Checker.check(file.isFile(), "Not Found file.Excepted file,actual directory. Path: %s", file);
        Checker.check(file.canRead(), "Path: %s can not be read.", file);
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            return verify(publicKey,in,sign);
        } catch (FileNotFoundException e) {
            Checker.check(!file.exists() || !file.isFile(), "Unauthorized access.");
            throw new AlgorithmCallingException("Not Found file.", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
