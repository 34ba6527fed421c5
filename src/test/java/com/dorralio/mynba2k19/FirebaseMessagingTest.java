/*
 * Tests for the Firebase messaging glue in two parts: the push token reaching the engine, recorded
 * under key 67, and CDFCMService turning data messages into notifications. The token test runs
 * CDFCMInstanceIdService through refreshToken and toggles LifeCycleEvents.mLibrariesLoaded, a
 * static flag that the service reads. This shows that a token is only kept while the engine is not
 * loaded, and is passed on once it is. The glue's onCreate then hands the stored token over again.
 */
package com.dorralio.mynba2k19;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dorralio.mynba2k19.engine.ShadowCDAndroidNativeCalls;
import com.dorralio.mynba2k19.firebase.CDFCMInstanceIdService;
import com.dorralio.mynba2k19.firebase.CDFCMService;
import com.dorralio.mynba2k19.firebase.CDFirebaseCloudMessagingGlue;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingTest
{
	@Before
	public void setUp()
	{
		ShadowCDAndroidNativeCalls.presentArm64Device();
	}

	private static void refreshToken()
	{
		// Builds the service with the refresh intent and runs a single start command (flags 0,
		// start id 1), as the system would on a token refresh.
		Robolectric.buildService(CDFCMInstanceIdService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
	}

	@Test
	public void pushTokenReachesTheEngineOnceItExistsAndTheEngineIsLoaded() throws Exception
	{
		// The provider the manifest declares starts the default FirebaseApp, as on a device.
		Robolectric.setupContentProvider(FirebaseInitProvider.class);
		Activity activity = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
		CDFirebaseCloudMessagingGlue glue = new CDFirebaseCloudMessagingGlue();
		glue.onCreate(activity, null);
		refreshToken();
		// Right after onCreate no token is stored yet, so the refresh delivers nothing to the
		// engine.
		assertTrue(ShadowCDAndroidNativeCalls.delivered(67).isEmpty());

		// The token that registration stores, for the sender of res/values/firebase.xml.
		String entry = "{\"token\":\"tok1\",\"appVersion\":\"" + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode
			+ "\",\"timestamp\":" + System.currentTimeMillis() + "}";
		// The entry goes straight into the library's preferences file, so the next refresh finds a
		// token without any server round trip. The entry holds the app's current versionCode and
		// the current time.
		activity.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit().putString("|T|100000000000|*", entry).commit();
		// With the flag cleared the service still records the token in the static pushID but does
		// not deliver it.
		LifeCycleEvents.mLibrariesLoaded = false;
		refreshToken();
		assertEquals("tok1", CDFCMInstanceIdService.pushID);
		assertTrue(ShadowCDAndroidNativeCalls.delivered(67).isEmpty());

		// Once the flag is set, the refresh delivers tok1 and the glue's onCreate passes the
		// stored pushID again, which gives the two entries checked next.
		LifeCycleEvents.mLibrariesLoaded = true;
		refreshToken();
		glue.onCreate(activity, null);
		assertEquals(List.of("tok1", "tok1"), ShadowCDAndroidNativeCalls.delivered(67));
	}

	@Test
	public void onlyMpMessagesBecomeNotifications()
	{
		CDFCMService service = Robolectric.setupService(CDFCMService.class);
		// The first message has mp_message and a channel id, so it is posted.
		service.onMessageReceived(new RemoteMessage.Builder("100000000000@gcm.googleapis.com").setData(Map.of(
			"mp_message", "Game night", "mp_channel_id", "PUSH_CHANNEL_GAMES", "deep_linking", "mynba2k19://play",
			"mp_campaign_id", "c1", "mp_message_id", "m1")).build());
		// This message has no mp_message, so no notification is made for it, even though it
		// carries a deep link.
		service.onMessageReceived(new RemoteMessage.Builder("100000000000@gcm.googleapis.com").setData(Map.of("deep_linking", "mynba2k19://play")).build());
		// This message has mp_message but no channel id, and it is still posted, which makes two
		// notifications out of three messages.
		service.onMessageReceived(new RemoteMessage.Builder("100000000000@gcm.googleapis.com").setData(Map.of(
			"mp_message", "New season", "deep_linking", "mynba2k19://season", "mp_campaign_id", "c2")).build());

		ShadowNotificationManager notifications = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
		assertEquals(2, notifications.size());
		Notification notification = notifications.getNotification(0);
		// The title is not in any message's data, so the service supplies "Basketball" itself.
		assertEquals("Basketball", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Game night", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("PUSH_CHANNEL_GAMES", notification.getChannelId());
		// The tap intent opens StaticLibLoader; deep_linking is passed on as general_deep_linking,
		// and the mp_ keys are copied under their own names.
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(StaticLibLoader.class.getName(), opens.getComponent().getClassName());
		assertEquals("mynba2k19://play", opens.getStringExtra("general_deep_linking"));
		assertEquals("c1", opens.getStringExtra("mp_campaign_id"));
		assertEquals("m1", opens.getStringExtra("mp_message_id"));
		assertEquals("PUSH_CHANNEL_GAMES", opens.getStringExtra("mp_channel_id"));

		// each notification opens the game with its own message's link
		Intent second = shadowOf(notifications.getNotification(1).contentIntent).getSavedIntent();
		assertEquals("New season", notifications.getNotification(1).extras.getString(Notification.EXTRA_TEXT));
		assertEquals("mynba2k19://season", second.getStringExtra("general_deep_linking"));
		assertEquals("c2", second.getStringExtra("mp_campaign_id"));
	}
}
