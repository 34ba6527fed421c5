/*
 * Tests CDGooglePlusGlue sign-in and achievements, with Play services availability supplied by the
 * PlayServices shadow through its static sResult. Results come back as deliveries under numeric
 * keys. The silent-sign-in permission is read from the glue's shared preferences, which persist
 * across glue instances within a test. signInAccount puts an account straight into the library's
 * account store. The main looper is idled so that posted callbacks run before the deliveries are
 * checked.
 */
package com.dorralio.mynba2k19;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.dorralio.mynba2k19.engine.ShadowCDAndroidNativeCalls;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.auth.api.signin.internal.zzp;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GooglePlusGlueTest.PlayServices.class)
public class GooglePlusGlueTest
{
	/** The device's Play services: missing unless a test installs them. */
	@Implements(GoogleApiAvailability.class)
	public static class PlayServices
	{
		/**
		 * Static, so the shadow instance Robolectric creates returns whatever the test set; setUp
		 * resets it to missing.
		 */
		static int sResult;

		@Implementation
		public int isGooglePlayServicesAvailable(Context context) { return sResult; }
	}

	private Activity mActivity;

	@Before
	public void setUp()
	{
		// Reset on every test, because the static value would otherwise carry over from the
		// previous test.
		PlayServices.sResult = ConnectionResult.SERVICE_MISSING;
		ShadowCDAndroidNativeCalls.presentArm64Device();
		mActivity = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
		// Cleared so that an account stored by an earlier test cannot let a silent sign-in succeed
		// here.
		zzp.zzd(mActivity).clear();	// the library's store of the signed-in account
	}

	private CDGooglePlusGlue glue()
	{
		// Each call builds a new glue and runs its onCreate, so a second glue in the same test
		// sees only persisted preferences and not the first glue's fields.
		CDGooglePlusGlue glue = new CDGooglePlusGlue();
		glue.onCreate(mActivity, null);
		return glue;
	}

	private boolean silentAllowed()
	{
		// The flag reads false when it was never written; the first test shows that a fresh glue's
		// onCreate leaves it true.
		return mActivity.getSharedPreferences("CDGooglePlusGlue", 0).getBoolean("CDGooglePlusGlue_GooglePlus_Silent", false);
	}

	private void signInAccount() throws Exception
	{
		// The expiration time is the current epoch second plus 3600, so the account is valid for
		// the next hour.
		GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"p1\",\"displayName\":\"Ann\",\"email\":\"ann@example.com\","
			+ "\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600) + "\",\"obfuscatedIdentifier\":\"p1\",\"grantedScopes\":[]}");
		// Stored under the default games options; signIn(true) later finds the account, so these
		// are the options the glue signs in with.
		zzp.zzd(mActivity).zzc(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN, account);
	}

	@Test
	public void withoutPlayServicesOnlyTheErrorDialogShows()
	{
		CDGooglePlusGlue glue = glue();
		assertTrue(silentAllowed());

		glue.initGlue();
		// With Play services missing, initGlue shows the error dialog.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Both interactive and silent sign-in are refused while Play services are missing.
		assertFalse(glue.signIn(false));
		assertFalse(glue.signIn(true));
		glue.loadAchievements(true);
		glue.loadInvitablePlayers();
		shadowOf(Looper.getMainLooper()).idle();
		// No achievement list is delivered under key 40; the only result is a single true under
		// key 44.
		assertTrue(ShadowCDAndroidNativeCalls.delivered(40).isEmpty());
		assertEquals(List.of(true), ShadowCDAndroidNativeCalls.delivered(44));
	}

	@Test
	public void cancelledSignInTurnsSilentSignInOffUntilAnInteractiveOne() throws Exception
	{
		PlayServices.sResult = ConnectionResult.SUCCESS;
		CDGooglePlusGlue glue = glue();
		glue.initGlue();
		glue.loadAchievements(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowCDAndroidNativeCalls.delivered(40).isEmpty());
		// When nobody is signed in, loading achievements delivers -1 under key 41 instead of a
		// list.
		assertEquals(List.of(-1L), ShadowCDAndroidNativeCalls.delivered(41));

		assertTrue(glue.signIn(false));
		// An interactive sign-in starts the library's sign-in hub activity.
		Intent started = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", started.getComponent().getClassName());
		glue.onActivityResult(mActivity, 26141, Activity.RESULT_CANCELED,
			new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
		// A cancelled status delivers true under key 51 and writes the silent flag as false.
		assertEquals(List.of(true), ShadowCDAndroidNativeCalls.delivered(51));
		assertFalse(silentAllowed());

		signInAccount();
		CDGooglePlusGlue next = glue();
		// A new glue reads the false flag and refuses silent sign-in, even though an account is
		// now stored.
		assertFalse(next.signIn(true));
		next.initGlue();
		// An interactive sign-in after initGlue succeeds and writes the flag back to true.
		assertTrue(next.signIn(false));
		assertTrue(silentAllowed());
	}

	@Test
	public void signedInPlayerGetsAchievements() throws Exception
	{
		PlayServices.sResult = ConnectionResult.SUCCESS;
		signInAccount();
		CDGooglePlusGlue glue = glue();
		// The silent sign-in succeeds because the flag is true and a stored, unexpired account
		// exists.
		assertTrue(glue.signIn(true));
		glue.unlockAchievement("a1");
		glue.incrementAchievement("a2", 3);
		shadowOf(Looper.getMainLooper()).idle();
		// The player Bundle under key 37 carries the display name and id taken from the account
		// JSON.
		Bundle player = (Bundle) ShadowCDAndroidNativeCalls.delivered(37).get(0);
		assertEquals("Ann", player.getString("displayName"));
		assertEquals("p1", player.getString("playerId"));
		// Unlocking and incrementing each deliver their achievement id under key 42, in call
		// order.
		assertEquals(List.of("a1", "a2"), ShadowCDAndroidNativeCalls.delivered(42));

		glue.loadAchievements(true);
		shadowOf(Looper.getMainLooper()).idle();
		List<Object> achievements = ShadowCDAndroidNativeCalls.delivered(40);
		Bundle unlocked = (Bundle) achievements.get(0), incremented = (Bundle) achievements.get(1);
		assertEquals("a1", unlocked.getString("id"));
		// An unlocked achievement reports state 0 and no step counts.
		assertEquals(0, unlocked.getInt("state"));
		assertFalse(unlocked.containsKey("currentSteps"));
		// Only the incremental achievement carries step counts; the three steps added above show
		// as currentSteps.
		assertEquals(3, incremented.getInt("currentSteps"));
		assertTrue(incremented.containsKey("totalSteps"));
		List<ShadowCDAndroidNativeCalls.Call> calls = ShadowCDAndroidNativeCalls.calls();
		// After a successful load, the last native call is key 41 with 0L, where the signed-out
		// case delivered -1L.
		assertEquals(List.of(41, 0L), List.of(calls.get(calls.size() - 1).args));
	}
}
