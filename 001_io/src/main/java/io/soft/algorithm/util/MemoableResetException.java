/*
 * Unchecked exception, a ClassCastException subtype, carrying only a message.
 */
package io.soft.algorithm.util;

@SuppressWarnings("SpellCheckingInspection")
public class MemoableResetException extends ClassCastException {

    public MemoableResetException(String msg) {
        super(msg);
    }

}
