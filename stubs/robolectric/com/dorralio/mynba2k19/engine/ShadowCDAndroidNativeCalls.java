/*
 * Every @Implementation method takes the place of a native in CDAndroidNativeCalls and only passes
 * its name and arguments to record(name, args), which wraps them in a Call, appends it to the list
 * for the current RuntimeEnvironment application and prints it, so no call goes on to native code.
 * The lists sit in a synchronized WeakHashMap keyed by application, and the first call under a new
 * application creates its CopyOnWriteArrayList. calls(), calls(name) and delivered(whatFunction)
 * read that same list and return new ArrayLists, so callers get a copy taken at that moment.
 * delivered keeps the second argument of two-argument deliver* calls whose first argument equals
 * whatFunction as an Integer, so a deliverLong for 5 matches delivered(5).
 */
package com.dorralio.mynba2k19.engine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorralio.mynba2k19.CDAndroidNativeCalls;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game engine, the native library libmynba2k19 that implements the natives of
 * CDAndroidNativeCalls. Registered as a Robolectric shadow (robolectric.properties), it takes
 * every native call, records it in order for the tests and the start to read, and prints it.
 * It answers onEmbeddedBrowserEvent with true, onTouchEvent and onKeyEvent with false, and
 * returnGooglePlayPublicKey with the system property "engine.googlePlayPublicKey". Each test (each
 * application Robolectric makes) has its own record.
 */
@Implements(CDAndroidNativeCalls.class)
public class ShadowCDAndroidNativeCalls
{
	public static final String PUBLIC_KEY_PROPERTY = "engine.googlePlayPublicKey";

	/** One call that reached the engine. */
	public static final class Call
	{
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args)
		{
			this.name = name;
			this.args = args;
		}

