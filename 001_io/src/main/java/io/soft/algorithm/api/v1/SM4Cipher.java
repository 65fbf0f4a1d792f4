/*
 * Runs SM4 encryption and decryption for one mode and padding fixed at construction, handing each
 * byte-array call to the matching static SM4.doFinalWith* method after checking the IV that mode
 * needs. An IV and aad set through setIv and setAad stay on the object and are used by every later
 * call until replaced. Stream calls read the whole input into memory and reuse the byte-array
 * path, and file calls open the files and reuse the stream path, so every route ends in doFinal.
 */
package io.soft.algorithm.api.v1;

import io.soft.algorithm.api.Padding;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;
import org.bouncycastle.crypto.paddings.ISO10126d2Padding;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.X923Padding;
import org.bouncycastle.crypto.paddings.ZeroBytePadding;
import io.soft.algorithm.crypto.symmetric.SM4;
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

class SM4Cipher extends Cipher {
    private Mode mode;
    private Padding padding;
    /**
     * Stays null until setIv is called; CBC, CFB, OFB and GCM then reject the call, while CTR
     * falls back to a zero counter.
     */
    private byte[] IV = null;
    private byte[] aad = null;
    /**
     * Built once from padding by initPadding; null stands for NoPadding and is handed to SM4 as no
     * padding at all.
     */
    private BlockCipherPadding blockCipherPadding;

    public SM4Cipher(Mode mode, Padding padding) {
        this.mode = mode;
        this.padding = padding;
        // Mapping the padding in the constructor makes an unsupported value fail at creation
        // rather than on the first encrypt; a null padding throws NullPointerException at the
        // switch.
        initPadding();
    }

    private void initPadding() {
        switch (padding) {
            case PKCS7Padding:
            // PKCS5 and PKCS7 share one implementation because for the 16-byte SM4 block the two
            // produce the same bytes.
            case PKCS5Padding:
                blockCipherPadding = new PKCS7Padding();
                break;
            case ZeroPadding:
            // Both zero paddings decrypt the same way; OptionalZeroPadding differs only in
            // doFinal, which drops the padding when encrypting block-aligned data.
            case OptionalZeroPadding:
                blockCipherPadding = new ZeroBytePadding();
                break;
            case Ansix923Padding:
                blockCipherPadding = new X923Padding();
                break;
            case ISO_ICE_7816d4Padding:
                blockCipherPadding = new ISO7816d4Padding();
                break;
            case ISO10126Padding:
                blockCipherPadding = new ISO10126d2Padding();
                break;
            case NoPadding:
                blockCipherPadding = null;
                break;
            // Every Padding constant has a case above, so this is reached only if a new constant
            // is added.
            default:
                throw new AlgorithmCallingException("SM4 cipher does not support this padding:" + padding);
        }
    }

    @Override
    public Cipher setIv(byte[] iv) {
        // The array reference is stored, not copied, and is kept for every later call on this
        // object.
        this.IV = iv;
        return this;
    }

    @Override
    public Cipher setAad(byte[] aad) {
        this.aad = aad;
        return this;
    }

    private byte[] doFinal(boolean isEncryption, byte[] key, byte[] data) {
        // per-call copy, so dropping the optional zero padding does not affect later calls
        BlockCipherPadding blockCipherPadding = this.blockCipherPadding;
        switch (mode) {
            case CBC: {
                Checker.check(IV != null, "the iv for SM4 CBC can not be null or did not setIV.");
                Checker.check(IV.length == 16, "the length of iv for SM4 CBC must be 16 byte.");
                // Example with OptionalZeroPadding: encrypting 32 bytes (32 % 16 == 0) goes out
                // unpadded as 32 bytes, while 20 bytes are zero-padded to 32; decryption keeps the
                // zero padding either way.
                if (padding == Padding.OptionalZeroPadding && data.length % 16 == 0 && isEncryption) {
                    blockCipherPadding = null;
                }
                return SM4.doFinalWithCBC(data, key, IV, isEncryption, blockCipherPadding);
            }
            case CFB: {
                Checker.check(IV != null, "the iv for SM4 CFB can not be null or did not setIV.");
                Checker.check(IV.length == 16, "the length of iv for SM4 CFB must be 16 byte.");
                if (padding == Padding.OptionalZeroPadding && data.length % 16 == 0 && isEncryption) {
                    blockCipherPadding = null;
                }
                return SM4.doFinalWithCFB(data, key, IV, isEncryption, blockCipherPadding);
            }
            case OFB: {
                Checker.check(IV != null, "the iv for SM4 OFB can not be null or did not setIV.");
                Checker.check(IV.length == 16, "the length of iv for SM4 OFB must be 16 byte.");
                if (padding == Padding.OptionalZeroPadding && data.length % 16 == 0 && isEncryption) {
                    blockCipherPadding = null;
                }
                return SM4.doFinalWithOFB(data, key, IV, isEncryption, blockCipherPadding);
            }
            case ECB: {
                if (padding == Padding.OptionalZeroPadding && data.length % 16 == 0 && isEncryption) {
                    blockCipherPadding = null;
                }
                return SM4.doFinalWithECB(data, key, isEncryption, blockCipherPadding);
            }
            case CTR: {
                if (padding == Padding.OptionalZeroPadding && data.length % 16 == 0 && isEncryption) {
                    blockCipherPadding = null;
                }
                // Unlike the other IV modes, CTR accepts a missing IV and uses an all-zero 16-byte
                // counter.
                if (IV == null) {
                    return SM4.doFinalWithCTR(data, key, new byte[16], isEncryption, blockCipherPadding);
                } else {
                    Checker.check(IV.length == 16, "the length of iv for SM4 CTR must be 16 bytes.");
                    return SM4.doFinalWithCTR(data, key, IV, isEncryption, blockCipherPadding);
                }
            }
            case GCM: {
                Checker.check(IV != null, "the  iv for SM4 GCM can not be null or did not setIV.");
                // GCM allows any IV from 4 to 16 bytes, such as the common 12, where CBC, CFB and
                // OFB demand exactly 16.
                Checker.check(IV.length >= 4 && IV.length <= 16, "the length of iv for SM4 GCM must be between 4 " +
                        "byte and 16 byte.");
                // Checked after the IV, so a GCM call missing its IV reports the IV first even
                // with a wrong padding.
                Checker.check(padding == Padding.NoPadding, "the GCM mode only support NoPadding.");
                return SM4.doFinalWithGCM(data, key, IV, aad, isEncryption);
            }
            default:
                throw new AlgorithmCallingException("SM4 cipher does not support this kind of mode:" + mode);
        }
    }

