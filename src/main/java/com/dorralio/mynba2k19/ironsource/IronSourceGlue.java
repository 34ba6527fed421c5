/*
 * Bridges the IronSource mediation SDK to the game's native layer: the host calls lifecycle and
 * query methods, and rewarded-video events go out as Bundles through
 * CDAndroidNativeCalls.deliverBundle on the IronSource channel, each tagged with an integer
 * "action" code from the constants below. onCreate must run first to store the Activity and create
 * the placement list. callConfigure then initialises the SDK, registers the listeners and sets
 * mConfigured. Until then, onPause and onResume do nothing and getAdStatus reports "unknown". The
 * placement names given to callConfigure are kept, so each rewarded availability change is
 * followed by one availability bundle per placement.
 */
package com.dorralio.mynba2k19.ironsource;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.dorralio.mynba2k19.CDAndroidNativeCalls;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.ArrayList;
import java.util.List;

public class IronSourceGlue {
    /**
     * Compile-time switch: when true every method logs through Log.d under TAG, and when false
     * none of that logging runs.
     */
    private static final boolean DEBUG = true;

    /**
     * Must run before callConfigure, which uses this Activity for init and appends to the list
     * created here. Calling it again replaces the list with an empty one, discarding earlier
     * names.
     */
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        if (DEBUG) Log.d(TAG, "onCreate()");

