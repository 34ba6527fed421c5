/*
 * Checks the intents StaticLibLoader starts under Robolectric. The cases are opening a link either
 * in CDWebViewActivity or in an external viewer, looking up browser and mail handlers, sending a
 * mail with an attachment, and sharing text. Each test reads what the activity started from its
 * ShadowActivity, so each assertion consumes the next started intent in order.
 */
package com.dorralio.mynba2k19;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.dorralio.mynba2k19.engine.ShadowCDAndroidNativeCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
	private StaticLibLoader loader;
	/**
	 * Holds the queue of intents the loader started; getNextStartedActivity removes them one at a
	 * time.
	 */
	private ShadowActivity shadow;

	@Before
	public void launch() {
		ShadowCDAndroidNativeCalls.presentArm64Device();
		loader = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
		shadow = shadowOf(loader);
	}

	@Test
	public void openWebBrowserEmbeddedOrExternal() {
		// Passing true asks for the embedded page. The intent names CDWebViewActivity, which is
		// then launched with that intent to check that its WebView loaded the same URL.
		assertTrue(loader.openWebBrowser("http://127.0.0.1/help", true));
		Intent embedded = shadow.getNextStartedActivity();
		assertEquals(CDWebViewActivity.class.getName(), embedded.getComponent().getClassName());
		CDWebViewActivity page = Robolectric.buildActivity(CDWebViewActivity.class, embedded).setup().get();
		WebView web = page.findViewById(R.id.webview);
		assertEquals("http://127.0.0.1/help", shadowOf(web).getLastLoadedUrl());

		loader.openWebBrowser("http://127.0.0.1/shop", false);
		Intent external = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, external.getAction());
		// No component means an implicit ACTION_VIEW, left for the system to resolve.
		assertNull(external.getComponent());
		assertEquals(Uri.parse("http://127.0.0.1/shop"), external.getData());

		// No app views the link: the launch fails without taking the game down.
		shadowOf(loader.getApplication()).checkActivities(true);
		assertTrue(loader.openWebBrowser("http://127.0.0.1/news", false));
		// With checkActivities on, the unresolved start throws instead of being recorded, so no
		// intent is queued even though openWebBrowser returned true.
		assertNull(shadow.getNextStartedActivity());
	}

	@Test
	public void browserAndMailClientAreLookedUp() {
		// The package manager starts with no handlers, so both lookups fail until a ResolveInfo is
		// registered for a matching intent.
		assertFalse(loader.hasBrowserIntent("http://127.0.0.1/"));
		assertFalse(loader.isMailClientPresent());
		ResolveInfo client = new ResolveInfo();
		client.activityInfo = new ActivityInfo();
		client.activityInfo.packageName = "org.example.client";
		client.activityInfo.name = "Client";
		shadowOf(loader.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/")), client);
		// Registering the client for this exact intent, ACTION_SEND_MULTIPLE with type
		// message/rfc822, is what turns isMailClientPresent true.
		shadowOf(loader.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("message/rfc822"), client);
		assertTrue(loader.hasBrowserIntent("http://127.0.0.1/"));
		assertTrue(loader.isMailClientPresent());
	}

	@Test
	public void sendEmailAttachesTheInfoThroughTheProvider() throws Exception {
		// The fourth argument becomes the attachment's content. The test follows the stream URI
		// back to a file under getExternalFilesDir and reads build 42 from it as UTF-8.
		loader.sendEmail("Report", "Body", "help@example.org", "build 42");
		Intent chooser = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("help@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		// The attachment is a content URI under the app's provider, with external_files as its
		// first path segment, not a file URI.
		assertEquals("content", attachment.getScheme());
		assertEquals("com.dorralio.mynba2k19.provider", attachment.getAuthority());
		assertEquals("external_files", attachment.getPathSegments().get(0));
		File file = new File(loader.getExternalFilesDir(null), attachment.getLastPathSegment());
		assertEquals("build 42", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
	}

	@Test
	public void shareTextStartsAChooser() {
		loader.shareText("Final score 101-99", "Share with");
		Intent chooser = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The second argument becomes the chooser's title, while the text travels inside the
		// wrapped ACTION_SEND.
		assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Final score 101-99", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
