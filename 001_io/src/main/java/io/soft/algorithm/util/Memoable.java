/*
 * Declares copy, returning a Memoable, and reset, taking another Memoable.
 */
package io.soft.algorithm.util;

public interface Memoable {
    Memoable copy();
    void reset(Memoable other);
}
