package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the IronSource SDK's IntegrationHelper (not served): the stand-in SDK mediates no
 * ad network, and validation says so in the log.
 */
public class IntegrationHelper
{
	public static void validateIntegration(Activity activity)
	{
		Log.i("IntegrationHelper", "No ad network adapters are integrated.");
	}
}
