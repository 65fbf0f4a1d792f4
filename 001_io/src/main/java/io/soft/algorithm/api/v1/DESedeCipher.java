/*
 * Encrypts and decrypts with Triple DES in ECB, CBC, CFB, OFB or CTR mode, on byte arrays, streams
 * or files. The constructor fixes mode and padding and maps the padding choice to a BouncyCastle
 * padding object once. setIv stores an IV that later calls read, so it must be set before any CBC,
 * CFB or OFB call and stays in force for every call after it. Each byte-array call goes through
 * doFinal, which checks the IV for the mode and delegates to the matching DESede helper. The
 * stream methods read the whole input into memory and call the byte-array methods, and the file
 * methods open both files and hand them to the stream methods.
 */
package io.soft.algorithm.api.v1;

import io.soft.algorithm.api.Padding;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;
import org.bouncycastle.crypto.paddings.ISO10126d2Padding;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.X923Padding;
import org.bouncycastle.crypto.paddings.ZeroBytePadding;
import io.soft.algorithm.crypto.symmetric.DESede;
import io.soft.algorithm.exception.AlgorithmCallingException;
import io.soft.algorithm.util.Checker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class DESedeCipher extends Cipher {
    private byte[] IV=null;
    /**
     * Kept beside the padding object because doFinal checks it for OptionalZeroPadding, which
     * shares its padding object with ZeroPadding and differs only there.
     */
    private Padding padding;
    private Mode mode;
    private BlockCipherPadding blockCipherPadding;
    public DESedeCipher(Mode mode, Padding padding) {
        this.mode=mode;
        this.padding=padding;
        initPadding();
    }
    private  void initPadding(){
        switch (padding){
            case NoPadding:
                blockCipherPadding = null;
                break;
            case PKCS7Padding:
            case PKCS5Padding:
                // PKCS5 and PKCS7 padding produce the same bytes for the 8-byte Triple DES block,
                // so both map to PKCS7Padding.
                blockCipherPadding= new PKCS7Padding();
                break;
            case ZeroPadding:
            case OptionalZeroPadding:
                blockCipherPadding = new  ZeroBytePadding();
                break;
            case ISO_ICE_7816d4Padding:
                blockCipherPadding= new ISO7816d4Padding();
                break;
            case Ansix923Padding:
                blockCipherPadding=new X923Padding();
                break;
            case ISO10126Padding:
                blockCipherPadding=new ISO10126d2Padding();
                break;
            default:
                throw new AlgorithmCallingException("DESede cipher does not support this padding:" +padding);
        }
    }
    @Override
    public Cipher setIv(byte[] iv) {
        // The array is kept by reference and reused by every later call until setIv is called
        // again; returning this allows chaining onto encrypt or decrypt.
        IV=iv;
        return this;
    }
    @Override
    public Cipher setAad(byte[] aad) {
        throw new AlgorithmCallingException("Can not support set aad with DES.");
    }
    private  byte[] doFinal(boolean isEncryption,byte[] key,byte[] data){
        // per-call copy, so dropping the optional zero padding does not affect later calls
        BlockCipherPadding blockCipherPadding = this.blockCipherPadding;
        switch (mode){
            case ECB:
                // For OptionalZeroPadding, encrypting block-aligned data passes no padding at all,
                // so 16 bytes of plaintext go to the helper unpadded, while a 10-byte input keeps
                // the zero padding; decryption always keeps the padding object.
                if(padding == Padding.OptionalZeroPadding && data.length % 8 == 0&& isEncryption){
                    blockCipherPadding = null;
                }
                // ECB takes no IV, so any IV set earlier is ignored in this mode.
                return DESede.doFinalWithECB(data,key, isEncryption,blockCipherPadding);
            case CBC:
                Checker.check(IV != null, "the iv for 3DES CBC can not be null or  did not setIV.");
                Checker.check(IV.length == 8, "the length of iv for DESede CBC must be 8 bytes.");
                if (padding == Padding.OptionalZeroPadding && data.length % 8 == 0&& isEncryption) {
                    blockCipherPadding = null;
                }
                return DESede.doFinalWithCBC(data,key,IV, isEncryption,blockCipherPadding);
            case CFB:
                Checker.check(IV != null, "the iv for 3DES CFB can not be null or did not setIV.");
                Checker.check(IV.length == 8, "the length of iv for DESede CFB must be 8 bytes.");
                if(padding == Padding.OptionalZeroPadding && data.length % 8 == 0&& isEncryption){
                    blockCipherPadding = null;
                }
                return DESede.doFinalWithCFB(data,key,IV, isEncryption,blockCipherPadding);
            case OFB:
                Checker.check(IV != null, "the iv for 3DES OFB can not be null or did not setIV.");
                Checker.check(IV.length == 8, "the length of iv for 3DES OFB must be 8 bytes.");
                if(padding == Padding.OptionalZeroPadding && data.length % 8 == 0&& isEncryption){
                    blockCipherPadding = null;
                }
                return DESede.doFinalWithOFB(data,key,IV, isEncryption,blockCipherPadding);
            case CTR:
                if(padding == Padding.OptionalZeroPadding && data.length % 8 == 0&& isEncryption){
                    blockCipherPadding = null;
                }
                // With no IV set, CTR runs with an 8-byte all-zero initial counter block; an IV
                // that was set must be 8 bytes, as in the other modes.
                if(IV==null){
                    return DESede.doFinalWithCTR(data,key,new byte[8], isEncryption,blockCipherPadding);
                }
                Checker.check(IV.length == 8, "the length of iv for 3DES CTR must be 8 bytes.");
                return DESede.doFinalWithCTR(data,key,IV, isEncryption,blockCipherPadding);
            default:
                throw new AlgorithmCallingException("3DES cipher does not support this mode:" +mode);
        }
    }
    @Override
    public byte[] encrypt(byte[] key, byte[] data) {
        return doFinal(true,key,data);
    }
    @Override
    public byte[] decrypt(byte[] key, byte[] data) {
        return doFinal(false,key,data);
    }
    /**
     * Encryption and decryption share this path, and the flag picks which byte-array method runs.
     * Both streams are closed when it ends, on success or failure, so a caller cannot keep writing
     * to the output stream afterwards.
     */
    private  void doFinalWithStream(boolean isEncryption,byte[] key,InputStream plainStream, OutputStream cipherStream){
        ByteArrayOutputStream ct = new ByteArrayOutputStream();
        byte[] block = new byte[4096];
        try {
            byte[] cipherText;
            int c;
            while ((c = plainStream.read(block)) >= 0) {
                ct.write(block,0,c);
            }
            // the whole input is processed at once so the output holds a single result
            if (ct.size() > 0) {
               if(!isEncryption){
                    cipherText=decrypt(key,ct.toByteArray());
                }else{
                    cipherText=encrypt(key,ct.toByteArray());
                }
                cipherStream.write(cipherText);
            }
            // Flush runs even for empty input, in which case nothing is written.
            cipherStream.flush();
        } catch (IOException e) {
            throw new AlgorithmCallingException("3DES calculate cipher stream failed!",e);
        } finally {
            if (plainStream != null) {
                try {
                    plainStream.close();
                } catch (IOException e) {
                }
            }
            if (cipherStream != null) {
                try {
                    cipherStream.close();
                } catch (IOException e) {
                }
            }
        }
    }
    @Override
    public void encrypt(byte[] key, InputStream plainStream, OutputStream cipherStream) {
        doFinalWithStream(true,key,plainStream,cipherStream);
    }
    @Override
    public void decrypt(byte[] key,InputStream cipherStream, OutputStream plainStream) {
        doFinalWithStream(false,key,cipherStream,plainStream);
    }
    private  void doFinalWithFile(boolean isEncryption,byte[] key,File srcFile, File desFile){
        Checker.check(srcFile.exists(), "Path: %s is not exists.", srcFile);
        Checker.check(srcFile.isFile(), "Not Found file.Excepted file,actual directory. Path: %s", srcFile);
        Checker.check(srcFile.canRead(), "Path: %s can not be read.", srcFile);
        // A missing destination is created first so that the isFile and canWrite checks below can
        // run on it; an existing destination is truncated when the FileOutputStream opens it.
        if(!desFile.exists()){
            try {
                boolean res=desFile.createNewFile();
                Checker.check(res,"Failed to create the file.");
            } catch (IOException e) {
                throw new AlgorithmCallingException("Failed to create the file.",e);
            }
        }
        Checker.check(desFile.isFile(), "Not Found file..Excepted file,actual directory. Path: %s", desFile);
        Checker.check(desFile.canWrite(), "Path: %s is not writable.", desFile);
        FileInputStream in = null;
        FileOutputStream fileOutputStream=null;
        try {
            in = new FileInputStream(srcFile);
            fileOutputStream=new FileOutputStream(desFile);
          // The stream methods close both file streams themselves; the finally block closes them
          // again so the input is not left open when opening the output stream or the cipher call
          // fails.
          if(isEncryption){
              encrypt(key,in,fileOutputStream);
          }else{
              decrypt(key,in,fileOutputStream);
          }
        } catch (FileNotFoundException e) {
            Checker.check(!srcFile.exists() || !desFile.isFile() || !srcFile.isFile(), "Unauthorized access.");
            throw new AlgorithmCallingException("Not Found file.", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }
    @Override
    public void encrypt(byte[] key, File plainFile, File cipherFile) {
        doFinalWithFile(true,key,plainFile,cipherFile);
    }
    @Override
    public void decrypt(byte[] key, File cipherFile, File plainFile) {
        doFinalWithFile(false,key,cipherFile,plainFile);
    }
}