        mActivity = activity;
        mPlacementNames = new ArrayList<String>();
    }

    public void onPause() {
        if (DEBUG) Log.d(TAG, "onPause()");

        // Lifecycle events reach the SDK only after callConfigure has run init; before that these
        // calls are skipped.
        if (mConfigured) {
            IronSource.onPause(mActivity);
        }
    }

    public void onResume() {
        if (DEBUG) Log.d(TAG, "onResume()");

        if (mConfigured) {
            IronSource.onResume(mActivity);
        }
    }

    /**
     * Only callConfigure reads the stored ID, so it must be set before that call to reach
     * IronSource.setUserId; setting it afterwards never reaches the SDK.
     */
    public void setCustomID(String custom_id) {
        if (DEBUG) Log.d(TAG, "setCustomID(" + custom_id + ")");
        mCustomID = custom_id;
    }

    /**
     * Sends one placement's state to native code: available is the inverse of the SDK's cap check.
     * A capped placement "X" sends action 2, available false, placement "X". It does not check
     * whether a video is loaded; getAdStatus combines both checks.
     */
    public void getPlacementAvailable(String placement){
        Bundle dataToSend = new Bundle();
        dataToSend.putInt("action", ANDROID_IRONSOURCE_PLACEMENT_AVAILABLE);
        dataToSend.putBoolean("available", !IronSource.isRewardedVideoPlacementCapped(placement));
        dataToSend.putString("placement", placement);
        if (DEBUG) Log.d(TAG, "isRewardedVideoPlacementCapped for Placement " + placement + " is " + IronSource.isRewardedVideoPlacementCapped(placement));
        CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_IRONSOURCE, dataToSend);
    }

    /**
     * Order of setup: log listener, placement names, user ID, init, rewarded and interstitial
     * listeners, integration check, then the configured flag. Names are appended, so a second call
     * without a new onCreate stores duplicates, and each availability change then reports those
     * placements twice.
     */
    public void callConfigure(String app_id, String [] placement_names) {
        if (DEBUG) Log.d(TAG, "callConfigure(" + app_id + ")");

        // Routes the SDK's own log lines to Logcat under TAG, only while DEBUG is on.
        IronSource.setLogListener(new LogListener() {
            @Override
            public void onLog(IronSourceLogger.IronSourceTag ironSourceTag, String message, int logLevel) {
                if (DEBUG) Log.d(TAG, "ironSourceTag:" + ironSourceTag + "   string:  " + message + "  int :  " + logLevel);
            }
        });

        for (String placement: placement_names) {
            mPlacementNames.add(placement);
        }

        // mCustomID is null here if setCustomID was never called, and is passed to the SDK as it
        // stands.
        IronSource.setUserId(mCustomID);

        IronSource.init(mActivity, app_id);

        // IRONSOURCE REWARDED VIDEO LISTENER - GLUE
        IronSource.setRewardedVideoListener(new RewardedVideoListener() {
            @Override
            public void onRewardedVideoAdOpened() {
                if (DEBUG) Log.d(TAG, "RewardedVideoListener.onRewardedVideoAdOpened()");

                // Send state change to native code
                Bundle dataToSend = new Bundle();
                // Opening the ad is what sends STARTED (3) to native code;
                // onRewardedVideoAdStarted below only logs.
                dataToSend.putInt("action", ANDROID_IRONSOURCE_ACTION_STARTED);
                CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_IRONSOURCE, dataToSend);
            }

            @Override
            public void onRewardedVideoAdClosed() {
                if (DEBUG) Log.d(TAG, "RewardedVideoListener.onRewardedVideoAdClosed()");

                // Send state change to native code
                Bundle dataToSend = new Bundle();
                // Closing sends FINISHED (4) whether or not a reward was granted; the reward
                // travels separately as action 5.
                dataToSend.putInt("action", ANDROID_IRONSOURCE_ACTION_FINISHED);
                CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_IRONSOURCE, dataToSend);
            }

            @Override
            public void onRewardedVideoAvailabilityChanged(boolean available) {
                if (DEBUG)
                    Log.d(TAG, "RewardedVideoListener.onRewardedVideoAvailabilityChanged() available = " + available);

                // Send state change to native code
                Bundle dataToSend = new Bundle();
                // A general bundle carrying the SDK's flag goes first, then one
                // PLACEMENT_AVAILABLE bundle per configured name. With two names, one change sends
                // three bundles.
                dataToSend.putInt("action", ANDROID_IRONSOURCE_REWARDED_AD_AVAILABILITY_CHANGE);
                dataToSend.putBoolean("available", available);
                CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_IRONSOURCE, dataToSend);
                for (String placement : mPlacementNames) {
                    getPlacementAvailable(placement);
                }
            }

            @Override
            public void onRewardedVideoAdStarted() {
                if (DEBUG) Log.d(TAG, "RewardedVideoListener.onRewardedVideoAdStarted()");
            }

            @Override
            public void onRewardedVideoAdEnded() {
                if (DEBUG) Log.d(TAG, "RewardedVideoListener.onRewardedVideoAdEnded()");
            }

            @Override
            public void onRewardedVideoAdClicked(Placement placement) {
                if (DEBUG) Log.d(TAG, "RewardedVideoListener.onRewardedVideoAdClicked()  Placement = " + placement.getRewardName());
            }

            @Override
            public void onRewardedVideoAdRewarded(Placement placement) {
                if (DEBUG) Log.d(TAG, "RewardedVideoListener.onRewardedVideoAdRewarded()   RewardName = " + placement.getRewardName() + " RewardAmount = " + placement.getRewardAmount() + " PlacementName = " + placement.getPlacementName() + " PlacementId = " + placement.getPlacementId());

                // Send state change to native code
                Bundle dataToSend = new Bundle();
                // success is always true here. A reward "coins" of 50 at placement "P" sends
                // action 5, placementName "P", rewardName "coins", amount 50.
                dataToSend.putInt("action", ANDROID_IRONSOURCE_ACTION_REWARD);
                dataToSend.putBoolean("success", true);
                dataToSend.putString("placementName", placement.getPlacementName());
                dataToSend.putString("rewardName", placement.getRewardName());
                dataToSend.putInt("amount", placement.getRewardAmount());
                CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_IRONSOURCE, dataToSend);
            }

            @Override
            public void onRewardedVideoAdShowFailed(IronSourceError error) {
                if (DEBUG) Log.d(TAG, "RewardedVideoListener.onRewardedVideoAdShowFailed() error = " + error);

                // Send state change to native code, currently unable to return any error info in the bundle to native
                Bundle dataToSend = new Bundle();
                // Only action 6 is sent; the error object is logged but not forwarded.
                dataToSend.putInt("action", ANDROID_IRONSOURCE_ACTION_FAILED);
                CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_IRONSOURCE, dataToSend);
            }
        });

        // IRONSOURCE INTERSTITIAL LISTENER - GLUE
        IronSource.setInterstitialListener(new InterstitialListener() {
            @Override
            public void onInterstitialAdReady() {
                if (DEBUG) Log.d(TAG, "InterstitialListener.onInterstitialAdReady()");
            }

            @Override
            public void onInterstitialAdLoadFailed(IronSourceError error) {
                if (DEBUG) Log.d(TAG, "InterstitialListener.IronSourceError()   error = " + error);
            }

            @Override
            public void onInterstitialAdOpened() {
                if (DEBUG) Log.d(TAG, "InterstitialListener.onInterstitialAdOpened()");
            }

            @Override
            public void onInterstitialAdClosed() {
                if (DEBUG) Log.d(TAG, "InterstitialListener.onInterstitialAdClosed()");
            }

            @Override
            public void onInterstitialAdShowSucceeded() {
                if (DEBUG) Log.d(TAG, "InterstitialListener.onInterstitialAdShowSucceeded()");
            }

            @Override
            public void onInterstitialAdShowFailed(IronSourceError error) {
                if (DEBUG) Log.d(TAG, "InterstitialListener.onInterstitialAdShowFailed()");
            }

            @Override
            public void onInterstitialAdClicked() {
                if (DEBUG) Log.d(TAG, "InterstitialListener.onInterstitialAdClicked()");
            }
        });

        // After setting all listeners validate the integration
        IntegrationHelper.validateIntegration(mActivity);

        // Set only after init and every listener is in place, so lifecycle forwarding and
        // getAdStatus switch on only once the SDK is fully set up.
        mConfigured = true;
    }


    public boolean isConfigured() {
        if (DEBUG) Log.d(TAG, "isConfigured() = " + mConfigured);
        return mConfigured;
    }

    /**
     * Asks the SDK to show the placement without checking configuration or availability. The
     * outcome arrives later through the rewarded listener; the returned 1 is constant.
     */
    public int showAd(String PlacementName) {
        if (DEBUG) Log.d(TAG, "showAd: " + PlacementName);

        IronSource.showRewardedVideo(PlacementName);

        return 1;
    }

    /**
     * Three states: "unknown" before configure, "active" when a video is loaded and this placement
     * is not capped, otherwise "loading". A capped placement therefore reads "loading" even when a
     * video is ready.
     */
    public String getAdStatus(String placement_name) {
        if (!mConfigured) {
            return "unknown";
        }

        return IronSource.isRewardedVideoAvailable() && !IronSource.isRewardedVideoPlacementCapped(placement_name) ? "active" : "loading";
    }


    // Ad Availability Change Result to Native Layer
    public static final int ANDROID_IRONSOURCE_REWARDED_AD_AVAILABILITY_CHANGE = 1;
    /**
     * Each value tags one bundle kind built above: 2 from getPlacementAvailable, 3 on open, 4 on
     * close, 5 on reward, 6 on show failure.
     */
    public static final int ANDROID_IRONSOURCE_PLACEMENT_AVAILABLE = 2;
    public static final int ANDROID_IRONSOURCE_ACTION_STARTED = 3;
    public static final int ANDROID_IRONSOURCE_ACTION_FINISHED = 4;
    public static final int ANDROID_IRONSOURCE_ACTION_REWARD = 5;
    public static final int ANDROID_IRONSOURCE_ACTION_FAILED = 6;


    private static final String TAG = IronSourceGlue.class.getSimpleName();
    private boolean mConfigured = false;
    private Activity mActivity;
    private String mCustomID;
    /**
     * Null until onCreate. It is filled by callConfigure and walked on every availability change.
     */
    private List<String> mPlacementNames = null;
}
