/*
 * Creates IronSourceGlue on a launched StaticLibLoader and configures it with an app key and the
 * placements Home and Store. The test idles the main looper so the work posted by configuration
 * runs, then reads the bundles delivered under 68. One availability change with available false
 * comes first, then one available bundle per placement, in order. Showing an ad afterwards returns
 * 1 and adds a fourth bundle, ACTION_FAILED.
 */
package com.dorralio.mynba2k19.ironsource;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.dorralio.mynba2k19.StaticLibLoader;
import com.dorralio.mynba2k19.engine.ShadowCDAndroidNativeCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IronSourceGlueTest
{
	@Test
	public void noRewardedVideoToShow()
	{
		ShadowCDAndroidNativeCalls.presentArm64Device();
		Activity activity = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
		IronSourceGlue glue = new IronSourceGlue();
		glue.onCreate(activity, null);
		glue.setCustomID("player-1");
		// Before configuration, every placement reports "unknown".
		assertEquals("unknown", glue.getAdStatus("Home"));

		glue.callConfigure("app-key", new String[] { "Home", "Store" });
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(glue.isConfigured());
		assertEquals("loading", glue.getAdStatus("Home"));
		List<Object> delivered = ShadowCDAndroidNativeCalls.delivered(68);
		// One availability bundle plus one bundle for each of the two placements makes three.
		assertEquals(3, delivered.size());
		Bundle availability = (Bundle) delivered.get(0), home = (Bundle) delivered.get(1), store = (Bundle) delivered.get(2);
		assertEquals(IronSourceGlue.ANDROID_IRONSOURCE_REWARDED_AD_AVAILABILITY_CHANGE, availability.getInt("action"));
		assertFalse(availability.getBoolean("available"));
		assertEquals(IronSourceGlue.ANDROID_IRONSOURCE_PLACEMENT_AVAILABLE, home.getInt("action"));
		assertEquals("Home", home.getString("placement"));
		assertTrue(home.getBoolean("available"));
		assertEquals("Store", store.getString("placement"));

		assertEquals(1, glue.showAd("Home"));
		shadowOf(Looper.getMainLooper()).idle();
		delivered = ShadowCDAndroidNativeCalls.delivered(68);
		assertEquals(IronSourceGlue.ANDROID_IRONSOURCE_ACTION_FAILED, ((Bundle) delivered.get(3)).getInt("action"));
	}
}
