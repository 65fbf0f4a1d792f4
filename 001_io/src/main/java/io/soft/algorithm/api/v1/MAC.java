/*
 * Picks a MAC implementation from the algorithm: SM4, AES and DESede map to Cmac, and every other
 * value maps to Hmac. The base mac overloads for byte arrays, streams and files return null.
 */
package io.soft.algorithm.api.v1;

import org.bouncycastle.crypto.Digest;

import java.io.File;
import java.io.InputStream;

public class MAC {

    public Digest digest = null;

    public static MAC getInstance(Algorithm alg) {
        switch (alg) {
            case SM4:
            case AES:
            case DESede:{
                return new Cmac (alg);
            }

            default: {
                return new Hmac(alg);
            }
        }
    }


    public byte[] mac(byte[] key, byte[] data){
        return null;
    }

    public byte[] mac(byte[] key, InputStream stream){
        return null;
    }

    public byte[] mac(byte[] key, File file){
        return null;
    }

}
