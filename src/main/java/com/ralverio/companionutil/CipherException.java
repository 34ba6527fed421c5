/*
 * Checked exception that carries only a message; connect in CompanionUtilActivity catches it and
 * reports a network error.
 */
package com.ralverio.companionutil;

/** @hide */
public class CipherException extends Exception {
    private static final long serialVersionUID = 1L;

    public CipherException(String message) {
        super(message);
    }
}
