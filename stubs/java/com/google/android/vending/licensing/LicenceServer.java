package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the licence server that the expansion downloader asks which expansion files the
 * app may fetch. It refuses every request: no key, salt, setting or date changes its answer. The
 * answer comes later on the main thread, as a server's reply would.
 */
public final class LicenceServer {
    public interface Callback {
        /** The files to fetch: their names in the obb folder and where to fetch them from. */
        void allow(String[] fileNames, String[] urls);

        void dontAllow();
    }

    public static void check(Context context, String publicKey, byte[] salt, final Callback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow();
            }
        });
    }
}
