/*
 * Computes a block-cipher-based CMAC over byte arrays, streams or files with SM4, AES or DESede.
 * The constructor fixes the cipher engine and the tag length once. Each call to cmac then builds a
 * fresh BouncyCastle CMac around that shared engine, keys it and returns the tag. The stream
 * overload buffers the whole input in memory before calling cmac, and the file overload checks the
 * path, opens it and hands the stream to the stream overload.
 */
package io.soft.algorithm.api.v1;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import io.soft.algorithm.exception.AlgorithmCallingException;
import io.soft.algorithm.util.Checker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

class Cmac  extends MAC{
    private BlockCipher blockCipher;
    /**
     * Tag length in bits passed to CMac; 128 gives a 16-byte tag for the 16-byte-block SM4 and AES
     * engines, while DESede, with an 8-byte block, is cut to 64 bits, an 8-byte tag.
     */
    private int macSize=128;
    private Algorithm alg;
    public Cmac(Algorithm alg){
        this.alg=alg;
        switch (alg) {
            case SM4:
                blockCipher = new SM4Engine();
                break;
            case DESede:
                blockCipher = new DESedeEngine();
                macSize=64;
                break;
            case AES:
                blockCipher = new AESEngine();
                break;
            default:
                throw new AlgorithmCallingException("Algorithm for mac may be not initialized or illegal.");
        }
    }
    public byte[] cmac(byte[] key, byte[] data) {
        Checker.check(blockCipher != null, "Algorithm for mac must be initialized before mac cipher");
        Checker.check(key != null, "the key for cmac can not be null.");
        // Keys must match the engine block size, so for AES and SM4 only 16-byte keys pass and a
        // 24- or 32-byte AES key is refused here; for DESede, whose block size is 8, 16- and
        // 24-byte keys are also let through.
        if(key.length != blockCipher.getBlockSize()) {
            if (alg == Algorithm.AES || alg == Algorithm.SM4) {
              throw new AlgorithmCallingException("the length of key for cmac not block size aligned.");
            } else {
                if (key.length == 16 || key.length == 24) {
                    // two-key or three-key DESede
                } else {
                    throw new AlgorithmCallingException("the length of key for cmac not block size aligned.");
                }
            }
        }
        Checker.check(data != null, "the data for cmac can not be null.");
        Checker.check(data.length !=0, "the data for cmac must be more than 0 byte.");
        Mac mac = new CMac(blockCipher,macSize);
        KeyParameter keyParameter =new KeyParameter(key);
        mac.init(keyParameter);
        mac.update(data,0,data.length);
        // getMacSize gives macSize divided by 8, so the buffer is 16 bytes for SM4 and AES and 8
        // bytes for DESede.
        byte[] out=new byte[mac.getMacSize()];
        mac.doFinal(out,0);
        return out;
    }
    @Override
    public byte[] mac(byte[] key, byte[] data) {
        return cmac(key,data);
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
            // An empty stream skips cmac, so this returns null instead of throwing as cmac does
            // for zero bytes of data.
            if (ct.size() > 0) {
                cipherText  = cmac(key,ct.toByteArray());
            }
        } catch (IOException e) {
            throw new AlgorithmCallingException(e);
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
            // The stream overload closes the stream itself; the finally block below also covers
            // the case where that call fails.
            return mac(key,in);
        } catch (FileNotFoundException e) {
            Checker.check(!file.exists() || !file.isFile() || !file.isFile(), "Unauthorized access.");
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
