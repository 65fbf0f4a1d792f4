/*
 * Holds the two Hex strings returned by envelope encryption: keyCipher is the SM2-encrypted
 * symmetric key, and dataCipher is the SM4-encrypted data.
 */
package io.soft.algorithm.custom.gxnongxin;

public class EnvelopeContainer {
    String dataCipher;
    String keyCipher;

    public String getDataCipher() {
        return dataCipher;
    }

    public void setDataCipher(String dataCipher) {
        this.dataCipher = dataCipher;
    }

    public String getKeyCipher() {
        return keyCipher;
    }

    public void setKeyCipher(String keyCipher) {
        this.keyCipher = keyCipher;
    }
}
