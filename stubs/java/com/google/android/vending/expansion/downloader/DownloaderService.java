/*
 * Unlike the library's service, which asks Google Play's licensing which files to fetch, this one
 * asks LicenceServer, which refuses every request. So each start that runs a check ends in
 * STATE_FAILED_UNLICENSED, and download() is never reached.
 */
package com.google.android.vending.expansion.downloader;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.vending.licensing.LicenceServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import static com.google.android.vending.expansion.downloader.IDownloaderClient.*;

/**
 * Stand-in for the APK expansion downloader library, which no registry serves: the base of the
 * app's download service. Started, it asks the licence server for the expansion files to fetch,
 * fetches them into <shared storage>/Android/obb/<package>/ and reports its states and progress
 * to the client bound to it. An interrupted download is retried through the app's alarm receiver.
 */
public abstract class DownloaderService extends Service {
    private static final String TAG = "DownloaderService";
    private static final int NOTIFICATION_ID = 0x0bb;
    private static final String CHANNEL_ID = "expansion_download";
    private static final long RETRY_DELAY_MS = 60 * 1000;

    private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_CLIENT_UPDATED) {
                mClient = msg.replyTo;
                if (mState != 0)
                    send(Message.obtain(null, DownloaderClientMarshaller.MSG_STATE_CHANGED, mState, 0));
            }
        }
    });
    private volatile Messenger mClient;
    private volatile int mState;
    private PendingIntent mNotifier;

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mNotifier = intent.getParcelableExtra(DownloaderClientMarshaller.EXTRA_NOTIFIER);
        // A check or download under way goes on: a second one would write the same files.
        if (mState < STATE_FETCHING_URL || mState > STATE_DOWNLOADING) {
            setState(STATE_FETCHING_URL);
            LicenceServer.check(this, getPublicKey(), getSALT(), new LicenceServer.Callback() {
                @Override
                public void allow(String[] fileNames, String[] urls) {
                    download(fileNames, urls);
                }

                @Override
                public void dontAllow() {
                    finish(STATE_FAILED_UNLICENSED);
                }
            });
        }
        return START_NOT_STICKY;
    }

    private void download(final String[] fileNames, final String[] urls) {
        setState(STATE_DOWNLOADING);
        new Thread() {
            @Override
            public void run() {
                File dir = DownloaderClientMarshaller.obbDir(getPackageName());
                byte[] buffer = new byte[64 * 1024];
                long written = 0;
                try {
                    dir.mkdirs();
                    for (int i = 0; i < fileNames.length; i++) {
                        File part = new File(dir, fileNames[i] + ".part");
                        // Each file is fetched whole from its first byte, writing over any .part
                        // file a failed try left. The library's service instead resumes a partial
                        // file with a range request.
                        try (InputStream in = new URL(urls[i]).openStream(); OutputStream out = new FileOutputStream(part)) {
                            for (int n; (n = in.read(buffer)) > 0; ) {
                                out.write(buffer, 0, n);
                                written += n;
                                Message msg = Message.obtain(null, DownloaderClientMarshaller.MSG_PROGRESS);
                                msg.getData().putLong(DownloaderClientMarshaller.KEY_PROGRESS, written);
                                send(msg);
                            }
                        }
                        if (!part.renameTo(new File(dir, fileNames[i])))
                            throw new IOException("Cannot rename " + part);
                    }
                    finish(STATE_COMPLETED);
                } catch (IOException e) {
                    Log.w(TAG, "Download interrupted, retrying later", e);
                    Intent alarm = new Intent().setClassName(DownloaderService.this, getAlarmReceiverClassName())
                            .putExtra(DownloaderClientMarshaller.EXTRA_NOTIFIER, mNotifier);
                    ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + RETRY_DELAY_MS, PendingIntent.getBroadcast(DownloaderService.this,
                                    0, alarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                    finish(STATE_PAUSED_NETWORK_UNAVAILABLE);
                }
            }
        }.start();
    }

    private void finish(int state) {
        setState(state);
        stopSelf();
    }

    /** Tells the client and, while a check or download is under way, the notification. */
    private void setState(int state) {
        mState = state;
        send(Message.obtain(null, DownloaderClientMarshaller.MSG_STATE_CHANGED, state, 0));
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (state > STATE_DOWNLOADING) {
            nm.cancel(NOTIFICATION_ID);
            return;
        }
        CharSequence label = getApplicationInfo().loadLabel(getPackageManager());
        if (Build.VERSION.SDK_INT >= 26)
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, label, NotificationManager.IMPORTANCE_LOW));
        // The progress bar here is always indeterminate, where the library's notification shows
        // the bytes done against the total.
        nm.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(label)
                .setContentIntent(mNotifier).setOngoing(true).setProgress(0, 0, true).build());
    }

    private void send(Message msg) {
        Messenger client = mClient;
        if (client == null)
            return;
        try {
            client.send(msg);
        } catch (RemoteException e) {
            mClient = null;
        }
    }
}
