package com.ralverio.companionutil;

/**
 * The result of connectAndStartGame: the console connected to and the title started on it.
 * An error of -1 is success.
 */
public class CompanionUtilServerData {
    private final String ipAddress;
    private final String name;
    private final String runningAppName;
    private final int error;
    private final int detailError;
    private String connectableGameNpTitleId = "";

    CompanionUtilServerData(String ipAddress, String name, String runningAppName, int error, int detailError) {
        this.ipAddress = ipAddress;
        this.name = name;
        this.runningAppName = runningAppName;
        this.error = error;
        this.detailError = detailError;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getName() {
        return name;
    }

    public String getRunningAppName() {
        return runningAppName;
    }

    public int getError() {
        return error;
    }

    public int getDetailError() {
        return detailError;
    }

    public String getConnectableGameNpTitleId() {
        return connectableGameNpTitleId;
    }

    void setConnectableGameNpTitleId(String titleId) {
        connectableGameNpTitleId = (titleId == null) ? "" : titleId;
    }

    /** True when a title of the caller's list was started on the console. */
    public boolean isConnectableGame() {
        return !connectableGameNpTitleId.isEmpty();
    }
}
