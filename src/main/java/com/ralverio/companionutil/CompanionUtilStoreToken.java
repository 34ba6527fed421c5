/*
 * Holds the current OAuth token for the process in a lazily created singleton; the token starts
 * as, and clear resets it to, an empty CompanionUtilOAuthToken.
 */
package com.ralverio.companionutil;

import com.ralverio.companionutil.web.CompanionUtilOAuthToken;

/** @hide */
public class CompanionUtilStoreToken {
    private static CompanionUtilStoreToken instance = null;

    private CompanionUtilOAuthToken token = new CompanionUtilOAuthToken();

    private CompanionUtilStoreToken() {}

    public static CompanionUtilStoreToken getInstance() {
        if (instance == null) {
            instance = new CompanionUtilStoreToken();
        }
        return instance;
    }

    protected void clear() {
        token = new CompanionUtilOAuthToken();
    }

    protected String getAccessToken() {
        return token.accessToken;
    }

    /**
     * Hands out the result of clone() rather than the held field.
     */
    public CompanionUtilOAuthToken getToken() {
        return token.clone();
    }

    /**
     * True for any non-null access token, including an empty string.
     */
    public boolean hasAccessToken() {
        return (token.accessToken != null);
    }

    /**
     * Null is replaced by an empty token, so getAccessToken never dereferences null.
     */
    protected void setToken(CompanionUtilOAuthToken token) {
        if (token == null) {
            this.token = new CompanionUtilOAuthToken();
        } else {
            this.token = token.clone();
        }
    }
}
