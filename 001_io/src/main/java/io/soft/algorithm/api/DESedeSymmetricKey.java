/*
 * Binds stored key bytes to DESede and turns each mode-specific encrypt or decrypt request into a
 * freshly built Cipher from Cipher.getInstance, configured and run once. The padded modes reject a
 * null padding through Checker.check before the Cipher is built. The IV-taking modes call setIv
 * before encrypt or decrypt, and GCM can also pass aad. No Cipher is kept between calls, so one
 * call's IV or aad never carries into the next.
 */
package io.soft.algorithm.api;

import io.soft.algorithm.api.v1.Algorithm;
import io.soft.algorithm.api.v1.Cipher;
import io.soft.algorithm.api.v1.Mode;
import io.soft.algorithm.util.Checker;

/**
 * The only state is the inherited value field, passed as the key argument of every Cipher call;
 * none of these methods changes it.
 */
final class DESedeSymmetricKey extends SymmetricKey{

    /**
     * alg and value go straight to SymmetricKey; this constructor makes no check on key length, so
     * a wrong length surfaces only when a Cipher is run.
     */
    public DESedeSymmetricKey(SymmetricAlg alg, byte[] value) {
        super(alg, value);
    }

    @Override
    public byte[] encryptECB(byte[] data, Padding padding) {
        // Checked before getInstance so a null padding fails with this message instead of
        // somewhere inside the Cipher.
        Checker.check(padding != null, "Illegal argument `padding`: padding must not be null.");
        Cipher cipher = Cipher.getInstance(Algorithm.DESede, Mode.ECB, padding);
        return cipher.encrypt(value,data);
    }

    @Override
    public byte[] decryptECB(byte[] data, Padding padding) {
        Checker.check(padding != null, "Illegal argument `padding`: padding must not be null.");
        Cipher cipher = Cipher.getInstance(Algorithm.DESede, Mode.ECB, padding);
        return cipher.decrypt(value, data);
    }

    @Override
    public byte[] encryptCBC(byte[] data, byte[] iv, Padding padding) {
        Checker.check(padding != null, "Illegal argument `padding`: padding must not be null.");
        Cipher cipher = Cipher.getInstance(Algorithm.DESede, Mode.CBC, padding);
        // setIv must come before encrypt, since the Cipher uses the IV set on it when it runs;
        // this class passes the IV on without a length check.
        cipher.setIv(iv);
        return cipher.encrypt(value,data);
    }

    @Override
    public byte[] decryptCBC(byte[] data, byte[] iv, Padding padding) {
        Checker.check(padding != null, "Illegal argument `padding`: padding must not be null.");
        Cipher cipher = Cipher.getInstance(Algorithm.DESede, Mode.CBC, padding);
        cipher.setIv(iv);
        return cipher.decrypt(value, data);
    }

    @Override
    public byte[] encryptOFB(byte[] data, byte[] iv, Padding padding) {
        Checker.check(padding != null, "Illegal argument `padding`: padding must not be null.");
        Cipher cipher = Cipher.getInstance(Algorithm.DESede, Mode.OFB, padding);
        cipher.setIv(iv);
        return cipher.encrypt(value,data);
    }

    @Override
    public byte[] decryptOFB(byte[] data, byte[] iv, Padding padding) {
        Checker.check(padding != null, "Illegal argument `padding`: padding must not be null.");
        Cipher cipher = Cipher.getInstance(Algorithm.DESede, Mode.OFB, padding);
        cipher.setIv(iv);
        return cipher.decrypt(value, data);
    }

    @Override
    public byte[] encryptCFB(byte[] data, byte[] iv, Padding padding) {
        Checker.check(padding != null, "Illegal argument `padding`: padding must not be null.");
        Cipher cipher = Cipher.getInstance(Algorithm.DESede, Mode.CFB, padding);
        cipher.setIv(iv);
        return cipher.encrypt(value,data);
    }

    @Override
    public byte[] decryptCFB(byte[] data, byte[] iv, Padding padding) {
        Checker.check(padding != null, "Illegal argument `padding`: padding must not be null.");
        Cipher cipher = Cipher.getInstance(Algorithm.DESede, Mode.CFB, padding);
        cipher.setIv(iv);
        return cipher.decrypt(value, data);
    }

    @Override
    public byte[] encryptCTR(byte[] data, byte[] iv, Padding padding) {
        Checker.check(padding != null, "Illegal argument `padding`: padding must not be null.");
        Cipher cipher = Cipher.getInstance(Algorithm.DESede, Mode.CTR, padding);
        cipher.setIv(iv);
        return cipher.encrypt(value,data);
    }

    @Override
    public byte[] decryptCTR(byte[] data, byte[] iv, Padding padding) {
        Checker.check(padding != null, "Illegal argument `padding`: padding must not be null.");
        Cipher cipher = Cipher.getInstance(Algorithm.DESede, Mode.CTR, padding);
        cipher.setIv(iv);
        return cipher.decrypt(value, data);
    }

    @Override
    public byte[] encryptCTR(byte[] data, Padding padding) {
        Checker.check(padding != null, "Illegal argument `padding`: padding must not be null.");
        Cipher cipher = Cipher.getInstance(Algorithm.DESede, Mode.CTR, padding);
        // With no IV supplied, CTR runs from an all-zero 8-byte starting counter, 8 bytes being
        // the DESede block size, half the 16 bytes used for AES; decryptCTR(data, padding) uses
        // the same value, so the pair round-trips.
        cipher.setIv(new byte[8]);
        return cipher.encrypt(value,data);
    }

    @Override
    public byte[] decryptCTR(byte[] data, Padding padding) {
        Checker.check(padding != null, "Illegal argument `padding`: padding must not be null.");
        Cipher cipher = Cipher.getInstance(Algorithm.DESede, Mode.CTR, padding);
        cipher.setIv(new byte[8]);
        return cipher.decrypt(value, data);
    }

    @Override
    public byte[] encryptGCM(byte[] data, byte[] iv, byte[] aad) {
        // GCM takes no padding argument: NoPadding is always requested here.
        Cipher cipher = Cipher.getInstance(Algorithm.DESede, Mode.GCM, Padding.NoPadding);
        cipher.setIv(iv);
        // aad is authenticated but not encrypted; decryptGCM must be given the same aad for the
        // data to decrypt.
        cipher.setAad(aad);
        return cipher.encrypt(value,data);
    }

    @Override
    public byte[] decryptGCM(byte[] data, byte[] iv, byte[] aad) {
        Cipher cipher = Cipher.getInstance(Algorithm.DESede, Mode.GCM, Padding.NoPadding);
        cipher.setIv(iv);
        cipher.setAad(aad);
        return cipher.decrypt(value, data);
    }

    @Override
    public byte[] encryptGCM(byte[] data, byte[] iv) {
        // This overload sets no aad, matching decryptGCM(data, iv).
        Cipher cipher = Cipher.getInstance(Algorithm.DESede, Mode.GCM, Padding.NoPadding);
        cipher.setIv(iv);
        return cipher.encrypt(value,data);
    }

    @Override
    public byte[] decryptGCM(byte[] data, byte[] iv) {
        Cipher cipher = Cipher.getInstance(Algorithm.DESede, Mode.GCM, Padding.NoPadding);
        cipher.setIv(iv);
        return cipher.decrypt(value, data);
    }
}
