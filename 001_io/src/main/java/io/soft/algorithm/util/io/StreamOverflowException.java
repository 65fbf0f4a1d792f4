/*
 * Checked exception, an IOException subtype, carrying only the given message.
 */
package io.soft.algorithm.util.io;

import java.io.IOException;

@SuppressWarnings("SpellCheckingInspection")
public class StreamOverflowException extends IOException {

    public StreamOverflowException(String msg) {
        super(msg);
    }

}
