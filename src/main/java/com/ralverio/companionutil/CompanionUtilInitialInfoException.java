package com.ralverio.companionutil;

/**
 * setInitialInfo() called a second time, or a sign-in asked for before it.
 */
public class CompanionUtilInitialInfoException extends CompanionUtilException {
    private static final long serialVersionUID = 1L;

    public CompanionUtilInitialInfoException(String message) {
        super(message);
    }
}
