package com.google.android.vending.expansion.downloader;

/**
 * Stand-in for the APK expansion downloader library, which no registry serves: the progress the
 * download service reports.
 */
public class DownloadProgressInfo {
    /** Bytes of the expansion files written so far. */
    public long mOverallProgress;

    public DownloadProgressInfo(long overallProgress) {
        mOverallProgress = overallProgress;
    }
}
