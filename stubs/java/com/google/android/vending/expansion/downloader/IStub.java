package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/**
 * Stand-in for the APK expansion downloader library, which no registry serves: the client's end
 * of the link to the download service (see DownloaderClientMarshaller.CreateStub).
 */
public interface IStub {
    /** Binds to the download service while it runs. */
    void connect(Context c);

    void disconnect(Context c);

    /** The messenger that hands the service's messages to the client. */
    Messenger getMessenger();
}
