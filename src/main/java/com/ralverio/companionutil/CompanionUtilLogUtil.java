/*
 * Puts the tag in front of the message and hands it to the shared logger at info or error
 * priority; that logger drops messages below its level.
 */
package com.ralverio.companionutil;

import android.util.Log;

/** @hide */
public class CompanionUtilLogUtil {
    private CompanionUtilLogUtil() {}

    public static void i(String tag, String msg) {
        CompanionUtilLogger.getInstance().log(Log.INFO, tag + ": " + msg);
    }

    public static void e(String tag, String msg) {
        CompanionUtilLogger.getInstance().log(Log.ERROR, tag + ": " + msg);
    }
}
