/*
 * Opens CDVideoViewActivity the way the game does. playVideo is called on a launched
 * StaticLibLoader, and the activity it starts is then built. open() stops there, while play() also
 * fires the VideoView's prepared listener. Chapters are held statically, so each test clears them
 * before it opens a video.
 */
package com.dorralio.mynba2k19;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.dorralio.mynba2k19.engine.ShadowCDAndroidNativeCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
	private CDVideoViewActivity video;
	private VideoView view;

	private void play(int startAt) {
		open(startAt);
		// Nothing prepares the video on its own here, so play() fires the listener by hand. Only
		// the failure test leaves the video unprepared.
		shadowOf(view).getOnPreparedListener().onPrepared(null);
	}

	private void open(int startAt) {
		ShadowCDAndroidNativeCalls.presentArm64Device();
		StaticLibLoader loader = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
		Bundle values = new Bundle();
		values.putString("url", "http://127.0.0.1/intro.mp4");
		values.putInt("startAt", startAt);
		values.putString("progressTitle", "Video");
		values.putString("progressLoadingMsg", "Loading");
		CDVideoViewActivity.playVideo(loader, values);
		// The activity is built from the intent playVideo started, so it sees the url, startAt and
		// progress strings put in values.
		video = Robolectric.buildActivity(CDVideoViewActivity.class, shadowOf(loader).getNextStartedActivity()).setup().get();
		view = video.findViewById(R.id.videoview);
	}

	private void press(String button) {
		// The controller is a private field, read by reflection. The button ids "next" and "prev"
		// are looked up among Android's system resources.
		MediaController controller = ReflectionHelpers.getField(video, "mediaController");
		controller.findViewById(Resources.getSystem().getIdentifier(button, "id", "android")).performClick();
	}

	@Test
	public void playVideoPlaysTheUrlFromStartAt() {
		CDVideoViewActivity.clearChapters();
		play(12);
		ShadowVideoView shadow = shadowOf(view);
		assertEquals("http://127.0.0.1/intro.mp4", shadow.getVideoPath());
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		// startAt is given in seconds: 12 gives 12000 ms.
		assertEquals(12000, view.getCurrentPosition());
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Loading", shadowOf(progress).getMessage());
		assertFalse(progress.isShowing());
	}

	@Test
	public void nextAndPreviousSeekToChapterStarts() {
		CDVideoViewActivity.clearChapters();
		// Chapters start at 0, 30 and 60, so they begin at 0, 30000 and 60000 ms.
		CDVideoViewActivity.addChapter("First", 0, 30);
		CDVideoViewActivity.addChapter("Second", 30, 30);
		CDVideoViewActivity.addChapter("Third", 60, 30);
		play(0);
		view.seekTo(45000);
		press("next");
		// From 45000 ms, next goes to 60000 and prev goes to 0. From 65000 ms, past the last
		// chapter's start, next leaves the position at 65000.
		assertEquals(60000, view.getCurrentPosition());
		view.seekTo(45000);
		press("prev");
		assertEquals(0, view.getCurrentPosition());
		view.seekTo(65000);
		press("next");
		assertEquals(65000, view.getCurrentPosition());
	}

	@Test
	public void aVideoThatFailsToLoadTakesTheProgressDialogDown() {
		CDVideoViewActivity.clearChapters();
		open(0);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// A load error dismisses the progress dialog that open() left showing.
		shadowOf(view).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertFalse(progress.isShowing());
	}
}
