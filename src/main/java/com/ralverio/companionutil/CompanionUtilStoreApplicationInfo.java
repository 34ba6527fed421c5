/*
 * Keeps application details for the process: a numeric info value, a name, OS version, model,
 * package and app version. The values live in a static AppInfoData that getInstance creates with
 * the singleton on its first call, and every getter and setter acts on that shared object. clear
 * swaps in a fresh AppInfoData, resetting info to 0 and the strings to empty.
 */
package com.ralverio.companionutil;

/** @hide */
public class CompanionUtilStoreApplicationInfo {
    private static CompanionUtilStoreApplicationInfo instance = null;
    private static AppInfoData data = null;

    /**
     * アプリケーション情報保存用データクラス
     */
    static final class AppInfoData {

        public AppInfoData () {
        }

        public int info = 0;
        public String name = "";
        public String osVersion = "";
        public String modelName = "";
        public String packageName = "";
        public String appVersion = "";
    }

    private CompanionUtilStoreApplicationInfo() {}

    /**
     * With force false a new data object is made only when none exists; clear passes true to
     * discard the current values.
     */
    private static void resetData(boolean force) {
        if (force || data == null) {
            data = new AppInfoData();
        }
    }

    public static CompanionUtilStoreApplicationInfo getInstance() {
        if (instance == null) {
            instance = new CompanionUtilStoreApplicationInfo();
            resetData(false);
        }
        return instance;
    }

    protected void clear() {
        resetData(true);
    }

    protected String getAppVersion() {
        return data.appVersion;
    }

    protected int getInfo() {
        return data.info;
    }

    protected String getModelName() {
        return data.modelName;
    }

    protected String getName() {
        return data.name;
    }

    protected String getOsVersion() {
        return data.osVersion;
    }

    protected String getPackageName() {
        return data.packageName;
    }

    protected void setAppVersion(String appVersion) {
        data.appVersion = appVersion;
    }

    /**
     * CompanionUtilWakeup reads the low 4 bits of this value to choose its request text.
     */
    protected void setInfo(int info) {
        data.info = info;
    }

    protected void setModelName(String modelName) {
        data.modelName = modelName;
    }

    protected void setName(String name) {
        data.name = name;
    }

    protected void setOsVersion(String osVersion) {
        data.osVersion = osVersion;
    }

    protected void setPackageName(String packageName) {
        data.packageName = packageName;
    }
}
