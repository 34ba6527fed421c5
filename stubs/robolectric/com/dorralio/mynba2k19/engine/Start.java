package com.dorralio.mynba2k19.engine;

import com.android.vending.billing.BillingStandInService;
import com.dorralio.mynba2k19.StaticLibLoader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches StaticLibLoader under Robolectric with the engine stand-in, takes it
 * through create, start, resume, pause, stop and destroy, and prints every call that reached the
 * engine. Robolectric's main thread keeps a plain return from ending, hence System.exit.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	public static void main(String[] args)
	{
		org.junit.runner.Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch()
	{
		ShadowCDAndroidNativeCalls.presentArm64Device();
		BillingStandInService.register(RuntimeEnvironment.getApplication());
		Robolectric.buildActivity(StaticLibLoader.class).setup().pause().stop().destroy();
		System.out.println("Calls that reached the engine: " + ShadowCDAndroidNativeCalls.calls().size());
	}
}
