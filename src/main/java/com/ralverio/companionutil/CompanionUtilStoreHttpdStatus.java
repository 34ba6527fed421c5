/*
 * Records status values for an HTTP server component: flags for the active state and for zoom and
 * host-information support, and integers for port, status, language, orientation and the date,
 * time and time-zone settings. All of them sit in a static HttpdStatusData that is created with
 * the singleton on the first getInstance call. Setters write into that object and isActive reads
 * from it. clear replaces it, so every flag returns to false and every integer to 0.
 */
package com.ralverio.companionutil;

/** @hide */
public class CompanionUtilStoreHttpdStatus {
    private static CompanionUtilStoreHttpdStatus instance = null;
    private static HttpdStatusData data = null;

    /**
     * Httpdの状態を保存するためのデータ構造
     */
    static final class HttpdStatusData {

        public HttpdStatusData() {
        }

        /**
         * No field has an initializer, so each new data object starts at the Java defaults of
         * false and 0.
         */
        public boolean active;
        public boolean supportZoom;
        public boolean supportHostInformation;
        public int dateFormat;
        public int language;
        public int orientation;
        public int port;
        public int status;
        public int summertime;
        public int timeFormat;
        public int timeZone;
    }

    private CompanionUtilStoreHttpdStatus() {}

    private static void resetData(boolean force) {
        if (force || data == null) {
            data = new HttpdStatusData();
        }
    }

    public static CompanionUtilStoreHttpdStatus getInstance() {
        if (instance == null) {
            instance = new CompanionUtilStoreHttpdStatus();
            resetData(false);
        }
        return instance;
    }

    protected void clear() {
        resetData(true);
    }

    /**
     * After a reset this reads false.
     */
    protected boolean isActive() {
        return data.active;
    }

    protected void setDateFormat(int dateFormat) {
        data.dateFormat = dateFormat;
    }

    protected void setLanguage(int language) {
        data.language = language;
    }

    protected void setOrientation(int orientation) {
        data.orientation = orientation;
    }

    protected void setPort(int port) {
        data.port = port;
    }

    protected void setStatus(int status) {
        data.status = status;
    }

    protected void setSummertime(int summertime) {
        data.summertime = summertime;
    }

    protected void setSupportHostInformation(boolean supportHostInformation) {
        data.supportHostInformation = supportHostInformation;
    }

    protected void setSupportZoom(boolean supportZoom) {
        data.supportZoom = supportZoom;
    }

    protected void setTimeFormat(int timeFormat) {
        data.timeFormat = timeFormat;
    }

    protected void setTimeZone(int timeZone) {
        data.timeZone = timeZone;
    }
}
