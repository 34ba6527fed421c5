/*
 * Turns incoming Firebase messages into system notifications. Only data messages carrying an
 * mp_message body are shown; their optional deep link, campaign id, message id and channel id
 * travel as extras on the tap intent. Priority strings map to notification priorities, with high
 * as the default. Each posted notification and its pending intent share one value from a static
 * counter, and that counter is advanced after each post.
 */
package com.dorralio.mynba2k19.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.dorralio.mynba2k19.CDAndroidJavaUtils;
import com.dorralio.mynba2k19.StaticLibLoader;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CDFCMService extends FirebaseMessagingService
{
    private final static String TAG = CDAndroidJavaUtils.class.getSimpleName();
    /**
     * Fetched from the system on first use in createNotification and reused after that.
     */
    private NotificationManager mNotificationManager;
    /**
     * Each notification gets a new id, so none replaces another. The counter is shared by the
     * service instances of one process; a new process starts again from 0.
     */
    private static int notificationIdCounter = 0;
    /**
     * Marks the current message as displayable. It is set only when the data contains mp_message
     * and is reset to false after posting.
     */
    private boolean dataMessage = false;
    /**
     * Keys are lowercase; lookups lowercase the incoming string with Locale.ROOT.
     */
    private final static Map<String, Integer> mPriority = createPriorityMap();

        private static Map<String, Integer> createPriorityMap()
    {
            Map<String, Integer> priorities = new HashMap<String, Integer>();

            priorities.put("max", Notification.PRIORITY_MAX);
            priorities.put("high", Notification.PRIORITY_HIGH);
            priorities.put("default", Notification.PRIORITY_DEFAULT);
            priorities.put("low", Notification.PRIORITY_LOW);
            priorities.put("min", Notification.PRIORITY_MIN);

            return priorities;
        }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        String messageBody = null;
        String messagePriorityString = "high";
        String deepLinkingString = "";
        String mixpanelCampaignID = null;
        String mixpanelMessageID = null;
        String mixpanelChannelID = "PUSH_CHANNEL_MISC";

        // The notification payload is read only when getData() returns null. A message with data
        // but no mp_message body therefore shows nothing.
        if(remoteMessage.getData() != null)
        {
            if(remoteMessage.getData().containsKey("deep_linking"))
                deepLinkingString = remoteMessage.getData().get("deep_linking");

            if(remoteMessage.getData().containsKey("mp_message"))
            {
                messageBody = remoteMessage.getData().get("mp_message");
                // A data message without mp_priority or mp_channel_id falls back to high priority
                // and PUSH_CHANNEL_MISC.
                if(remoteMessage.getData().containsKey("mp_priority"))
                    messagePriorityString = remoteMessage.getData().get("mp_priority");
                else
                    messagePriorityString = "high";

                if(remoteMessage.getData().containsKey("mp_channel_id"))
                    mixpanelChannelID = remoteMessage.getData().get("mp_channel_id");
                else
                    mixpanelChannelID =  "PUSH_CHANNEL_MISC";

                dataMessage = true;
            }

            // Campaign and message ids are copied whether or not a body is present.
            if(remoteMessage.getData().containsKey("mp_campaign_id"))
                mixpanelCampaignID = remoteMessage.getData().get("mp_campaign_id");

            if(remoteMessage.getData().containsKey("mp_message_id"))
                mixpanelMessageID = remoteMessage.getData().get("mp_message_id");
        }
        else if(remoteMessage.getNotification() != null)
        {
            messageBody = remoteMessage.getNotification().getBody();
            dataMessage = false;
            messagePriorityString = "high";
        }

        // Posts only non-empty bodies from data messages, so a body from the notification payload
        // is never posted here.
        if(messageBody != null && !messageBody.isEmpty() && dataMessage)
        {
            createNotification(messageBody, messagePriorityString, deepLinkingString, mixpanelCampaignID, mixpanelMessageID, mixpanelChannelID);

            dataMessage = false;
        }
    }

    private void createNotification(String messageBody, String messagePriorityString, String deepLinkingString, String mixpanelCampaignID, String mixpanelMessageID, String mixpanelChannelID)
    {
        // A tap opens StaticLibLoader with CLEAR_TOP. Each extra is added only when it is
        // non-empty, so the receiver finds the key absent rather than set to an empty string.
        Intent intent = new Intent(this, StaticLibLoader.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if(deepLinkingString != null && !deepLinkingString.isEmpty())
            intent.putExtra("general_deep_linking", deepLinkingString);
        if(mixpanelCampaignID != null && !mixpanelCampaignID.isEmpty())
            intent.putExtra("mp_campaign_id", mixpanelCampaignID);
        if(mixpanelMessageID != null && !mixpanelMessageID.isEmpty())
            intent.putExtra("mp_message_id", mixpanelMessageID);
        if(mixpanelChannelID != null && !mixpanelChannelID.isEmpty())
            intent.putExtra("mp_channel_id", mixpanelChannelID);
        // The request code is the id the notification is posted under, so each gets its own pending
        // intent and extras. FLAG_ONE_SHOT lets the pending intent fire once.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, notificationIdCounter, intent, PendingIntent.FLAG_ONE_SHOT);

        // The default notification sound is set explicitly as well as through DEFAULT_ALL.
        Uri notificationSoundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The title comes from the app_name string resource, looked up by name at runtime. An
        // unknown priority falls back to PRIORITY_HIGH: "Low" maps to PRIORITY_LOW, while "urgent"
        // maps to PRIORITY_HIGH.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplication())
                .setContentTitle(getApplication().getString(getApplication().getResources().getIdentifier("app_name", "string", getApplicationContext().getPackageName())))
                .setContentText(messageBody)
                .setDefaults(Notification.DEFAULT_ALL)
                .setLights(0xFF0000, 300, 2000)
                .setAutoCancel(true)
                .setSound(notificationSoundURI)
                .setContentIntent(resultPendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                .setPriority(mPriority.containsKey(messagePriorityString.toLowerCase(Locale.ROOT)) ? mPriority.get(messagePriorityString.toLowerCase(Locale.ROOT)) :  Notification.PRIORITY_HIGH)
                .setChannelId(mixpanelChannelID);
        // Lollipop and later get the silhouette icon tinted with cd_notification_color; older
        // versions use the launcher icon.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            notificationBuilder.setSmallIcon(getApplication().getResources().getIdentifier("ic_silhouette", "mipmap", getApplicationContext().getPackageName()));
            notificationBuilder.setColor(getApplication().getResources().getColor(getApplication().getResources().getIdentifier("cd_notification_color", "color", getApplicationContext().getPackageName())));
        }
        else
            notificationBuilder.setSmallIcon(getApplication().getResources().getIdentifier("ic_launcher", "mipmap", getApplicationContext().getPackageName()));

        if(mNotificationManager == null)
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // build() is used from Jelly Bean on and getNotification() before it. Both paths post
        // under the current counter value and then increment it: with a counter of 3, the request
        // code and the id are both 3, and the counter becomes 4.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
            mNotificationManager.notify(notificationIdCounter++, notificationBuilder.build());
        else
            mNotificationManager.notify(notificationIdCounter++, notificationBuilder.getNotification());
    }
}
