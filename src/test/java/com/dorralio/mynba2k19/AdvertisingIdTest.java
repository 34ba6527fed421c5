/*
 * Tests the two advertising-ID fetches of StaticLibLoader under Robolectric, reading each answer
 * as a Bundle that a background task delivers on 66. Each test first presents an arm64 device and
 * then builds the activity. Without Play Services, the Google fetch answers with an error and no
 * id. The Amazon fetch reads the limit_ad_tracking and advertising_id secure settings.
 */
package com.dorralio.mynba2k19;

import static com.dorralio.mynba2k19.engine.ShadowCDAndroidNativeCalls.delivered;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.dorralio.mynba2k19.engine.ShadowCDAndroidNativeCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdTest
{
	private StaticLibLoader activity;

	@Before
	public void launch()
	{
		// This must be set before the activity is built, so that its setup sees the arm64 device.
		ShadowCDAndroidNativeCalls.presentArm64Device();
		activity = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
	}

	@Test
	public void withoutPlayServicesTheGoogleIdIsAnError() throws Exception
	{
		activity.googleAdvertisingIDFetch();
		Bundle answer = delivery(1);
		assertTrue(answer.getBoolean("error"));
		assertFalse(answer.containsKey("id"));
	}

	@Test
	public void theAmazonIdComesFromTheTwoSettings() throws Exception
	{
		activity.amazonAdvertisingIDFetch();
		// Neither setting exists yet, so the first fetch reports an error, and the second fetch's
		// answer is the second delivery.
		assertTrue(delivery(1).getBoolean("error"));

		Settings.Secure.putInt(activity.getContentResolver(), "limit_ad_tracking", 1);
		Settings.Secure.putString(activity.getContentResolver(), "advertising_id", "ad-id-1");
		activity.amazonAdvertisingIDFetch();
		Bundle answer = delivery(2);
		assertEquals("ad-id-1", answer.getString("id"));
		assertTrue(answer.getBoolean("limit"));
		assertFalse(answer.getBoolean("error"));
	}

	/** The count-th bundle on 66, once the background task has delivered it. */
	private static Bundle delivery(int count) throws InterruptedException
	{
		List<Object> answers = delivered(66);
		// Polls up to 200 times, 50 ms apart (about ten seconds), and idles the main looper each
		// time so posted deliveries run. If the bundle never arrives, the count check fails the
		// test.
		for (int i = 0; i < 200 && answers.size() < count; i++, answers = delivered(66))
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(count, answers.size());
		return (Bundle) answers.get(count - 1);
	}
}
