package com.ralverio.companionutil.web;

/** @hide
 * The token that the sign-in server's token endpoint gives for an authorization code.
 */
public class CompanionUtilOAuthToken implements Cloneable {
    public String accessToken = null;

    @Override
    public CompanionUtilOAuthToken clone() {
        try {
            return (CompanionUtilOAuthToken) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
