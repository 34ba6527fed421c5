package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;

/**
 * Stand-in for the APK expansion downloader library, which no registry serves: starts the app's
 * download service when its expansion files are missing, and gives the client its end of the link
 * to that service.
 */
public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    static final int MSG_STATE_CHANGED = 10;
    static final int MSG_PROGRESS = 11;
    static final String EXTRA_NOTIFIER = "notifier";
    static final String KEY_PROGRESS = "progress";

    /**
     * No download is needed when the main expansion file of the app's version code stands in
     * <shared storage>/Android/obb/<package>/; otherwise serviceClass is started with the intent
     * that its notification opens.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        String packageName = context.getPackageName();
        int versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        if (new File(obbDir(packageName), "main." + versionCode + "." + packageName + ".obb").isFile())
            return NO_DOWNLOAD_REQUIRED;
        context.startService(new Intent(context, serviceClass).putExtra(EXTRA_NOTIFIER, notificationClient));
        return DOWNLOAD_REQUIRED;
    }

    /** The form for an alarm's intent, which carries the notification's intent on. */
    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        PendingIntent notifier = notificationClient.getParcelableExtra(EXTRA_NOTIFIER);
        return startDownloadServiceIfRequired(context, notifier, serviceClass);
    }

    static File obbDir(String packageName) {
        return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
    }

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
        return new IStub() {
            private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == MSG_STATE_CHANGED)
                        client.onDownloadStateChanged(msg.arg1);
                    else if (msg.what == MSG_PROGRESS)
                        client.onDownloadProgress(new DownloadProgressInfo(msg.getData().getLong(KEY_PROGRESS)));
                }
            });
            private final ServiceConnection mConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    client.onServiceConnected(new Messenger(service));
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };
            private boolean mBound;

            @Override
            public void connect(Context c) {
                // Flags 0: the link stands while the service runs and does not create it.
                mBound = c.bindService(new Intent(c, serviceClass), mConnection, 0);
            }

            @Override
            public void disconnect(Context c) {
                if (mBound)
                    c.unbindService(mConnection);
                mBound = false;
            }

            @Override
            public Messenger getMessenger() {
                return mMessenger;
            }
        };
    }
}
