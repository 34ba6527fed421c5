package com.ralverio.companionutil;

/**
 * Error codes of the console network's servers: 0x82F00000 with the HTTP status, or 0x82000000 with
 * the code the server put in its JSON answer.
 */
public class CompanionUtilSceServerError {
    private static final int HTTP_STATUS_CODE_BASE = 0x82F00000;
    private static final int SERVER_JSON_CODE_BASE = 0x82000000;
    private static final int INVALID_HTTP_STATUS_CODE = 0x82FFFFFF;

    private CompanionUtilSceServerError() {}

    public static int SCE_SERVER_ERROR_HTTP_STATUS_CODE(int httpStatusCode) {
        if (httpStatusCode < 100 || httpStatusCode > 0xFFFFF) {
            return INVALID_HTTP_STATUS_CODE;
        }
        return HTTP_STATUS_CODE_BASE | httpStatusCode;
    }

    /**
     * Without a server code (negative) the HTTP status gives the error.
     */
    public static int SCE_SERVER_ERROR_SERVER_JSON_CODE(int serverCode, int httpStatusCode) {
        if (serverCode < 0) {
            return SCE_SERVER_ERROR_HTTP_STATUS_CODE(httpStatusCode);
        }
        return SERVER_JSON_CODE_BASE | (serverCode & 0xFFFFFF);
    }
}
