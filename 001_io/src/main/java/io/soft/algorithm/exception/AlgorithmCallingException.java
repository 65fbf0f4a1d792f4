package io.soft.algorithm.exception;

/**
 * Unchecked, so callers of the algorithm API handle a failed call only where they choose to.
 */
public class AlgorithmCallingException extends RuntimeException {

    public AlgorithmCallingException(String message) {
        super(message);
    }

    public AlgorithmCallingException(String message, Throwable cause) {
        super(message, cause);
    }

    public AlgorithmCallingException(Throwable cause) {
        super(cause);
    }

    /**
     * The message is built with String.format from format and args.
     */
    public AlgorithmCallingException(String format, Object... args) {
        super(String.format(format, args));
    }
}
