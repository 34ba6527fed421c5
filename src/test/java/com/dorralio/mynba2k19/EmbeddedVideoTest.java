/*
 * Tests CDEmbeddedVideoView's static controls as the engine drives them. The engine creates a
 * fragment over StaticLibLoader's current view, plays, seeks and pauses, passes texture frames on,
 * and closes the video. A temporary file registered with ShadowMediaPlayer as a 60-second clip is
 * used as the video. Open and close state is read from bundles delivered on 56, and frames are
 * read from 58. The second test checks that an activity restart keeps the video, and that a close
 * still pending on the UI thread does not remove a newly created one.
 */
package com.dorralio.mynba2k19;

import static com.dorralio.mynba2k19.engine.ShadowCDAndroidNativeCalls.delivered;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import com.dorralio.mynba2k19.engine.ShadowCDAndroidNativeCalls;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EmbeddedVideoTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Bundle clipAt(int startAt) throws Exception {
		File video = tmp.newFile();
		// These are a few bytes so the path exists; the duration comes from the media info
		// registered for that path.
		Files.write(video.toPath(), new byte[] { 0, 0, 0, 8, 'f', 'r', 'e', 'e' });
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		Bundle extras = new Bundle();
		extras.putString("url", video.getPath());
		// startAt is in seconds: 2 gives a start position of 2000 ms.
		extras.putInt("startAt", startAt);
		return extras;
	}

	@Test
	public void engineCreatesDrivesAndClosesTheEmbeddedVideo() throws Exception {
		ShadowCDAndroidNativeCalls.presentArm64Device();
		StaticLibLoader loader = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
		CDSurfaceTexture texture = new CDSurfaceTexture(1);
		// The texture is set before creation, so that the frame posted later on this texture is
		// delivered on 58.
		CDEmbeddedVideoView.setSurfaceTexture(texture);

		CDEmbeddedVideoView.createVideo(loader, clipAt(2), 10, 20, 160, 90);
		idle();

		CDEmbeddedVideoView fragment = (CDEmbeddedVideoView) loader.getSupportFragmentManager().getFragments().get(0);
		// The fragment's view sits inside the loader's current view, with a GLVideoView as its
		// first child.
		assertSame(loader.getCurrentView(), fragment.getView().getParent());
		assertTrue(((ViewGroup) fragment.getView()).getChildAt(0) instanceof GLVideoView);
		assertEquals(1, ((Bundle) delivered(56).get(0)).getInt("isOpen"));
		assertEquals(60000, CDEmbeddedVideoView.getDuration());
		assertEquals(2000, CDEmbeddedVideoView.getPosition());

		CDEmbeddedVideoView.play();
		assertTrue(CDEmbeddedVideoView.isPlaying());
		// Advancing the looper clock by one second moves playback from 2000 ms to 3000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(3000, CDEmbeddedVideoView.getPosition());
		CDEmbeddedVideoView.seek(30000);
		idle();
		assertEquals(30000, CDEmbeddedVideoView.getPosition());
		CDEmbeddedVideoView.pause();
		assertFalse(CDEmbeddedVideoView.isPlaying());

		// A frame queued into the texture reaches the engine on 58.
		ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
				ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
		idle();
		assertEquals(texture, delivered(58).get(0));

		CDEmbeddedVideoView.closeEmbeddedVideo();
		idle();
		assertEquals(0, ((Bundle) delivered(56).get(1)).getInt("isOpen"));
		assertTrue(loader.getSupportFragmentManager().getFragments().isEmpty());
		// Once the video is closed, the duration reads -1.
		assertEquals(-1, CDEmbeddedVideoView.getDuration());
	}

	@Test
	public void aRestartKeepsTheVideoAndALateCloseKeepsTheNextOne() throws Exception {
		ShadowCDAndroidNativeCalls.presentArm64Device();
		ActivityController<StaticLibLoader> controller = Robolectric.buildActivity(StaticLibLoader.class).setup();
		StaticLibLoader loader = controller.get();
		CDEmbeddedVideoView.createVideo(loader, clipAt(2), 10, 20, 160, 90);
		idle();
		CDEmbeddedVideoView.seek(30000);
		// A full stop and restart of the activity; the position survives, and only one open
		// delivery exists, so the video was not recreated.
		controller.pause().stop().restart().start().resume();
		idle();
		assertEquals(30000, CDEmbeddedVideoView.getPosition());
		assertEquals(1, delivered(56).size());

		// The engine's thread closes the video and opens another before the UI thread runs the close.
		Thread engine = new Thread(CDEmbeddedVideoView::closeEmbeddedVideo);
		engine.start();
		engine.join();
		// The late close leaves this new video in place: afterwards there is one fragment, and it
		// has the new clip's duration.
		CDEmbeddedVideoView.createVideo(loader, clipAt(0), 10, 20, 160, 90);
		idle();
		assertEquals(1, loader.getSupportFragmentManager().getFragments().size());
		assertEquals(60000, CDEmbeddedVideoView.getDuration());
		CDEmbeddedVideoView.closeEmbeddedVideo();
		idle();
	}
}
