/*
 * Drives CDSonyCompGlue end to end against a local ConsoleNetworkStandIn server and, for the
 * connect test, a ConsoleStandIn, running the activities the library starts by hand under
 * Robolectric. Class-wide system properties point the library at the server and at 127.0.0.1. Each
 * test launches StaticLibLoader and signs alice in on the server. Glue calls start activities for
 * result, and run executes them. It then feeds the result through the engine's recorded
 * onActivityResult into the glue and returns the latest bundle delivered on 52, whose requestCode
 * tells which call answered.
 */
package com.dorralio.mynba2k19;

import static com.dorralio.mynba2k19.engine.ShadowCDAndroidNativeCalls.delivered;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.dorralio.mynba2k19.companion.ConsoleNetworkStandIn;
import com.dorralio.mynba2k19.companion.ConsoleStandIn;
import com.dorralio.mynba2k19.engine.ShadowCDAndroidNativeCalls;
import com.dorralio.mynba2k19.engine.ShadowCDAndroidNativeCalls.Call;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CompanionGlueTest
{
	private static ConsoleNetworkStandIn network;
	private Activity activity;
	private final CDSonyCompGlue glue = new CDSonyCompGlue();
	/**
	 * Records the class of every activity run starts, so a test can check whether the device list
	 * was shown.
	 */
	private final List<Class<?>> ran = new ArrayList<>();

	@BeforeClass
	public static void startTheNetwork() throws Exception
	{
		network = new ConsoleNetworkStandIn("client-1", "secret-1");
		// alice is listed with 1001 and two further names, which come back as her two friends,
		// with carol second.
		network.addUser("alice", "1001", "bob", "carol");
		network.addUser("bob", "1002");
		// The library reads its server URL and discovery host from these properties. The discovery
		// port is set later, once a console is listening.
		System.setProperty("companionutil.serverUrl", network.url());
		System.setProperty("companionutil.discoveryHost", "127.0.0.1");
	}

	@AfterClass
	public static void stopTheNetwork()
	{
		network.close();
		// Also clears discoveryPort, which only the connect test sets.
		for (String setting : new String[] { "serverUrl", "discoveryHost", "discoveryPort" })
			System.clearProperty("companionutil." + setting);
	}

	@Before
	public void launch()
	{
		ShadowCDAndroidNativeCalls.presentArm64Device();
		activity = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
		network.signIn("alice");
	}

	/** The engine creates the glue, and the host runs the bind request the library starts. */
	private void create(String secret) throws Exception
	{
		// The engine's onCreate starts a bind request for result, which run then executes.
		glue.onCreate(activity, null, false, "client-1", secret);
		run(activity);
	}

	/**
	 * Runs the next activity started for result on parent as the host does (with the ones it starts
	 * in turn, picking a console list's first entry) and returns its result to parent; what
	 * StaticLibLoader gets goes on through the engine to the glue, as the engine does.
	 */
	private Bundle run(Activity parent) throws Exception
	{
		// Idles first so the start the glue posted has happened before the queue is read.
		shadowOf(Looper.getMainLooper()).idle();
		IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
		// Builds the started activity from the class name in its intent, passing the intent so its
		// extras reach onCreate.
		Activity child = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class), started.intent).setup().get();
		ran.add(child.getClass());
		// Loops until the child finishes, for at most 60 seconds, 5 ms apart. Nested starts are
		// run recursively with the child as parent, and a ListActivity is made to pick entry 0.
		for (long end = System.currentTimeMillis() + 60000; !child.isFinishing() && System.currentTimeMillis() < end; Thread.sleep(5)) {
			if (shadowOf(child).peekNextStartedActivityForResult() != null)
				run(child);
			else if (child instanceof ListActivity)
				((ListActivity) child).getListView().performItemClick(null, 0, 0);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Hands the child's result code and intent to the parent under the request code it was
		// started with.
		shadowOf(parent).callOnActivityResult(started.requestCode, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		// Only the top-level call goes on to the glue; nested results stay with their parent
		// activity.
		if (parent != activity)
			return null;
		// Takes the last onActivityResult the engine recorded and replays its arguments into the
		// glue.
		List<Call> results = ShadowCDAndroidNativeCalls.calls("onActivityResult");
		Object[] args = results.get(results.size() - 1).args;
		glue.onActivityResult((Activity) args[0], (Integer) args[1], (Integer) args[2], (Intent) args[3]);
		List<Object> bundles = delivered(52);
		return (Bundle) bundles.get(bundles.size() - 1);
	}

	@Test
	public void bindSetsTheInitialInfoOnce() throws Exception
	{
		create("secret-1");
		Bundle bound = (Bundle) delivered(52).get(0);
		// The bind answer carries request code 514 and a manager result of -1, which is
		// Activity.RESULT_OK.
		assertEquals(514, bound.getInt("requestCode"));
		assertEquals(-1, bound.getInt("managerResult"));
		assertTrue(bound.getBoolean("initialInfoSet"));

		// Replaying the same request code shows that initialInfoSet is true only for the first
		// bind.
		glue.onActivityResult(activity, 514, Activity.RESULT_OK, null);
		assertFalse(((Bundle) delivered(52).get(1)).getBoolean("initialInfoSet"));
	}

	@Test
	public void signinAndSigninAsAnotherUser() throws Exception
	{
		glue.onCreate(activity, null, false, "client-1", "secret-1");
		// Before the bind result has come back, signin returns false.
		assertFalse(glue.signin());
		run(activity);

		assertTrue(glue.signin());
		Bundle signedIn = run(activity);
		assertEquals(516, signedIn.getInt("requestCode"));
		assertEquals(-1, signedIn.getInt("errorCode"));
		assertEquals("alice", signedIn.getString("onlineID"));
		// The token is checked on the server, which maps it back to the user it was issued to.
		assertEquals("alice", network.userOf(signedIn.getString("accessToken")));
		assertTrue(glue.isSignedIn());

		// Switching the server's signed-in user makes signinAsAnotherUser answer as bob on request
		// code 517.
		network.signIn("bob");
		assertTrue(glue.signinAsAnotherUser());
		Bundle other = run(activity);
		assertEquals(517, other.getInt("requestCode"));
		assertEquals("bob", other.getString("onlineID"));
		assertEquals("bob", network.userOf(other.getString("accessToken")));
	}

	@Test
	public void aRefusedSigninGivesTheServersErrorAndNoUser() throws Exception
	{
		create("wrong secret");
		glue.signin();
		Bundle refused = run(activity);
		assertNotEquals(-1, refused.getInt("errorCode"));
		// The server's refusal is passed through as this detail code, with an empty online ID and
		// token.
		assertEquals(0x82000000 | 4102, refused.getInt("detailErrorCode"));
		assertEquals("", refused.getString("onlineID"));
		assertEquals("", refused.getString("accessToken"));
		assertFalse(glue.isSignedIn());
	}

	private int friends() throws Exception
	{
		glue.getFriends();
		// getFriends runs asynchronously, so the status is polled, with the main looper idled, for
		// as long as it reads 5; the value it settles on is returned.
		while (glue.getFriendsAsyncStatus() == 5) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		return glue.getFriendsAsyncStatus();
	}

	@Test
	public void friendsOfTheSignedInUser() throws Exception
	{
		create("secret-1");
		// Without a sign-in the fetch settles on 0, and after one it settles on 4 with the friend
		// list JSON.
		assertEquals(0, friends());

		glue.signin();
		run(activity);
		assertEquals(4, friends());
		JSONObject json = new JSONObject(glue.getFriendsRespondJSON());
		assertEquals(2, json.getJSONArray("friendList").length());
		assertEquals("carol", json.getJSONArray("friendList").getJSONObject(1).getString("onlineId"));

		// Once the server expires its tokens, the same fetch falls back to 0.
		network.expireTokens();
		assertEquals(0, friends());
	}

	@Test
	public void aRateLimitedFriendListStaysPendingAndIsAskedAgainAfterTheServersWait() throws Exception
	{
		create("secret-1");
		glue.signin();
		run(activity);
		// first the web API's base URL look-up, then the friend list itself is refused once
		for (String limited : new String[] { "/baseUrls/", "/userProfile/" }) {
			// The server refuses the next request on that path once. friends still ends at 4, but
			// only after the server's wait of at least a second.
			network.rateLimitNext(limited, 1);
			long start = System.currentTimeMillis();
			assertEquals(limited, 4, friends());
			assertTrue(limited, System.currentTimeMillis() - start >= 1000);
		}
		assertEquals(2, new JSONObject(glue.getFriendsRespondJSON()).getJSONArray("friendList").length());
	}

	@Test
	public void connectWakesTheConsoleStartsTheGameAndDisconnects() throws Exception
	{
		create("secret-1");
		glue.signin();
		run(activity);
		try (ConsoleStandIn console = new ConsoleStandIn("host-1", "Living room", "1001", false, "CUSA00001", "Other game", "CUSA00002", "The game")) {
			// a console takes seconds to leave standby after the wake-up packet
			console.setWakeDelay(3000);
			// The console listens on its own port, which the library learns through the
			// discoveryPort property.
			System.setProperty("companionutil.discoveryPort", String.valueOf(console.discoveryPort()));
			// Of the two listed titles, only CUSA00002 is among the console's, and it is the one
			// reported and running afterwards.
			glue.addToTitleIdList("CUSA09999");
			glue.addToTitleIdList("CUSA00002");
			glue.connectAndStartGame();
			Bundle connected = run(activity);
			assertEquals(511, connected.getInt("requestCode"));
			assertEquals(-1, connected.getInt("errorCode"));
			assertEquals("127.0.0.1", connected.getString("ip"));
			assertEquals("Living room", connected.getString("name"));
			assertEquals("The game", connected.getString("runningAppName"));
			assertEquals("CUSA00002", connected.getString("connectableGameNpTitleId"));
			assertTrue(connected.getBoolean("isConnectableGame"));
			assertTrue(console.isAwake());
			assertEquals("CUSA00002", console.runningTitleId());
			// The device list ran, and run picked its first entry.
			assertTrue(ran.contains(com.ralverio.companionutil.CompanionUtilDeviceListActivity.class));

			// the console is remembered: no list this time
			ran.clear();
			glue.connectAndStartGame();
			assertEquals(-1, run(activity).getInt("errorCode"));
			assertFalse(ran.contains(com.ralverio.companionutil.CompanionUtilDeviceListActivity.class));

			// onDestroy starts two requests in no fixed order, so both results are collected and
			// their request codes compared as a set.
			glue.onDestroy();
			Bundle first = run(activity), second = run(activity);
			assertEquals(Set.of(513, 515), Set.of(first.getInt("requestCode"), second.getInt("requestCode")));
			assertEquals(-1, first.getInt("managerResult"));
			assertEquals(-1, second.getInt("managerResult"));
		}
		// Once the console is closed, connecting again reports an error.
		glue.connectAndStartGame();
		assertNotEquals(-1, run(activity).getInt("errorCode"));
	}
}
