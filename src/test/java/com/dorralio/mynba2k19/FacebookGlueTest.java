/*
 * Robolectric tests that drive CDFacebookGlue on a launched StaticLibLoader activity and check
 * what it hands back, either as return values or as deliveries that ShadowCDAndroidNativeCalls
 * records under numeric keys. Each test gets a fresh activity with the glue's onCreate already
 * run, so the SDK is initialised before any glue call. HTTPS traffic is sent through a closed
 * loopback proxy, so anything that reaches the network fails locally.
 */
package com.dorralio.mynba2k19;

import static com.dorralio.mynba2k19.engine.ShadowCDAndroidNativeCalls.delivered;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import com.dorralio.mynba2k19.engine.ShadowCDAndroidNativeCalls;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FacebookGlueTest
{
	private Activity activity;
	/**
	 * JUnit makes a new test object for each test method, so every test starts with an unused
	 * glue.
	 */
	private final CDFacebookGlue glue = new CDFacebookGlue();

	/** The SDK's calls to its servers go to a closed loopback port. */
	@BeforeClass
	public static void loopbackOnly()
	{
		// System properties hold for the rest of the JVM's run, not only while this class runs.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "9");
	}

	@Before
	public void engineCreatesTheGlue()
	{
		// Set up before the activity is built, so the shadow's simulated device is in place when
		// StaticLibLoader starts.
		ShadowCDAndroidNativeCalls.presentArm64Device();
		activity = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
		glue.onCreate(activity, null, "100000000000000");
	}

	@Test
	public void loginStartsTheSdkLoginActivityAndACancelDeniesThePermissions()
	{
		assertTrue(FacebookSdk.isInitialized());
		assertEquals(activity.getString(R.string.facebook_app_id), FacebookSdk.getApplicationId());

		// An interactive login does not log in directly: it starts the SDK's FacebookActivity for
		// a result.
		glue.authorize(false);
		IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());

		// The permission request starts another login activity; its request code is fed back below
		// so the glue sees its own result.
		glue.requestPermissions(new String[] { "user_friends" }, false);
		login = shadowOf(activity).getNextStartedActivityForResult();
		// A cancelled result with no data makes the glue report the permissions as not granted, as
		// a single false under key 28.
		glue.onActivityResult(activity, login.requestCode, Activity.RESULT_CANCELED, null);
		assertEquals(List.of(false), delivered(28));
	}

	@Test
	public void withoutATokenNothingIsAskedOfTheServer()
	{
		// A silent login with no current token starts no activity; it only delivers the reason
		// text under key 6.
		glue.authorize(true);
		assertEquals(List.of("Silent login, token is null or expired"), delivered(6));
		// With no token the request returns an empty string instead of contacting the server, and
		// logout still reports "true".
		assertEquals("", glue.request("me"));
		assertEquals("true", glue.logout());
		glue.openFriendPicker("Friends", true);
		assertEquals(List.of(false), delivered(29));
	}

	/** Graph requests fail here before any response body, as they do with no connection. */
	@Test
	public void aRequestWithoutAResponseBodyReturnsTheErrorText()
	{
		// A current token is set so request() takes the network path instead of returning the
		// empty string.
		AccessToken.setCurrentAccessToken(new AccessToken("token", FacebookSdk.getApplicationId(), "10", null, null, null, null, null, null));
		try
		{
			// The returned text is the exception's text, so it begins with the package of the
			// java.net exception that was thrown.
			assertTrue(glue.request("me").startsWith("java.net."));
			assertTrue(glue.request("me", new Bundle(), "GET", null).startsWith("java.net."));
		}
		finally
		{
			// Logging out in finally clears the token even when an assertion fails, so it cannot
			// reach other tests.
			glue.logout();
		}
	}

	@Test
	public void eventsAreLoggedOnlyAfterNewLogger()
	{
		// Debug mode plus the APP_EVENTS behaviour makes the SDK write each app event to the log,
		// which created() counts.
		FacebookSdk.setIsDebugEnabled(true);
		FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
		glue.logEvent("level_up", null);
		// Before newLogger no event reaches the SDK, so the log holds no level_up entry.
		assertEquals(0, created("level_up"));
		glue.newLogger();
		Bundle params = new Bundle();
		params.putString("level", "2");
		glue.logEvent("level_up", params);
		assertEquals(1, created("level_up"));
	}

	private static long created(String event)
	{
		// Counts log lines under the SDK's app-events tag whose message holds the quoted name; for
		// level_up it searches for "\"level_up\"", so a longer event name that merely contains it
		// is not counted.
		return ShadowLog.getLogsForTag("FacebookSDK.AppEvents").stream().filter(l -> l.msg.contains("\"" + event + "\"")).count();
	}
}
