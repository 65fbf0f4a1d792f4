/*
 * Mutable holder for two byte arrays, pkValue and vkValue, and an int success. Its plain getters
 * and setters store and return the arrays without copying them.
 */
package io.soft.algorithm.custom.gxnongxin;

public class KeyContainer {
    byte[] pkValue;
    byte[] vkValue;
    int success;

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public byte[] getPkValue() {
        return pkValue;
    }

    public void setPkValue(byte[] pkValue) {
        this.pkValue = pkValue;
    }

    public byte[] getVkValue() {
        return vkValue;
    }

    public void setVkValue(byte[] vkValue) {
        this.vkValue = vkValue;
    }
}
