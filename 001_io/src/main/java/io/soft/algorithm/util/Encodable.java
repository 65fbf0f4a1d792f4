/*
 * Declares one method returning an object's bytes, allowed to throw IOException.
 */
package io.soft.algorithm.util;

import java.io.IOException;

public interface Encodable {
    byte[] getEncoded() throws IOException;
}
