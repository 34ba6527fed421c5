/*
 * Lazily created singleton that writes each message that passes its level under one fixed Android
 * log tag.
 */
package com.ralverio.companionutil;

import android.util.Log;

/** @hide */
public class CompanionUtilLogger {
    private static final String TAG = "CompanionUtil";
    private static CompanionUtilLogger instance = null;

    /** Messages below this priority are dropped. */
    private final int level = Log.INFO;

    private CompanionUtilLogger() {}

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized CompanionUtilLogger getInstance() {
        if (instance == null) {
            instance = new CompanionUtilLogger();
        }
        return instance;
    }

    public boolean isLoggable(int priority) {
        return priority >= level;
    }

    public void log(int priority, String msg) {
        if (isLoggable(priority)) {
            Log.println(priority, TAG, msg);
        }
    }
}
