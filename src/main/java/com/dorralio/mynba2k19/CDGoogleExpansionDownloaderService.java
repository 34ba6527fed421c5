package com.dorralio.mynba2k19;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * Downloads the game's expansion files. The licence check uses the public key the engine gave
 * CDGoogleExpansionGlue; CDGoogleExpansionDownloaderAlarmReceiver restarts an interrupted download.
 */
public class CDGoogleExpansionDownloaderService extends DownloaderService {
    private static final byte[] SALT = new byte[] { 7, -42, 19, 88, -3, 61, -120, 14, 33, -77,
            102, -9, 55, -28, 4, 91, -64, 23, 118, -51 };

    @Override
    public String getPublicKey() {
        return CDGoogleExpansionGlue.mGooglePlayPublicKey;
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        return CDGoogleExpansionDownloaderAlarmReceiver.class.getName();
    }
}
