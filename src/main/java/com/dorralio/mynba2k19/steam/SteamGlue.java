/*
 * Starts the Steam sign-in screen and hands its result to native code. signin launches
 * SteamWebViewActivity for a result under REQUEST_CODE. The host must forward onActivityResult,
 * which passes the returned "steamBundle" extra to CDAndroidNativeCalls.deliverBundle on the Steam
 * channel. onCreate must run first to store the Activity.
 */
package com.dorralio.mynba2k19.steam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorralio.mynba2k19.CDAndroidNativeCalls;

public class SteamGlue {
    private static final boolean DEBUG = false;

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        mActivity = activity;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(Activity activity, int requestCode, int responseCode, Intent intent) {
        if (requestCode == REQUEST_CODE) {
            // Without a returned Intent, as when the user backs out, a null bundle is still
            // delivered, so native code hears of every finish.
            Bundle dataToSend = null;
            if (intent != null) {
                dataToSend = intent.getBundleExtra("steamBundle");
            }

            CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_STEAM, dataToSend);
        }
    }

    public void signin(boolean silent) {
        Intent intent = new Intent(mActivity, SteamWebViewActivity.class);
        intent.setAction(ACTION_SIGN_IN);
        intent.putExtra("silent", silent);
        mActivity.startActivityForResult(intent, REQUEST_CODE);
    }

    public static final int ACTION_ON_AUTHENTICATION_COMPLETE = 1;


    private static final String TAG = SteamGlue.class.getSimpleName();

    public static final String ACTION_SIGN_IN = "com.dorralio.mynba2k19.steam.SIGN_IN";

    private Activity mActivity;

    public static final int REQUEST_CODE = 0x6200;
}
