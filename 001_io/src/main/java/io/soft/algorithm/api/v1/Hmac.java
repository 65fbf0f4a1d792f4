/*
 * Computes an HMAC over byte arrays, streams or files with one of seven hash functions. The
 * constructor picks the digest once and rejects any other algorithm. Each hmac call wraps that
 * digest in a new BouncyCastle HMac, keys it and returns the tag, whose length is the digest size,
 * for example 32 bytes for SHA256. The stream overload buffers the whole input in memory before
 * calling hmac, and the file overload opens the path and passes the stream on.
 */
package io.soft.algorithm.api.v1;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import io.soft.algorithm.exception.AlgorithmCallingException;
import io.soft.algorithm.util.Checker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

class Hmac extends MAC {
   private Algorithm alg;
    public Hmac(Algorithm alg){
        this.alg=alg;
        switch (alg){
            case SHA1:
                // digest is not declared in Hmac, so it is the field inherited from MAC; every
                // call on this instance reuses the same digest object.
                digest= new SHA1Digest();
                break;
            case MD5:
                digest = new MD5Digest();
                break;
            case SHA224:
                digest = new SHA224Digest();
                break;
            case SHA256:
                digest =new SHA256Digest();
                break;
            case SHA384:
                digest =new SHA384Digest();
                break;
            case SHA512:
                digest =new SHA512Digest();
                break;
            case SM3:
                digest =new SM3Digest();
                break;
            default:
                 throw new AlgorithmCallingException("Algorithm for mac initial is illegal.");
        }
    }
    private byte[] hmac(byte[] key, byte[] data){
        // Unlike the CMAC path, empty data and keys of any length are accepted here; HMAC hashes a
        // key longer than the digest block and pads a shorter one.
        Checker.check(data != null, "the data for hmac can not be null.");
        Checker.check(key != null, "the key for hmac can not be null.");
        Checker.check(digest != null, "Algorithm for mac must be initialized before mac cipher");
        Mac mac = new HMac(digest);
        byte[] resBuf =new byte[mac.getMacSize()];
        mac.init(new KeyParameter(key));
        mac.update(data,0,data.length);
        mac.doFinal(resBuf,0);
        mac.reset();
        return resBuf;
    }
    @Override
    public byte[] mac(byte[] key, byte[] data) {
        return hmac(key,data);
    }

    @Override
    public byte[] mac(byte[] key, InputStream stream) {
        ByteArrayOutputStream ct = new ByteArrayOutputStream();
        byte[] block = new byte[4096];
        byte[] cipherText = null;
        try {
            int c;
            while ((c = stream.read(block)) >= 0) {
                ct.write(block,0,c);
            }
            // hmac runs even when the stream was empty, so an empty stream yields the HMAC of zero
            // bytes rather than null.
            cipherText  = hmac(key,ct.toByteArray());
        } catch (IOException e) {
            // The IOException is wrapped with its own message, so callers see the read failure
            // through AlgorithmCallingException.
            throw new AlgorithmCallingException(e.getMessage(), e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
        return cipherText;
    }

    @Override
    public byte[] mac(byte[] key, File file) {
        Checker.check(file.exists(), "Path: %s is not exists.", file);
        Checker.check(file.isFile(), "Not Found file.Excepted file,actual directory. Path: %s", file);
        Checker.check(file.canRead(), "Path: %s can not be read.", file);
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] result=mac(key,in);
            return result;
        } catch (FileNotFoundException e) {
            Checker.check(!file.exists() || !file.isFile(), "Unauthorized access.");
            throw new AlgorithmCallingException("Not Found file."+e.getMessage(), e);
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
