package com.dorralio.mynba2k19;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * The view of the embedded video (CDEmbeddedVideoView). Its MediaPlayer plays into the engine's
 * CDSurfaceTexture, which hands each new frame to the engine on 58. The player prepares
 * asynchronously; a start or seek asked for before it is prepared is applied once it is.
 */
public class GLVideoView extends SurfaceView implements MediaPlayer.OnPreparedListener {
	private static final String TAG = GLVideoView.class.getSimpleName();

	private final MediaPlayer mPlayer = new MediaPlayer();
	private SurfaceTexture mSurfaceTexture = null;
	private Surface mSurface = null;
	private boolean mPrepared = false;
	private boolean mStartWhenPrepared = false;
	private int mSeekWhenPrepared = 0;

	public GLVideoView(Context context) {
		super(context);
		mPlayer.setOnPreparedListener(this);
	}

	public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
		mSurfaceTexture = surfaceTexture;
	}

	public void setVideoPath(String path) {
		mPlayer.reset();
		mPrepared = false;
		try {
			mPlayer.setDataSource(path);
			if (mSurfaceTexture != null) {
				mSurface = new Surface(mSurfaceTexture);
				mPlayer.setSurface(mSurface);
			}
			mPlayer.prepareAsync();
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "Unable to open " + path + ": " + e);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mPrepared = true;
		if (mSeekWhenPrepared != 0)
			mPlayer.seekTo(mSeekWhenPrepared);
		if (mStartWhenPrepared)
			mPlayer.start();
	}

	public void start() {
		if (mPrepared)
			mPlayer.start();
		mStartWhenPrepared = true;
	}

	public void pause() {
		if (mPrepared && mPlayer.isPlaying())
			mPlayer.pause();
		mStartWhenPrepared = false;
	}

	public void seekTo(int msec) {
		if (mPrepared)
			mPlayer.seekTo(msec);
		else
			mSeekWhenPrepared = msec;
	}

	public int getCurrentPosition() {
		return mPrepared ? mPlayer.getCurrentPosition() : mSeekWhenPrepared;
	}

	/** -1 until the player is prepared. */
	public int getDuration() {
		return mPrepared ? mPlayer.getDuration() : -1;
	}

	public boolean isPlaying() {
		return mPrepared && mPlayer.isPlaying();
	}

	/** The fragment was removed: the player and its surface go. */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mPrepared = false;
		mPlayer.release();
		if (mSurface != null)
			mSurface.release();
	}
}
