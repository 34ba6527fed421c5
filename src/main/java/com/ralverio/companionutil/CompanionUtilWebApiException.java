/*
 * An IOException carrying the outcome of a web API call: HTTP status, server code, detail and
 * option text, plus an error number derived through CompanionUtilSceServerError. The two
 * constructors without a server code set it to -1 and derive the error from the HTTP status alone.
 * The five-argument constructor derives it from the server code and HTTP status together.
 */
package com.ralverio.companionutil;

import java.io.IOException;

/** @hide */
public class CompanionUtilWebApiException extends IOException {
    private static final long serialVersionUID = 6467702714038797399L;

    private String detail;
    private int error = 0;
    private int serverCode = 0;
    private int statusCode = 0;
    private String option;

    public CompanionUtilWebApiException(String message, int httpStatusCode) {
        super(message);
        statusCode = httpStatusCode;
        serverCode = -1;
        detail = null;
        option = null;
        setError(httpStatusCode);
    }

    public CompanionUtilWebApiException(String message, int httpStatusCode, int serverCode, String detail, String option) {
        super(message);
        statusCode = httpStatusCode;
        this.serverCode = serverCode;
        this.detail = detail;
        this.option = option;
        error = CompanionUtilSceServerError.SCE_SERVER_ERROR_SERVER_JSON_CODE(serverCode, httpStatusCode);
    }

    public CompanionUtilWebApiException(String message, int statusCode, String option) {
        super(message);
        this.statusCode = statusCode;
        serverCode = -1;
        detail = null;
        this.option = option;
        setError(statusCode);
    }

    private void setError(int statusCode) {
        error = CompanionUtilSceServerError.SCE_SERVER_ERROR_HTTP_STATUS_CODE(statusCode);
    }

    public int getError() {
        return error;
    }

    /**
     * Null unless the object was built with a constructor that takes an option.
     */
    public String getOption() {
        return option;
    }

}
