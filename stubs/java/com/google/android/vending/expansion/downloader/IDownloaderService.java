package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Stand-in for the APK expansion downloader library, which no registry serves: the download
 * service as its client reaches it.
 */
public interface IDownloaderService {
    /** Tells the service where to send states and progress from now on. */
    void onClientUpdated(Messenger clientMessenger);
}
