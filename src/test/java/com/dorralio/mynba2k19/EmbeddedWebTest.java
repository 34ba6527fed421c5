/*
 * Tests CDEmbeddedWebView, the fragment StaticLibLoader hosts when the engine opens an in-game
 * browser. open requests the browser and returns the fragment once the main looper has run. The
 * test then drives the fragment's WebViewClient by hand. It reads open, close and auth state from
 * the last bundle delivered on 55, and link events from the recorded onEmbeddedBrowserEvent calls.
 */
package com.dorralio.mynba2k19;

import static com.dorralio.mynba2k19.engine.ShadowCDAndroidNativeCalls.calls;
import static com.dorralio.mynba2k19.engine.ShadowCDAndroidNativeCalls.delivered;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.dorralio.mynba2k19.engine.ShadowCDAndroidNativeCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EmbeddedWebTest {
	private StaticLibLoader loader;

	@Before
	public void launch() {
		ShadowCDAndroidNativeCalls.presentArm64Device();
		loader = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
	}

	private CDEmbeddedWebView open(String url) {
		assertTrue(CDEmbeddedWebView.openEmbeddedWebBrowser(loader, url, "", "", 0, 0, 100, 80));
		shadowOf(Looper.getMainLooper()).idle();
		return (CDEmbeddedWebView) loader.getSupportFragmentManager().getFragments().get(0);
	}

	private static Bundle last55() {
		// Returns the latest state bundle; earlier ones stay in the list.
		return (Bundle) delivered(55).get(delivered(55).size() - 1);
	}

	@Test
	public void engineOpensFollowsAndClosesTheEmbeddedBrowser() {
		CDEmbeddedWebView browser = open("http://127.0.0.1/news");
		ShadowWebView web = shadowOf(browser.mWebView);
		assertSame(loader.getCurrentView(), browser.getView().getParent());
		assertEquals("http://127.0.0.1/news", web.getLastLoadedUrl());
		// The view stays hidden until the page finishes loading; it then turns visible and reports
		// isOpen 1.
		assertEquals(View.GONE, browser.getView().getVisibility());

		web.getWebViewClient().onPageFinished(browser.mWebView, "http://127.0.0.1/news");
		assertEquals(View.VISIBLE, browser.getView().getVisibility());
		assertEquals(1, last55().getInt("isOpen"));

		// A followed link is taken over: the engine is told with event 0 and the URL, and the
		// browser then loads the URL itself.
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(browser.mWebView, "http://127.0.0.1/story"));
		assertEquals(Arrays.asList(0, "http://127.0.0.1/story"), Arrays.asList(calls("onEmbeddedBrowserEvent").get(0).args));
		assertEquals("http://127.0.0.1/story", web.getLastLoadedUrl());

		CDEmbeddedWebView.closeEmbeddedWebBrowser();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, last55().getInt("isOpen"));
		assertTrue(loader.getSupportFragmentManager().getFragments().isEmpty());
	}

	@Test
	public void anHttpErrorClosesWithAuthFailed() {
		CDEmbeddedWebView browser = open("http://127.0.0.1/private");
		WebView view = browser.mWebView;
		// An HTTP error closes the browser at once, reporting authFailed 1 with isOpen 0.
		shadowOf(view).getWebViewClient().onReceivedHttpError(view, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, last55().getInt("authFailed"));
		assertEquals(0, last55().getInt("isOpen"));
		assertTrue(loader.getSupportFragmentManager().getFragments().isEmpty());
		// Closing again afterwards delivers nothing more, so the count stays the same.
		int deliveries = delivered(55).size();
		CDEmbeddedWebView.closeEmbeddedWebBrowser();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(deliveries, delivered(55).size());
	}
}
