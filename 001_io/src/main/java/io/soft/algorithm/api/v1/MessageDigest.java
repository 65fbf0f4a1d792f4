/*
 * Hashes byte arrays, streams or files with one Bouncy Castle digest, chosen at construction along
 * with the output length that sizes each result. The file overload opens a stream and hands it to
 * the stream overload. The stream overload reads everything into memory and passes the bytes to
 * the array overload. All three therefore share one Digest instance, which is reset after each
 * result.
 */
package io.soft.algorithm.api.v1;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import io.soft.algorithm.exception.AlgorithmCallingException;
import io.soft.algorithm.util.Checker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class MessageDigest {
    private Digest digest;
    /**
     * Must equal the chosen digest's output size, for example 32 bytes for SM3 and SHA256, because
     * doFinal writes that many bytes into the buffer.
     */
    private int DIGEST_LENGTH;

    private MessageDigest(Algorithm alg){
        switch (alg) {
            case SM3: {
                digest = new SM3Digest();
                DIGEST_LENGTH = 32;
                break;
            }
            case MD5: {
                digest = new MD5Digest();
                DIGEST_LENGTH = 16;
                break;
            }
            case SHA1: {
                digest = new SHA1Digest();
                DIGEST_LENGTH = 20;
                break;
            }
            case SHA224: {
                digest = new SHA224Digest();
                DIGEST_LENGTH = 28;
                break;
            }
            case SHA256: {
                digest = new SHA256Digest();
                DIGEST_LENGTH = 32;
                break;
            }
            case SHA384: {
                digest = new SHA384Digest();
                DIGEST_LENGTH = 48;
                break;
            }
            case SHA512: {
                digest = new SHA512Digest();
                DIGEST_LENGTH = 64;
                break;
            }
            // Algorithm values without a case here, such as the cipher names SM4 or AES, throw
            // AlgorithmCallingException, so getInstance fails for them.
            default:
                throw new AlgorithmCallingException("Algorithm for message digest initial is illegal.");
        }
    }

    public static MessageDigest getInstance(Algorithm alg){
        return new MessageDigest(alg);
    }

    public byte[] digest(byte[] data) {
        Checker.check(data != null, "the data for message digest can not be null.");
        byte[] bytes = new byte[DIGEST_LENGTH];
        digest.update(data, 0, data.length);
        digest.doFinal(bytes,0);
        // Reset leaves the shared digest empty, so the next call on this instance starts a fresh
        // hash.
        digest.reset();
        return bytes;
    }

    public byte[] digest(InputStream stream) {
        ByteArrayOutputStream ct = new ByteArrayOutputStream();
        byte[] block = new byte[4096];
        byte[] cipherText= new byte[DIGEST_LENGTH];
        try {
            int c;
            // Reads 4096-byte blocks until read returns -1 and buffers the whole input; an empty
            // stream hashes zero bytes. The finally block closes the stream, so the caller cannot
            // use it afterwards.
            while ((c = stream.read(block)) >= 0){
                ct.write(block,0,c);
            }
            cipherText = digest(ct.toByteArray());
            return cipherText;
        } catch (IOException e) {
            throw new AlgorithmCallingException(e.getMessage(), e);
        }finally {
            if (stream!=null) {
                try{
                    stream.close();
                } catch (IOException ignore){}
            }
        }
    }

    public byte[] digest(File file) {
        // Existence, file type and readability are checked before opening, so a directory fails
        // here with its path in the message.
        Checker.check(file.exists(), "Path: %s is not exists.", file);
        Checker.check(file.isFile(), "Not Found file." +
                "Excepted file,actual directory. Path: %s", file);
        Checker.check(file.canRead(), "Path: %s can not be read.", file);
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] result = digest(in);
            return result;
        } catch (FileNotFoundException e) {
            Checker.check(!file.exists()||
                            !file.isFile()||
                            !file.isFile()
                    , "Unauthorized access.");
            throw new AlgorithmCallingException("Not Found file." + e.getMessage(), e);
        } finally {
            if(in != null){
                try {
                    in.close();
                }catch (Exception ignore) {}
            }
        }
    }
}
