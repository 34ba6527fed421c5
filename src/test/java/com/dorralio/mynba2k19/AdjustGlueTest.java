/*
 * Runs AdjustGlue against the real Adjust SDK and replaces only its package handler with a
 * recording proxy. The glue is driven through onCreate, onResume and two events, and the test
 * checks the session and event parameters the SDK would send. Then it hands the SDK an attribution
 * answer and checks that the engine receives it as a Bundle through delivered(65). The SDK works
 * on its own threads, so every check waits through waitFor.
 */
package com.dorralio.mynba2k19;

import static com.dorralio.mynba2k19.engine.ShadowCDAndroidNativeCalls.delivered;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.adjust.sdk.ActivityKind;
import com.adjust.sdk.ActivityPackage;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.AttributionResponseData;
import com.adjust.sdk.IActivityHandler;
import com.adjust.sdk.IPackageHandler;
import com.adjust.sdk.ResponseData;
import com.dorralio.mynba2k19.engine.ShadowCDAndroidNativeCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AdjustGlueTest
{
	@Test
	public void theSdkGetsTheSessionAndEventsAndTheEngineTheAttribution() throws Exception
	{
		// The packages the SDK would send to its servers stay here, with the SDK's activity handler.
		List<ActivityPackage> packages = new CopyOnWriteArrayList<>();
		IActivityHandler[] sdk = new IActivityHandler[1];
		// The proxy answers every handler method with null. init hands over the SDK's activity
		// handler and addPackage records each package. It must be installed before the glue starts
		// the SDK.
		AdjustFactory.setPackageHandler((IPackageHandler) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IPackageHandler.class }, (proxy, method, args) -> {
			if (method.getName().equals("init"))
				sdk[0] = (IActivityHandler) args[0];
			if (method.getName().equals("addPackage"))
				packages.add((ActivityPackage) args[0]);
			return null;
		}));

		ShadowCDAndroidNativeCalls.presentArm64Device();
		Activity activity = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
		// Granted at install, as on a device.
		shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
		AdjustGlue glue = new AdjustGlue();
		// Per the assertions below, true selects the sandbox environment, 7 becomes secret_id, and
		// 1, 2, 3, 4 are joined into app_secret "1234".
		glue.onCreate(activity, null, "apptoken1234", true, 7, 1, 2, 3, 4);
		glue.onResume();
		glue.event("buy123", 4.99, "USD");
		glue.event("open12", 0, "");
		// Three packages are expected: the session from onResume, then the two events in call
		// order.
		waitFor(() -> packages.size() == 3);

		Map<String, String> session = packages.get(0).getParameters();
		assertEquals(ActivityKind.SESSION, packages.get(0).getActivityKind());
		assertEquals("apptoken1234", session.get("app_token"));
		assertEquals("sandbox", session.get("environment"));
		assertEquals("7", session.get("secret_id"));
		assertEquals("1234", session.get("app_secret"));
		Map<String, String> bought = packages.get(1).getParameters();
		assertEquals("buy123", bought.get("event_token"));
		assertEquals(4.99, Double.parseDouble(bought.get("revenue")), 0);
		assertEquals("USD", bought.get("currency"));
		Map<String, String> opened = packages.get(2).getParameters();
		assertEquals("open12", opened.get("event_token"));
		// An event with zero revenue and an empty currency must carry neither key.
		assertFalse(opened.containsKey("revenue") || opened.containsKey("currency"));

		// The servers' answer: an attribution.
		AttributionResponseData answer = (AttributionResponseData) ResponseData.buildResponseData(new ActivityPackage(ActivityKind.ATTRIBUTION));
		answer.attribution = new AdjustAttribution();
		answer.attribution.network = "Organic";
		answer.attribution.trackerToken = "tracker";
		// The answer goes straight to the SDK's activity handler, as if its servers had replied.
		sdk[0].launchAttributionResponseTasks(answer);
		waitFor(() -> {
			// Idling the main looper lets callbacks posted there run, so the glue's delivery can
			// happen between polls.
			shadowOf(Looper.getMainLooper()).idle();
			return !delivered(65).isEmpty();
		});
		Bundle attribution = (Bundle) delivered(65).get(0);
		assertEquals("Organic", attribution.getString("Adjust Network"));
		assertEquals("tracker", attribution.getString("Adjust TrackerToken"));
		// No campaign was set in the attribution, so the key holds null.
		assertEquals(null, attribution.getString("Adjust Campaign"));
	}

	/**
	 * Polls up to 200 times, 50 ms apart (about 10 s), then asserts once more so a timeout fails
	 * the test.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}
}
