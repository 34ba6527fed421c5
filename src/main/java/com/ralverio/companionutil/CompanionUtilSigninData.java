package com.ralverio.companionutil;

/**
 * The result of signin and signinAsAnotherUser. An error of -1 is success; detailError holds the
 * server's error (CompanionUtilSceServerError) when it refused.
 */
public class CompanionUtilSigninData {
    private final int error;
    private final int detailError;

    CompanionUtilSigninData(int error, int detailError) {
        this.error = error;
        this.detailError = detailError;
    }

    public int getError() {
        return error;
    }

    public int getDetailError() {
        return detailError;
    }
}
