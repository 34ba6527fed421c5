/*
 * Drives SteamGlue's sign-in through SteamWebViewActivity. signin starts that activity, and the
 * test builds it from the started intent and reads the OpenID login URL its WebView loaded. The
 * test then calls the WebViewClient directly: only the URL that starts with realm + "redirect" is
 * overridden, which finishes the page. The page's result is passed back through onActivityResult
 * and checked under 54.
 */
package com.dorralio.mynba2k19.steam;

import static com.dorralio.mynba2k19.engine.ShadowCDAndroidNativeCalls.delivered;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorralio.mynba2k19.R;
import com.dorralio.mynba2k19.StaticLibLoader;
import com.dorralio.mynba2k19.engine.ShadowCDAndroidNativeCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SteamSigninTest {
	private StaticLibLoader loader;
	/**
	 * JUnit makes a new instance for each test, so each test gets its own glue.
	 */
	private SteamGlue glue = new SteamGlue();

	@Before
	public void launch() {
		ShadowCDAndroidNativeCalls.presentArm64Device();
		loader = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
		glue.onCreate(loader, null);
	}

	@Test
	public void signinReturnsTheRealmRedirectOn54() {
		glue.signin(false);
		// A non-silent sign-in starts the page for a result under REQUEST_CODE.
		ShadowActivity.IntentForResult started = shadowOf(loader).getNextStartedActivityForResult();
		assertEquals(SteamGlue.REQUEST_CODE, started.requestCode);
		SteamWebViewActivity page = Robolectric.buildActivity(SteamWebViewActivity.class, started.intent).setup().get();
		WebView web = page.findViewById(R.id.webview);
		Uri login = Uri.parse(shadowOf(web).getLastLoadedUrl());
		assertEquals("/openid/login", login.getPath());
		assertEquals("checkid_setup", login.getQueryParameter("openid.mode"));
		String realm = login.getQueryParameter("openid.realm");
		// return_to is the realm followed by "redirect", which is the prefix the client watches
		// for.
		assertEquals(realm + "redirect", login.getQueryParameter("openid.return_to"));

		WebViewClient client = shadowOf(web).getWebViewClient();
		// Any other URL loads in the WebView as usual, and the page keeps running.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1/login/form"));
		assertFalse(page.isFinishing());
		String redirect = realm + "redirect?openid.mode=id_res";
		assertTrue(client.shouldOverrideUrlLoading(web, redirect));
		assertTrue(page.isFinishing());

		// The finished page's own result code and intent are passed back, so the url delivered is
		// exactly the redirect that was caught.
		glue.onActivityResult(loader, SteamGlue.REQUEST_CODE, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		Bundle result = (Bundle) delivered(54).get(0);
		assertEquals(SteamGlue.ACTION_ON_AUTHENTICATION_COMPLETE, result.getInt("action"));
		assertEquals(Activity.RESULT_OK, result.getInt("responseCode"));
		assertEquals(redirect, result.getString("url"));
	}

	@Test
	public void upLeavesASilentSigninWithoutResult() {
		glue.signin(true);
		// The silent sign-in's page is taken from getNextStartedActivity.
		ActivityController<SteamWebViewActivity> controller = Robolectric.buildActivity(SteamWebViewActivity.class, shadowOf(loader).getNextStartedActivity()).setup();
		SteamWebViewActivity page = controller.get();
		WebView web = page.findViewById(R.id.webview);
		// The silent sign-in asks for checkid_immediate instead of checkid_setup.
		assertEquals("checkid_immediate", Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("openid.mode"));
		// The user leaves a page of the sign-in and comes back to it.
		web.loadUrl("http://127.0.0.1/login/form");
		// Going through stop and restart keeps the page the user was on and does not load the
		// login URL again.
		controller.pause().stop().restart().start().resume();
		assertEquals("http://127.0.0.1/login/form", shadowOf(web).getLastLoadedUrl());
		// The up button is handled, and the page ends without setting a result.
		assertTrue(page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));

		// A request code other than REQUEST_CODE is ignored, so nothing is delivered.
		glue.onActivityResult(loader, SteamGlue.REQUEST_CODE + 1, Activity.RESULT_OK, null);
		assertTrue(delivered(54).isEmpty());
		glue.onActivityResult(loader, SteamGlue.REQUEST_CODE, Activity.RESULT_CANCELED, null);
		// A cancelled result under REQUEST_CODE delivers a single null.
		assertEquals(Collections.singletonList(null), delivered(54));
	}
}
