package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Stand-in for the APK expansion downloader library, which no registry serves: what the app's
 * client of the download service is told. The states are the numbers the client switches on:
 * 1 idle, 2 to 4 under way, 5 completed, 6 to 14 paused, 15 to 19 failed.
 */
public interface IDownloaderClient {
    int STATE_FETCHING_URL = 2;
    int STATE_DOWNLOADING = 4;
    int STATE_COMPLETED = 5;
    int STATE_PAUSED_NETWORK_UNAVAILABLE = 6;
    int STATE_FAILED_UNLICENSED = 15;

    /** The service is bound; m reaches it (see DownloaderServiceMarshaller.CreateProxy). */
    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
