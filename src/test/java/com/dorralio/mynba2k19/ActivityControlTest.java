/*
 * Exercises the activity's small platform calls under Robolectric. It covers the keep-screen-on
 * flag toggled by allowDeviceToSleep, the settings intent from goToAppSettings, finishing through
 * triggerFinish, and UTF-8 decoding in NewStringUTF8. Each test starts a fresh activity in launch.
 */
package com.dorralio.mynba2k19;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.WindowManager;

import com.dorralio.mynba2k19.engine.ShadowCDAndroidNativeCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityControlTest {
	private StaticLibLoader loader;

	@Before
	public void launch() {
		ShadowCDAndroidNativeCalls.presentArm64Device();
		loader = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
	}

	/**
	 * Reads the flag bit from the live window attributes, so it reflects the last call.
	 */
	private boolean keepsScreenOn() {
		return (loader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	@Test
	public void allowDeviceToSleepClearsAndSetsKeepScreenOn() {
		// The flag is inverted: false means keep the screen on, true clears the flag again.
		loader.allowDeviceToSleep(false);
		assertTrue(keepsScreenOn());
		loader.allowDeviceToSleep(true);
		assertFalse(keepsScreenOn());
	}

	@Test
	public void goToAppSettingsOpensTheAppDetails() {
		loader.goToAppSettings();
		Intent settings = shadowOf(loader).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		// The data is "package:" plus the app's package name, so the details page is for this app.
		assertEquals(Uri.parse("package:com.dorralio.mynba2k19"), settings.getData());
	}

	@Test
	public void triggerFinishFinishes() {
		loader.triggerFinish();
		assertTrue(loader.isFinishing());
	}

	@Test
	public void newStringUTF8DecodesAndReplacesMalformedBytes() {
		// 0xc3 0xa9 is UTF-8 for é, while 0xff is never valid in UTF-8 and comes out as U+FFFD.
		assertEquals("Caf\u00e9 \ufffd", loader.NewStringUTF8(new byte[] { 'C', 'a', 'f', (byte) 0xc3, (byte) 0xa9, ' ', (byte) 0xff }));
	}
}
