package net.garbenia.jade;

/**
 * Thrown when an object given to the runtime is not one of the runtime's own implementations.
 */
public class UnexpectedImplException extends RuntimeException {
    public UnexpectedImplException() {
    }

    public UnexpectedImplException(Throwable cause) {
        super(cause);
    }
}
