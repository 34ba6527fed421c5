/*
 * Checks StaticLibLoader's typed system queries, its feature-list JSON and its private
 * preferences, on a 400x700 dp xhdpi configuration with an arm64 device. Each typed getter is read
 * through its constant. An unknown key such as 99 answers with a default: -1, an empty string, 0
 * or false.
 */
package com.dorralio.mynba2k19;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.os.Build;

import com.dorralio.mynba2k19.engine.ShadowCDAndroidNativeCalls;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The engine's device and system queries and private preferences on the running activity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h700dp-xhdpi")
public class DeviceQueriesTest
{
	private StaticLibLoader a;

	@Before
	public void setUp()
	{
		ShadowCDAndroidNativeCalls.presentArm64Device();
		a = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
	}

	@Test
	public void queriesAnswerWithTheDevicesValues() throws Exception
	{
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		// 3 GiB available is reported in MiB, hence 3072, while the 4 GiB total comes back
		// unchanged in bytes from getSystemLong.
		mi.availMem = 3L << 30;
		mi.totalMem = 4L << 30;
		shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);

		// 400 dp at xhdpi, two pixels per dp, gives 800 pixels, and xdpi is 320 at that density.
		assertEquals(800, a.getSystemInt(a.ANDROID_INT_DISPLAY_WIDTH));
		assertEquals(35, a.getSystemInt(a.ANDROID_INT_SDK_VERSION));
		// The app version string is 4.4.0 followed by the same version code.
		assertEquals(395833, a.getSystemInt(a.ANDROID_INT_VERSION_CODE));
		assertEquals(3072, a.getSystemInt(a.ANDROID_INT_RAM_AVAILABLE));
		assertEquals(-1, a.getSystemInt(99));
		assertEquals(4L << 30, a.getSystemLong(a.ANDROID_LONG_TOTAL_KERNEL_MEMORY));
		assertEquals(-1, a.getSystemLong(99));
		assertEquals(Build.MODEL, a.getSystemString(a.ANDROID_STR_MODEL));
		assertEquals("4.4.0.395833", a.getSystemString(a.ANDROID_STR_APP_VERSION));
		assertEquals("com.dorralio.mynba2k19", a.getSystemString(a.ANDROID_STR_PACKAGE_NAME));
		assertEquals("arm64-v8a", a.getSystemString(a.ANDROID_STR_CPU_ABI));
		assertEquals("", a.getSystemString(99));
		assertEquals(320f, a.getSystemFloat(a.ANDROID_FLOAT_XDPI), 0.5f);
		assertEquals(0f, a.getSystemFloat(99), 0f);
		assertFalse(a.getSystemBool(99));

		FeatureInfo touch = new FeatureInfo(), gles = new FeatureInfo();
		touch.name = "android.hardware.touchscreen";
		// A feature with no name and only a GL ES version shows up with GLESversion set and an
		// empty name.
		gles.reqGlEsVersion = 0x30002;
		shadowOf(a.getPackageManager()).addSystemAvailableFeature(touch);
		shadowOf(a.getPackageManager()).addSystemAvailableFeature(gles);
		JSONArray features = new JSONArray(a.getSystemFeaturesJSON());
		assertEquals(2, features.length());
		assertEquals("android.hardware.touchscreen", features.getJSONObject(0).getString("name"));
		assertEquals(0x30002, features.getJSONObject(1).getInt("GLESversion"));
		assertEquals("", features.getJSONObject(1).getString("name"));
	}

	@Test
	public void firstRunIsTrueOnce()
	{
		// The first read clears the flag, so a second read returns false.
		assertTrue(a.getSystemBool(a.ANDROID_BOOL_IS_FIRST_RUN));
		assertFalse(a.getSystemBool(a.ANDROID_BOOL_IS_FIRST_RUN));
	}

	@Test
	public void preferencesRoundTrip()
	{
		assertFalse(a.hasSharedPref("level"));
		// A missing key returns the caller's default.
		assertEquals(5, a.getSharedPrefInt("level", 5));
		a.putSharedPrefInt("level", 12);
		a.putSharedPrefString("team", "Lakers");
		assertTrue(a.hasSharedPref("level"));
		assertEquals(12, a.getSharedPrefInt("level", 5));
		assertEquals("Lakers", a.getSharedPrefString("team", ""));
		assertEquals("none", a.getSharedPrefString("coach", "none"));
	}
}
