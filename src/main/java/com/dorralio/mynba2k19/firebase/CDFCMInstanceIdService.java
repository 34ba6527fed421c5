/*
 * Receives refreshed Firebase instance tokens, keeps the latest one in pushID, and forwards a
 * non-empty token to native code once the shared library is loaded.
 */
package com.dorralio.mynba2k19.firebase;

import android.util.Log;

import com.dorralio.mynba2k19.CDAndroidNativeCalls;
import com.dorralio.mynba2k19.LifeCycleEvents;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class CDFCMInstanceIdService extends FirebaseInstanceIdService
{
	/**
	 * Shared static token, also written by CDFirebaseCloudMessagingGlue.onCreate; it starts empty
	 * and may hold null after a refresh.
	 */
	public static String pushID = "";
	private static final String TAG = FirebaseInstanceId.class.getSimpleName();
	private static final boolean DEBUG = false;

    @Override
    public void onTokenRefresh()
    {
    	pushID = FirebaseInstanceId.getInstance().getToken();

    	// pushID is updated even when nothing is delivered. Delivery waits for a loaded library
    	// and a non-empty token.
    	if(LifeCycleEvents.isSharedLibraryLoaded() && pushID != null && !pushID.isEmpty())
    	{
    		try
    		{
    			// Either failure is only logged, so a refresh never crashes the service.
    			CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_FCM_REGISTERED, pushID);
    		}
    		catch (UnsatisfiedLinkError e)
    		{
    			Log.e(TAG, "UnsatisfiedLinkError while attempting to pass Firebase push token to the game.");
    		}
			catch (Exception ex)
			{
    			Log.e(TAG, "Exception while attempting to pass Firebase push token to the game.");
				ex.printStackTrace();
			}
    	}
    }
}
