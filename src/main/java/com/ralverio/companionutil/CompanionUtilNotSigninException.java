package com.ralverio.companionutil;

/**
 * A web API asked for while no user is signed in.
 */
public class CompanionUtilNotSigninException extends CompanionUtilException {
    private static final long serialVersionUID = 1L;

    public CompanionUtilNotSigninException(String message) {
        super(message);
    }
}
