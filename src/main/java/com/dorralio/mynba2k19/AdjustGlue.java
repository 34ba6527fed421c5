/*
 * Connects the Adjust attribution SDK to the game. onCreate configures and starts the SDK, and
 * registers a listener that packs every attribution change into a Bundle and hands it to native
 * code under ANDROID_DELIVER_ADJUST_ATTRIBUTION. onResume and onPause forward lifecycle changes,
 * and event reports named events.
 */
package com.dorralio.mynba2k19;

import android.app.Activity;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.OnAttributionChangedListener;

public class AdjustGlue {
    private static final String TAG = "AdjustGlue";
    private static final boolean DEBUG = BuildConfig.DEBUG;

    private Activity mActivity = null;

    public  void onCreate (Activity activity, Bundle extras, String appToken, boolean sandbox, long secret, long info1, long info2, long info3, long info4) {
        mActivity = activity;
        String environment;
        // The sandbox flag alone picks the Adjust environment, so a sandbox build and a production
        // build differ only in this argument.
        if (sandbox) {
            environment = AdjustConfig.ENVIRONMENT_SANDBOX;
        } else {
            environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
        }
        AdjustConfig config = new AdjustConfig(activity, appToken, environment);
        // A secret of 0 leaves the config without an app secret; any other value is passed on
        // together with its four info values.
        if (secret != 0) {
            config.setAppSecret(secret, info1, info2, info3, info4);
        }
        // The listener runs whenever Adjust reports new attribution, not only during onCreate, so
        // native code must be ready to receive the Bundle at any later time.
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution attribution) {
                Bundle dataToSend = new Bundle();
                dataToSend.putString("Adjust Adgroup", attribution.adgroup);
                dataToSend.putString("Adjust Creative", attribution.creative);
                dataToSend.putString("Adjust Campaign", attribution.campaign);
                dataToSend.putString("Adjust Network", attribution.network);
                dataToSend.putString("Adjust ClickLabel", attribution.clickLabel);
                dataToSend.putString("Adjust TrackerName", attribution.trackerName);
                dataToSend.putString("Adjust TrackerToken", attribution.trackerToken);
                CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_ADJUST_ATTRIBUTION, dataToSend);
            }
        });
        Adjust.onCreate(config);
    }

    public void onResume() {
        Adjust.onResume();
    }

    public void onPause() {
        Adjust.onPause();
    }

    public void event(String name, double price, String currencyCode) {
        AdjustEvent event = new AdjustEvent(name);
        // Revenue is attached only when a non-empty currency code is given; for example,
        // event("buy", 4.99, null) tracks the event but drops the price.
        if (null != currencyCode && currencyCode.length() > 0) {
            event.setRevenue(price, currencyCode);
        }
        Adjust.trackEvent(event);
    }

}
