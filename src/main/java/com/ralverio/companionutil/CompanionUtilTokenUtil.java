/*
 * Passes a string to the native function sceInvert from the scecompanionutil library, which is
 * loaded when the class is initialized, and logs only that the call happened, not the value.
 */
package com.ralverio.companionutil;

/** @hide */
public class CompanionUtilTokenUtil {
	private static final String TAG = CompanionUtilTokenUtil.class.getSimpleName();
	static {
		System.loadLibrary("scecompanionutil");
	}
	/**
	 * awkwardKey → comfortableKey
	 */
	public static String invert(String awkwardKey) {
		String comfortableKey = sceInvert(awkwardKey);
		CompanionUtilLogUtil.i(TAG + ":invert", "token inverted");
		return comfortableKey;
	}
	public static native String sceInvert(String awkwardKey);
}
