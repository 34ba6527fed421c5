/*
 * Called from an activity's onCreate to read the current Firebase token into the shared
 * CDFCMInstanceIdService.pushID and hand it to native code at once, without waiting for a token
 * refresh.
 */
package com.dorralio.mynba2k19.firebase;

import android.app.Activity;
import android.os.Bundle;

import com.dorralio.mynba2k19.CDAndroidJavaUtils;
import com.dorralio.mynba2k19.CDAndroidNativeCalls;
import com.google.firebase.iid.FirebaseInstanceId;

public class CDFirebaseCloudMessagingGlue
{
	private final String TAG = CDAndroidJavaUtils.class.getSimpleName();
	private static final boolean DEBUG = false;
	/**
	 * Held by this glue instance, not statically, so a destroyed activity goes with its glue.
	 */
	private Activity mActivity = null;

	public void onCreate(Activity activity, Bundle savedInstanceState)
	{
		mActivity = activity;

		// The catch covers only Exception, which it drops silently; errors such as
		// UnsatisfiedLinkError from the native call still propagate.
		try
		{
			CDFCMInstanceIdService.pushID =  FirebaseInstanceId.getInstance().getToken();
			// A null or empty token is stored but not delivered.
			if(CDFCMInstanceIdService.pushID != null && !CDFCMInstanceIdService.pushID.isEmpty())
				CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_FCM_REGISTERED, CDFCMInstanceIdService.pushID);
		}
    	catch (Exception ex)
		{
		}
	}
}
