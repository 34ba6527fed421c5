/*
 * Holds two private String fields that start as null; the class declares no constructor or
 * methods.
 */
package com.ralverio.companionutil;

/** @hide */
public class StringPair {
    private String first = null;
    private String second = null;
}
