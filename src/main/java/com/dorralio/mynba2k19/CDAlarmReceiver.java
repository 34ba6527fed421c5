/*
 * Turns a scheduled broadcast into a status-bar notification. onReceive holds a partial wake lock
 * while it reads the message, priority, channel ID and notification ID from the intent extras. It
 * then builds a notification that reopens StaticLibLoader when tapped and posts it under that ID.
 * Priority names are looked up in a static table built once per class load, and the
 * NotificationManager is fetched on first use and kept on the receiver instance.
 */
package com.dorralio.mynba2k19;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CDAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "CDAlarmReceiver";
    private static final boolean DEBUG = BuildConfig.DEBUG;
    /**
     * Maps lower-case priority names to NotificationCompat levels; it is filled once when the
     * class loads and only read afterwards.
     */
    private static final Map<String, Integer> mPriority = createPriorityMap();
    private NotificationManager mNotificationManager;

    private static Map<String, Integer> createPriorityMap() {
        Map<String, Integer> priorities = new HashMap<>();

        priorities.put("max", NotificationCompat.PRIORITY_MAX);
        priorities.put("high", NotificationCompat.PRIORITY_HIGH);
        priorities.put("default", NotificationCompat.PRIORITY_DEFAULT);
        priorities.put("low", NotificationCompat.PRIORITY_LOW);
        priorities.put("min", NotificationCompat.PRIORITY_MIN);

        return priorities;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running until the notification is posted, even when
        // the broadcast arrives while the device is asleep.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"");
        wl.acquire();
        try {
            Bundle bundle = intent.getExtras();
            String message = bundle.getString("message");
            String priority = bundle.getString("priority");
            String channelID = bundle.getString("channelID");
            // A missing "id" extra reads as 0, so all such alarms share one notification slot and
            // replace each other.
            int notificationId = bundle.getInt("id");
            if (message != null) {
                Intent resultIntent = new Intent(context, StaticLibLoader.class);
                // CLEAR_TOP together with SINGLE_TOP makes a tap bring an existing StaticLibLoader
                // to the front rather than start a second copy on top of it.
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                        .setContentTitle(context.getString(context.getResources().getIdentifier("app_name", "string", context.getPackageName())))
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setLights(0xFF0000, 300, 2000)
                        .setContentIntent(resultPendingIntent)
                        .setPriority(mPriority.containsKey(priority.toLowerCase(Locale.ROOT))
                                ? mPriority.get(priority.toLowerCase(Locale.ROOT))
                                : NotificationCompat.PRIORITY_HIGH )
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setChannelId(channelID);
                // On Lollipop and later the silhouette icon and the app's notification colour are
                // used, and older releases get the launcher icon. Every resource is looked up by
                // name at run time, so renaming one of them breaks this lookup without any compile
                // error.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    notificationBuilder.setSmallIcon(context.getResources().getIdentifier("ic_silhouette", "mipmap", context.getPackageName()));
                    notificationBuilder.setColor(context.getResources().getColor(context.getResources().getIdentifier("cd_notification_color", "color", context.getPackageName())));
                } else {
                    notificationBuilder.setSmallIcon(context.getResources().getIdentifier("ic_launcher", "mipmap", context.getPackageName()));
                }
                if (mNotificationManager == null) {
                    mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                }

                // Posting with an ID that is already shown replaces that notification instead of
                // adding a second one.
                mNotificationManager.notify(notificationId, notificationBuilder.build());
            } else {
                Log.e(TAG, TAG + ".onReceive() message is null!");
            }
        } catch (Exception e) {
            Log.e(TAG, TAG + ".onReceive Exception: " + e.getMessage());
            e.printStackTrace();
        }
          // The release comes after the try/catch, so the lock is let go whether the notification
          // was posted or an Exception was caught and logged.
          wl.release();
    }
}
