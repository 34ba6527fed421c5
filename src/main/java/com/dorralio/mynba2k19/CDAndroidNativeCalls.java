/*
 * Declares the JNI boundary between the Java layer and the native game code. The deliver methods
 * hand one result to native code, tagged with an ANDROID_DELIVER code that tells the native side
 * what the value means; AdjustGlue, for example, sends a Bundle under
 * ANDROID_DELIVER_ADJUST_ATTRIBUTION. The other native methods forward activity lifecycle, touch,
 * key, sensor, text, gamepad and HTTP events. Their bodies live in a native library, and that
 * library must be loaded before any of them is called, or the call throws UnsatisfiedLinkError.
 */
package com.dorralio.mynba2k19;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CDAndroidNativeCalls
{
	/**
	 * Delivery codes are passed as whatFunction to the deliver methods. Each value must match the
	 * code the native side expects, so renumbering a constant here silently sends data to the
	 * wrong handler.
	 */
	public static final int ANDROID_DELIVER_FACEBOOK_ACCESS_TOKEN = 1;
	public static final int ANDROID_DELIVER_FACEBOOK_EXPIRES = 2;
	public static final int ANDROID_DELIVER_FACEBOOK_SUCCESS = 3;
	public static final int ANDROID_DELIVER_FACEBOOK_CANCELED = 4;
	public static final int ANDROID_DELIVER_FACEBOOK_DIALOG_ERROR_MSG = 5;
	public static final int ANDROID_DELIVER_FACEBOOK_ERROR_MSG = 6;
	public static final int ANDROID_DELIVER_FACEBOOK_JOIN_SUCCESS = 7;
	public static final int ANDROID_DELIVER_FACEBOOK_JOIN_CANCELED = 8;

	/**
	 * These codes tag results from the purchase flow: the item list, whether the store SDK is
	 * available, and the entitlement sequence of clear, one entry per owned SKU, then end.
	 */
	public static final int ANDROID_DELIVER_PURCHASE_ITEM_LIST_RESPONSE = 9;
	public static final int ANDROID_DELIVER_PURCHASE_ITEM_LIST_DELIVERED = 10;
	public static final int ANDROID_DELIVER_PURCHASE_SDK_AVAILABLE = 11;
	public static final int ANDROID_DELIVER_PURCHASE_CLEAR_ENTITLEMENTS = 12;
	public static final int ANDROID_DELIVER_PURCHASE_ENTITLED_SKU = 13;
	public static final int ANDROID_DELIVER_PURCHASE_END_ENTITLEMENTS = 14;
	public static final int ANDROID_DELIVER_GAMECIRCLE_READY = 15;

	/**
	 * These codes tag one field of an achievement each, so a full achievement arrives as several
	 * deliveries followed by FETCH_DONE.
	 */
	public static final int ANDROID_DELIVER_GAMECIRCLE_ACHIEVEMENT_DESCRIPTION = 16;
	public static final int ANDROID_DELIVER_GAMECIRCLE_ACHIEVEMENT_TITLE = 17;
	public static final int ANDROID_DELIVER_GAMECIRCLE_ACHIEVEMENT_POINTS = 18;
	public static final int ANDROID_DELIVER_GAMECIRCLE_ACHIEVEMENT_PROGRESS = 19;
	public static final int ANDROID_DELIVER_GAMECIRCLE_ACHIEVEMENT_HIDDEN = 20;
	public static final int ANDROID_DELIVER_GAMECIRCLE_ACHIEVEMENT_UNLOCKED = 21;
	public static final int ANDROID_DELIVER_GAMECIRCLE_FETCH_DONE = 22;
	public static final int ANDROID_DELIVER_GAMECIRCLE_ERROR = 23;

	public static final int ANDROID_DELIVER_GAMECIRCLE_PLAYER_ALIAS = 24;
	public static final int ANDROID_DELIVER_GAMECIRCLE_UPDATE_DONE = 25;
	public static final int ANDROID_DELIVER_EXIT_GAME = 26;
	public static final int ANDROID_DELIVER_PLAYHAVEN_STRING = 27;
	public static final int ANDROID_DELIVER_FACEBOOK_PERMISSION_RESULT = 28;
	public static final int ANDROID_DELIVER_FACEBOOK_PICK_FRIENDS_RESULT = 29;
	public static final int ANDROID_DELIVER_FACEBOOK_PICKED_FRIEND = 30;
	public static final int ANDROID_DELIVER_SOFT_KEYBOARD_RESULT = 31;
	public static final int ANDROID_DELIVER_MY2K_SSO_RESULT = 32;

	/**
	 * DEEP_LINK is 35 and PURCHASE_OBJECT is 34, listed out of order, and no constant here takes
	 * 33. Values do not follow listing order, so a new code should take a value unused here rather
	 * than the next one in line.
	 */
	public static final int ANDROID_DELIVER_DEEP_LINK = 35;
	public static final int ANDROID_DELIVER_PURCHASE_OBJECT = 34;
	public static final int ANDROID_DELIVER_AMAZON_MESSAGING_DEVICE_ID = 36;
	public static final int ANDROID_DELIVER_GOOGLE_GAME_CONNECTED = 37;
	public static final int ANDROID_DELIVER_GOOGLE_GAME_DISCONNECTED = 38;
	public static final int ANDROID_DELIVER_GOOGLE_GAME_CONNECTION_FAILED = 39;

	public static final int ANDROID_DELIVER_GOOGLE_ACHIEVEMENT = 40;
	public static final int ANDROID_DELIVER_GOOGLE_LOADED_ACHIEVEMENTS = 41;
	public static final int ANDROID_DELIVER_GOOGLE_ACHIEVEMENT_UPDATED = 42;
	public static final int ANDROID_DELIVER_GOOGLE_GAME_FRIEND = 43;
	public static final int ANDROID_DELIVER_GOOGLE_GAME_FRIENDS_DONE = 44;

	public static final int ANDROID_DELIVER_GCM_REGISTERED = 45;
	public static final int ANDROID_DELIVER_GCM_UNREGISTERED = 46;
	public static final int ANDROID_DELIVER_GCM_ERROR = 47;
	public static final int ANDROID_DELIVER_GCM_RECOVERABLE_ERROR = 48;
	public static final int ANDROID_DELIVER_GCM_DELETED = 49;
	public static final int ANDROID_DELIVER_GOOGLE_SIGNED_OUT = 50;
	public static final int ANDROID_DELIVER_GOOGLE_LOGIN_CANCELED = 51;

	public static final int ANDROID_DELIVER_SONY_PSN = 52;
	public static final int ANDROID_DELIVER_XBOX_LIVE = 53;
	public static final int ANDROID_DELIVER_STEAM = 54;
	public static final int ANDROID_DELIVER_EMBEDDED_WEB_VIEW = 55;
	public static final int ANDROID_DELIVER_EMBEDDED_VIDEO_VIEW = 56;
	public static final int ANDROID_DELIVER_ALERT_BUTTON_PRESS = 57;
	public static final int ANDROID_DELIVER_SURFACE_TEXTURE_FRAME_AVAILABLE = 58;
	public static final int ANDROID_DELIVER_ZXING = 59;
	public static final int ANDROID_DELIVER_AD_COLONY = 60;

	public static final int ANDROID_DELIVER_NFC_RECORDS = 61;
	public static final int ANDROID_DELIVER_PERMISSION_REQUEST_RESULT = 62;
	public static final int ANDROID_DELIVER_EMBEDDED_CAMERA_PREVIEW = 63;
	public static final int ANDROID_DELIVER_AMAZON_STORE_BUNDLE = 64;
	public static final int ANDROID_DELIVER_ADJUST_ATTRIBUTION = 65;
	public static final int ANDROID_DELIVER_ADVERTISING_ID = 66;

	/**
	 * New codes go after SAFE_TO_CONTINUE with a value no other constant uses.
	 */
	public static final int ANDROID_DELIVER_FCM_REGISTERED = 67;
	public static final int ANDROID_DELIVER_IRONSOURCE = 68;
	public static final int ANDROID_DELIVER_GENERAL_DEEP_LINKING = 69;
	public static final int ANDROID_DELIVER_SAFE_TO_CONTINUE = 70;


	/**
	 * These values match the Google Play billing response codes, which is why no constant takes 2
	 * here.
	 */
	public static final int ANDROID_BILLING_RESPONSE_RESULT_OK = 0;
	public static final int ANDROID_BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int ANDROID_BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int ANDROID_BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int ANDROID_BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public static final int ANDROID_BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int ANDROID_BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int ANDROID_BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	/**
	 * Each of these carries one value of a single type; the native side reads that value according
	 * to whatFunction.
	 */
	public native static void deliverBoolean(int whatFunction, boolean value);
	public native static void deliverLong(int whatFunction, long value);
	public native static void deliverDouble(int whatFunction, double value);
	public native static void deliverString(int whatFunction, String value);
	public native static void deliverBundle(int whatFunction, Bundle value);
	public native static void deliverBundleArray(int whatFunction, Bundle[] value);
	public native static void deliverObject(int whatFunction, Object value);
	/**
	 * Sends one item's store details per call; prices arrive as strings, both formatted and as an
	 * amount, together with their currency code.
	 */
	public native static void deliverPurchaseItemDescription(String sku, String title, String description, String price, String priceCurrencyCode, String priceAmount, String type, String imageURL);
	public native static void deliverPurchaseResponse(int responseCode, String identifier, String type, String inAppSignature);
	public native static void deliverConsumptionResponse(int responseCode, String purchaseToken, String skuType, Object purchase, boolean isStartup, int ordinal);
	public native static void initalizeEGLSuccessful(int major, int minor, int red, int green, int blue, int alpha);
	/**
	 * Each lifecycle forwarder takes the arguments of the Activity callback with the same name,
	 * such as the request code, result code and result intent for onActivityResult.
	 */
	public native static void onCreate(Activity activity, Bundle extras);
	public native static void onStart(Activity activity);
	public native static void onNewIntent(Activity activity, Intent intent);
	public native static void onSaveInstanceState(Bundle outState);
	public native static void onDestroy();
	public native static void onPause();
	public native static void onResume();
	public native static void onStop();
	public native static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent resultData);
	/**
	 * A general lifecycle hook: the meaning of the two objects and four ints depends on the
	 * lifecycleEvent code.
	 */
	public native static void lifeCycleEvent(int lifecycleEvent,
											 Object arg0, Object arg1, int arg2,
											 int arg3, int arg4, int arg5);
	public native static void onSensorChanged(int accuracy, long timestamp, float x, float y, float z, int sensorID);
	public native static void onTextChanged(String text, int cursorOffset);

	public native static void onGamepadButtonEvent(int buttonCode);
	public native static void onJoystickEvent(float UAxis, float VAxis, float XAxis, float YAxis);

	/**
	 * requestReference links an HTTP request to its process object here and to its results in
	 * deliverHTTPResults, so the same value must be used for both calls.
	 */
	public native static void setHTTPProcessInstance(long requestReference, Object processInstance);

	public native static boolean onTouchEvent(int iPointerID, int iPointerID2, int iNumPointers, int iAction, int iDevice, float iAreaAmount, float centerX, long timeStamp, boolean touching, int iPointerCount, int eventType);
	public native static boolean onKeyEvent(int downValue, int keyCode, int pressure, int modifier, int deviceID, int deviceMode, int second, int repeatCount, String characters, long time);
	/**
	 * contentLength is passed apart from data, so the native side does not have to take the body
	 * length from the array size.
	 */
	public native static void deliverHTTPResults(long requestReference, byte[] data, int contentLength, String contentType, String contentEncoding, String HTTPVersion);
	public native static boolean onEmbeddedBrowserEvent(int isOpen, String URL);
	/**
	 * The Play public key is returned from native code, so it is kept in the native library and
	 * not stored in Java.
	 */
	public native static String returnGooglePlayPublicKey();

}