    @Override
    public byte[] encrypt(byte[] key, byte[] data) {
        return doFinal(true, key, data);
    }

    @Override
    public byte[] decrypt(byte[] key, byte[] data) {
        return doFinal(false, key, data);
    }

    private void doFinalWithStream(boolean isEncryption, byte[] key, InputStream plainStream,
                                   OutputStream cipherStream) {
        // The whole input is buffered in memory, read 4096 bytes at a time, before anything is
        // encrypted.
        ByteArrayOutputStream ct = new ByteArrayOutputStream();
        byte[] block = new byte[4096];

        int c;
        try {
            while ((c = plainStream.read(block)) >= 0) {
                ct.write(block, 0, c);
            }
            // the whole input is processed at once so padding is applied only once
            if (ct.size() > 0) {
                // Reached only with data; an empty input writes nothing, not even the padding
                // block an encryption would otherwise emit.
                byte[] cipherText;
                if (isEncryption) {
                    cipherText = encrypt(key, ct.toByteArray());
                } else {
                    cipherText = decrypt(key, ct.toByteArray());
                }
                cipherStream.write(cipherText);
            }
            cipherStream.flush();
        } catch (IOException e) {
            // A read or write failure is rethrown as AlgorithmCallingException with the
            // IOException as cause.
            throw new AlgorithmCallingException("SM4 cipher failed!", e);
        } finally {
            // Both streams are closed here even though the caller opened them, and close errors
            // are swallowed; callers must not reuse them afterwards.
            if (plainStream != null) {
                try {
                    plainStream.close();
                } catch (IOException ignored) {
                }
            }

            if (cipherStream != null) {
                try {
                    cipherStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public void encrypt(byte[] key, InputStream plainStream, OutputStream cipherStream) {
        doFinalWithStream(true, key, plainStream, cipherStream);
    }

    @Override
    public void decrypt(byte[] key, InputStream cipherStream, OutputStream plainStream) {
        doFinalWithStream(false, key, cipherStream, plainStream);
    }

    private void doFinalWithFile(boolean isEncryption, byte[] key, File srcFile, File desFile) {
        Checker.check(srcFile.exists(), "Path: %s is not exists.", srcFile);
        Checker.check(srcFile.isFile(), "Not Found file.Excepted file,actual directory. Path: %s", srcFile);
        Checker.check(srcFile.canRead(), "Path: %s can not be read.", srcFile);
        // A missing destination is created first so the isFile and canWrite checks below have a
        // file to inspect; an existing file is overwritten by the FileOutputStream.
        if (!desFile.exists()) {
            try {
                boolean res = desFile.createNewFile();
                Checker.check(res, "Failed to create the file，%s", desFile);
            } catch (IOException e) {
                throw new AlgorithmCallingException("Failed to create the file.", e);
            }
        }
        Checker.check(desFile.isFile(), "Not Found file..Excepted file,actual directory. Path: %s", desFile);
        Checker.check(desFile.canWrite(), "Path: %s is not writable.", desFile);

        FileInputStream inputStream = null;
        FileOutputStream fileOutputStream = null;

        try {
            inputStream = new FileInputStream(srcFile);
            fileOutputStream = new FileOutputStream(desFile);
            if (isEncryption) {
                // The stream method closes both file streams itself; the finally block closes them
                // again, which has no further effect.
                this.encrypt(key, inputStream, fileOutputStream);
            } else {
                this.decrypt(key, inputStream, fileOutputStream);
            }
        } catch (FileNotFoundException e) {
            // Both files exist and the source is a file, yet opening failed, so Checker.check is
            // given false with "Unauthorized access."; otherwise the not-found exception below is
            // thrown.
            Checker.check(!(srcFile.exists() && desFile.exists() && srcFile.isFile()) ,
                    "Unauthorized access.");
            throw new AlgorithmCallingException("Not Found file.", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public void encrypt(byte[] key, File plainFile, File cipherFile) {
        doFinalWithFile(true, key, plainFile, cipherFile);
    }

    @Override
    public void decrypt(byte[] key, File cipherFile, File plainFile) {
        doFinalWithFile(false, key, cipherFile, plainFile);
    }
}
