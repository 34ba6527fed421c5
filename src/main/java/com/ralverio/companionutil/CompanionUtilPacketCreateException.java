/*
 * Raised when a packet buffer fails its size or id check while being built or read.
 */
package com.ralverio.companionutil;

/** @hide */
public class CompanionUtilPacketCreateException extends Exception {
    private static final long serialVersionUID = 1L;

    public CompanionUtilPacketCreateException(String message) {
        super(message);
    }
}
