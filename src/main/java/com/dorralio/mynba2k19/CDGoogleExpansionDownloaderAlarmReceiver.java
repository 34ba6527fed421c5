/*
 * Receives the expansion downloader's alarm broadcast and hands its intent to the downloader
 * library, naming CDGoogleExpansionDownloaderService as the service to start. A
 * NameNotFoundException is only printed.
 */
package com.dorralio.mynba2k19;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class CDGoogleExpansionDownloaderAlarmReceiver extends BroadcastReceiver {

    // Starts the download service if it isn't already running
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context,
                    intent, CDGoogleExpansionDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

}
