package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

/**
 * Stand-in for the IronSource mediation SDK's entry point (com.ironsource.mediationsdk.IronSource),
 * which no registry serves: an ad network with no ad to show. Once init has run, the rewarded
 * video listener hears (on the main thread) that no rewarded video is available; showing one
 * fails through onRewardedVideoAdShowFailed; no placement is capped. Calls are reported to the
 * log listener.
 */
public class IronSource
{
	private static final int ERROR_NO_ADS_TO_SHOW = 509;

	private static LogListener sLogListener;
	private static RewardedVideoListener sRewardedVideoListener;
	private static String sUserId;

	public static void setLogListener(LogListener listener)
	{
		sLogListener = listener;
	}

	public static void setUserId(String userId)
	{
		sUserId = userId;
	}

	public static void init(Activity activity, String appKey)
	{
		log("init(" + appKey + ") for user " + sUserId);
		new Handler(Looper.getMainLooper()).post(() -> {
			if (sRewardedVideoListener != null)
				sRewardedVideoListener.onRewardedVideoAvailabilityChanged(false);
		});
	}

	public static void setRewardedVideoListener(RewardedVideoListener listener)
	{
		sRewardedVideoListener = listener;
	}

	/** No interstitial is ever loaded, so its listener is never called. */
	public static void setInterstitialListener(InterstitialListener listener)
	{
	}

	public static void onResume(Activity activity)
	{
		log("onResume");
	}

	public static void onPause(Activity activity)
	{
		log("onPause");
	}

	public static boolean isRewardedVideoAvailable()
	{
		return false;
	}

	public static boolean isRewardedVideoPlacementCapped(String placementName)
	{
		return false;
	}

	public static void showRewardedVideo(String placementName)
	{
		log("showRewardedVideo(" + placementName + ")");
		if (sRewardedVideoListener != null)
			sRewardedVideoListener.onRewardedVideoAdShowFailed(new IronSourceError(ERROR_NO_ADS_TO_SHOW, "No ads to show"));
	}

	private static void log(String message)
	{
		if (sLogListener != null)
			sLogListener.onLog(IronSourceLogger.IronSourceTag.API, message, 0);
	}
}
