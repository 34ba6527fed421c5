package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Small working replacement for Firebase's FirebaseInstanceIdService, which no served version of
 * firebase-iid holds: a service that calls onTokenRefresh() when it is started with the
 * token-refresh intent (action com.google.firebase.INSTANCE_ID_EVENT), then stops.
 */
public class FirebaseInstanceIdService extends Service
{
	private static final String ACTION_TOKEN_REFRESH = "com.google.firebase.INSTANCE_ID_EVENT";

	public void onTokenRefresh()
	{
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_TOKEN_REFRESH.equals(intent.getAction()))
			onTokenRefresh();
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
