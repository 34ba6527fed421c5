/*
 * Keeps one connected-device string in a private preferences file: get returns it, or an empty
 * string when unset, set overwrites it, and clear wipes the file, each write done synchronously
 * with commit.
 */
package com.ralverio.companionutil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class CompanionUtilConnectedDevice {
    static String get(Activity context) {
        SharedPreferences settings = context
                .getSharedPreferences("com.ralverio.companionutil.connected_device", Context.MODE_PRIVATE);
        return settings.getString("key_connected_device", "");
    }

    @SuppressLint("CommitPrefEdits")
    static void set(Activity context, String connected_device) {
        SharedPreferences settings = context
                .getSharedPreferences("com.ralverio.companionutil.connected_device", Context.MODE_PRIVATE);
        settings.edit().putString("key_connected_device", connected_device).commit();
    }

    @SuppressLint("CommitPrefEdits")
    static void clear(Activity context) {
        SharedPreferences settings = context
                .getSharedPreferences("com.ralverio.companionutil.connected_device", Context.MODE_PRIVATE);
        // Removes every key in this preferences file, not only the device entry.
        settings.edit().clear(). commit();
    }
}
