/*
 * Tests StaticLibLoader's local notifications. localNotificationRegister schedules an alarm whose
 * PendingIntent carries a numeric id, and firing that alarm makes the receiver post a notification
 * under that id. localNotificationRemoveAll cancels the alarms and the notifications and starts
 * the ids over. initChannels creates channels from Bundle keys numbered from 0.
 */
package com.dorralio.mynba2k19;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.dorralio.mynba2k19.engine.ShadowCDAndroidNativeCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

/** The engine's local notifications: channels, alarms, and the receiver that posts them. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest
{
	private StaticLibLoader a;
	private ShadowAlarmManager alarms;
	private NotificationManager notifications;

	@Before
	public void setUp()
	{
		ShadowCDAndroidNativeCalls.presentArm64Device();
		a = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
		alarms = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
		notifications = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void registeredAlarmsPostTheNotificationAndRemoveAllCancelsThem()
	{
		long now = System.currentTimeMillis();
		// With 0, 0, 1, 30 the alarm fires about 90 000 ms later, which is one minute thirty
		// seconds; the second alarm, with a leading 1 and the flag true, repeats every 86 400 000
		// ms, which is one day.
		assertTrue(a.localNotificationRegister("Game day!", "", "ID_GAMES", "low", 0, 0, 1, 30, false));
		assertTrue(a.localNotificationRegister("Come back", "", "ID_NEWS", "max", 1, 0, 0, 0, true));
		List<ScheduledAlarm> set = alarms.getScheduledAlarms();
		assertEquals(2, set.size());
		// The 5 s tolerance covers the time between taking now and registering.
		assertEquals(now + 90_000, set.get(0).getTriggerAtMs(), 5_000);
		assertEquals(86_400_000L, set.get(1).getIntervalMs());
		// Ids are handed out as 1 and then 2, in registration order.
		assertEquals(1, shadowOf(set.get(0).operation).getSavedIntent().getIntExtra("id", 0));
		assertEquals(2, shadowOf(set.get(1).operation).getSavedIntent().getIntExtra("id", 0));

		alarms.fireAlarm(set.get(0));
		// Idling lets the receiver run and post the notification.
		shadowOf(Looper.getMainLooper()).idle();
		// The notification is posted under the id its alarm intent carried.
		Notification n = shadowOf(notifications).getNotification(1);
		assertEquals("Game day!", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Basketball", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("ID_GAMES", n.getChannelId());
		// The "low" priority string maps to PRIORITY_LOW.
		assertEquals(Notification.PRIORITY_LOW, n.priority);

		assertTrue(a.localNotificationRemoveAll());
		assertEquals(0, alarms.getScheduledAlarms().size());
		assertEquals(0, shadowOf(notifications).size());
		a.localNotificationRegister("Again", "", "ID_GAMES", "high", 0, 1, 0, 0, false);
		// After remove-all the next registration gets id 1 again, so the counter was reset.
		assertEquals(1, shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent().getIntExtra("id", 0));
	}

	@Test
	public void channelsAreCreatedFromTheBundle()
	{
		Bundle b = new Bundle();
		// Channels are described by ID<n>, NAME<n> and an optional DESCRIPTION<n>, with n counting
		// up from 0.
		b.putString("ID0", "ID_GAMES");
		b.putString("NAME0", "Games");
		b.putString("DESCRIPTION0", "Game reminders");
		b.putString("ID1", "ID_NEWS");
		b.putString("NAME1", "News");
		a.initChannels(b);
		assertEquals(2, notifications.getNotificationChannels().size());
		assertEquals("Game reminders", notifications.getNotificationChannel("ID_GAMES").getDescription());
		// ID_NEWS was given no importance and got IMPORTANCE_HIGH.
		assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("ID_NEWS").getImportance());
		assertTrue(a.isNotificationChannelEnabled("ID_GAMES"));
		// A channel that was never created counts as disabled.
		assertFalse(a.isNotificationChannelEnabled("ID_UNKNOWN"));
	}
}
