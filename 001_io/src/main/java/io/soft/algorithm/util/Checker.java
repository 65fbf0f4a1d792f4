/*
 * Static guard that throws AlgorithmCallingException with a String.format message when the
 * condition is false; the constructor blocks instances.
 */
package io.soft.algorithm.util;

import io.soft.algorithm.exception.AlgorithmCallingException;

public final class Checker  {

    private Checker() {
        throw new AssertionError("static class.");
    }

    public static void check(boolean b, String format, Object... args) throws AlgorithmCallingException {
        if (!b) {
            throw new AlgorithmCallingException(String.format(format, args));
        }
    }
}