		@Override
		public String toString()
		{
			return name + Arrays.deepToString(args);
		}
	}

	private static final Map<Object, List<Call>> sCallsByApplication = Collections.synchronizedMap(new WeakHashMap<>());

	private static List<Call> record()
	{
		return sCallsByApplication.computeIfAbsent(RuntimeEnvironment.getApplication(), application -> new CopyOnWriteArrayList<>());
	}

	/** Presents an arm64-v8a device, the ABI that StaticLibLoader's NEON check accepts. */
	public static void presentArm64Device()
	{
		ShadowBuild.setSupportedAbis(new String[] { "arm64-v8a" });
	}

	public static List<Call> calls()
	{
		return new ArrayList<>(record());
	}

	public static List<Call> calls(String name)
	{
		List<Call> found = new ArrayList<>();
		for (Call call : record())
			if (call.name.equals(name))
				found.add(call);
		return found;
	}

	/** The values delivered through the deliver* calls for the given whatFunction, in order. */
	public static List<Object> delivered(int whatFunction)
	{
		List<Object> found = new ArrayList<>();
		for (Call call : record())
			if (call.name.startsWith("deliver") && call.args.length == 2 && Integer.valueOf(whatFunction).equals(call.args[0]))
				found.add(call.args[1]);
		return found;
	}

	private static void record(String name, Object... args)
	{
		Call call = new Call(name, args);
		record().add(call);
		System.out.println("engine <- " + call);
	}

	@Implementation protected static void deliverBoolean(int whatFunction, boolean value) { record("deliverBoolean", whatFunction, value); }
	@Implementation protected static void deliverLong(int whatFunction, long value) { record("deliverLong", whatFunction, value); }
	@Implementation protected static void deliverDouble(int whatFunction, double value) { record("deliverDouble", whatFunction, value); }
	@Implementation protected static void deliverString(int whatFunction, String value) { record("deliverString", whatFunction, value); }
	@Implementation protected static void deliverBundle(int whatFunction, Bundle value) { record("deliverBundle", whatFunction, value); }
	@Implementation protected static void deliverBundleArray(int whatFunction, Bundle[] value) { record("deliverBundleArray", whatFunction, value); }
	@Implementation protected static void deliverObject(int whatFunction, Object value) { record("deliverObject", whatFunction, value); }

	@Implementation
	protected static void deliverPurchaseItemDescription(String sku, String title, String description, String price, String priceCurrencyCode, String priceAmount, String type, String imageURL)
	{
		record("deliverPurchaseItemDescription", sku, title, description, price, priceCurrencyCode, priceAmount, type, imageURL);
	}

	@Implementation
	protected static void deliverPurchaseResponse(int responseCode, String identifier, String type, String inAppSignature)
	{
		record("deliverPurchaseResponse", responseCode, identifier, type, inAppSignature);
	}

	@Implementation
	protected static void deliverConsumptionResponse(int responseCode, String purchaseToken, String skuType, Object purchase, boolean isStartup, int ordinal)
	{
		record("deliverConsumptionResponse", responseCode, purchaseToken, skuType, purchase, isStartup, ordinal);
	}

	@Implementation
	protected static void initalizeEGLSuccessful(int major, int minor, int red, int green, int blue, int alpha)
	{
		record("initalizeEGLSuccessful", major, minor, red, green, blue, alpha);
	}

	@Implementation protected static void onCreate(Activity activity, Bundle extras) { record("onCreate", activity, extras); }
	@Implementation protected static void onStart(Activity activity) { record("onStart", activity); }
	@Implementation protected static void onNewIntent(Activity activity, Intent intent) { record("onNewIntent", activity, intent); }
	@Implementation protected static void onSaveInstanceState(Bundle outState) { record("onSaveInstanceState", outState); }
	@Implementation protected static void onDestroy() { record("onDestroy"); }
	@Implementation protected static void onPause() { record("onPause"); }
	@Implementation protected static void onResume() { record("onResume"); }
	@Implementation protected static void onStop() { record("onStop"); }

	@Implementation
	protected static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent resultData)
	{
		record("onActivityResult", activity, requestCode, resultCode, resultData);
	}

	@Implementation
	protected static void lifeCycleEvent(int lifecycleEvent, Object arg0, Object arg1, int arg2, int arg3, int arg4, int arg5)
	{
		record("lifeCycleEvent", lifecycleEvent, arg0, arg1, arg2, arg3, arg4, arg5);
	}

	@Implementation
	protected static void onSensorChanged(int accuracy, long timestamp, float x, float y, float z, int sensorID)
	{
		record("onSensorChanged", accuracy, timestamp, x, y, z, sensorID);
	}

	@Implementation protected static void onTextChanged(String text, int cursorOffset) { record("onTextChanged", text, cursorOffset); }
	@Implementation protected static void onGamepadButtonEvent(int buttonCode) { record("onGamepadButtonEvent", buttonCode); }

	@Implementation
	protected static void onJoystickEvent(float UAxis, float VAxis, float XAxis, float YAxis)
	{
		record("onJoystickEvent", UAxis, VAxis, XAxis, YAxis);
	}

	@Implementation
	protected static void setHTTPProcessInstance(long requestReference, Object processInstance)
	{
		record("setHTTPProcessInstance", requestReference, processInstance);
	}

	@Implementation
	protected static boolean onTouchEvent(int iPointerID, int iPointerID2, int iNumPointers, int iAction, int iDevice, float iAreaAmount, float centerX, long timeStamp, boolean touching, int iPointerCount, int eventType)
	{
		record("onTouchEvent", iPointerID, iPointerID2, iNumPointers, iAction, iDevice, iAreaAmount, centerX, timeStamp, touching, iPointerCount, eventType);
		return false;
	}

	@Implementation
	protected static boolean onKeyEvent(int downValue, int keyCode, int pressure, int modifier, int deviceID, int deviceMode, int second, int repeatCount, String characters, long time)
	{
		record("onKeyEvent", downValue, keyCode, pressure, modifier, deviceID, deviceMode, second, repeatCount, characters, time);
		return false;
	}

	@Implementation
	protected static void deliverHTTPResults(long requestReference, byte[] data, int contentLength, String contentType, String contentEncoding, String HTTPVersion)
	{
		record("deliverHTTPResults", requestReference, data, contentLength, contentType, contentEncoding, HTTPVersion);
	}

	@Implementation
	protected static boolean onEmbeddedBrowserEvent(int isOpen, String URL)
	{
		record("onEmbeddedBrowserEvent", isOpen, URL);
		return true;
	}

	@Implementation
	protected static String returnGooglePlayPublicKey()
	{
		record("returnGooglePlayPublicKey");
		return System.getProperty(PUBLIC_KEY_PROPERTY, "");
	}
}
