package com.ralverio.companionutil;

/**
 * Thrown by CompanionUtilManager when a request cannot be made.
 */
public class CompanionUtilException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CompanionUtilException(String message) {
        super(message);
    }
}
