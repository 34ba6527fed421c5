/*
 * Tracks whether the OSK is open on the server side and on the client side. The two flags live in
 * a static OskStatusData created with the singleton on the first getInstance call. Both start
 * false, and clear resets them by replacing the data object.
 */
package com.ralverio.companionutil;

/** @hide */
public class CompanionUtilStoreOskStatus {
    private static CompanionUtilStoreOskStatus instance = null;
    private static OskStatusData data = null;

    /**
     * OSKの状態を保存するためのデータ構造
     */
    static final class OskStatusData {

        public OskStatusData() {
        }

        public boolean serverOpened = false;
        public boolean clientOpened = false;
    }

    private CompanionUtilStoreOskStatus() {}

    private static void resetData(boolean force) {
        if (force || data == null) {
            data = new OskStatusData();
        }
    }

    public static CompanionUtilStoreOskStatus getInstance() {
        if (instance == null) {
            instance = new CompanionUtilStoreOskStatus();
            resetData(false);
        }
        return instance;
    }

    protected void clear() {
        resetData(true);
    }

    public boolean isClientOskOpened() {
        return data.clientOpened;
    }

    public boolean isServerOskOpened() {
        return data.serverOpened;
    }

    /**
     * Despite the different names, each setter just stores the given value in one flag.
     */
    public void setClientStatus(boolean flag) {
        data.clientOpened = flag;
    }

    public void setServerOpened(boolean flag) {
        data.serverOpened = flag;
    }
}
