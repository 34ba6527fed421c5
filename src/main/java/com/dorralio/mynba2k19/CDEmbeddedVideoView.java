/*
 * Plays a video in a fragment placed over one rectangle of the game's current view. The static
 * methods that native code calls all work on the single current fragment kept in mInstance.
 * createVideo closes any previous fragment and adds a new one whose arguments carry the URL, start
 * time and rectangle. onCreateView then lays a GLVideoView out on that rectangle, and onStart
 * opens the video and reports isOpen 1 to native code. closeEmbeddedVideo removes the fragment on
 * the UI thread and reports isOpen 0. mLock guards mInstance between the calling thread and the UI
 * thread.
 */
package com.dorralio.mynba2k19;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class CDEmbeddedVideoView extends Fragment {

	private static final String TAG = CDEmbeddedVideoView.class.getSimpleName();
	private static final boolean DEBUG = BuildConfig.DEBUG;
	private static final String ACTION_PLAY = "com.dorralio.mynba2k19.video.PLAY";
	/**
	 * Every new GLVideoView is given this texture in onCreateView, so setSurfaceTexture has to be
	 * called before createVideo for the view to use it.
	 */
	private static CDSurfaceTexture mSurfaceTexture = null; 
	/**
	 * These three lists run in parallel: index i in each describes one chapter, and times are
	 * stored in milliseconds.
	 */
	private static List<String> chapterTitles = new ArrayList<String>();
	private static List<Integer> chapterStartTimes = new ArrayList<Integer>();
	private static List<Integer> chapterDurations = new ArrayList<Integer>();
	
	private static RelativeLayout mLayout = null;
	private static StaticLibLoader mParentActivity = null;
	private static CDEmbeddedVideoView mInstance = null;
	private static Object mLock = new Object();
	
	private GLVideoView videoView = null;
	private int duration = 0;
	private boolean hasDuration = false;
	private int position = 0;
	/** Set once this fragment's view has its video, so a restart leaves it as it is. */
	private boolean opened = false;
	/** Set when the fragment is recreated from saved state, whose video is already open. */
	private boolean restored = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Activity parentActivity = getActivity();
		videoView = new GLVideoView(parentActivity);
		videoView.setZOrderOnTop(true);
		videoView.setSurfaceTexture(mSurfaceTexture);

		Bundle bundle = getArguments();
        int posX = bundle.getInt("posX", -1);
        int posY = bundle.getInt("posY", -1);
        int width = bundle.getInt("width", -1);
        int height = bundle.getInt("height", -1);
        
        // MATCH_PARENT with these margins fixes the view to the requested rectangle. For example,
        // in a 1080-wide container with posX 100 and width 400, the right margin is 1080 - 500 =
        // 580.
        RelativeLayout.LayoutParams parentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        parentLayoutParams.leftMargin   = posX;
        parentLayoutParams.topMargin    = posY;
        parentLayoutParams.rightMargin  = container.getWidth() - (posX + width);
        parentLayoutParams.bottomMargin = container.getHeight() - (posY + height);

        mLayout = new RelativeLayout(getActivity());
	mLayout.addView(videoView, parentLayoutParams);
	
	return mLayout;
	}
	/**
	 * Returns the last chapter whose start is strictly before the current position, and relies on
	 * start times added in ascending order. For example, with starts 0, 10000 and 30000 ms and
	 * position 15000, the loop sets 0, then 1, and stops at 30000, so the result is 1; at position
	 * 0 the result is -1.
	 */
	private int getCurrentChapter() {
		int ret = -1;
		if (videoView != null) {
			int position = videoView.getCurrentPosition();
			for (int i=0; i<chapterStartTimes.size() && position > chapterStartTimes.get(i); i++) {
				ret = i;
			}
		}
		return ret;
	}
	@Override
	public void onStart() {
		super.onStart();
		if (videoView != null) {
			Bundle bundle = getArguments();
			
			String action = bundle.getString("ACTION");
			if (action.equals(ACTION_PLAY) && !opened) {
				opened = true;
								String videoURL = bundle.getString("url");
				// startAt is in seconds, so 12 becomes 12000 ms.
				int startingMS = bundle.getInt("startAt") * 1000;

				videoView.setVideoPath(videoURL);
				mLayout.bringToFront();

				// A fragment recreated from saved state keeps the position onViewStateRestored
				// set, and the native side already knows the video is open.
				if (!restored) {
					videoView.seekTo(startingMS);
                Bundle dataToSend = new Bundle();
                dataToSend.putInt("isOpen", 1);
                CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_EMBEDDED_VIDEO_VIEW, dataToSend);
				}
            }
		} else {
			Log.e(TAG, "DID NOT find videoView");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// The current position is saved before pausing, so onViewStateRestored can seek back
			// to the exact point.
			savedInstanceState.putInt("Position", videoView.getCurrentPosition());
			videoView.pause();
        }
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null) {
			// A missing "Position" key reads as 0, which restarts the video from its beginning.
			position = savedInstanceState.getInt("Position");
			videoView.seekTo(position);
			restored = true;
		}
	}
	
	/**
	 * Callers must hold mLock, because this method clears mInstance.
	 */
	private static void internalCloseEmbeddedVideoView() {
	if (mParentActivity != null && mInstance != null) {
		FragmentManager fragMan = mParentActivity.getSupportFragmentManager();
		FragmentTransaction fragTrans = fragMan.beginTransaction();
		fragTrans.remove(mInstance);
		fragTrans.commit();
		mInstance = null;
	}
	}
	public static void closeEmbeddedVideo() {
		synchronized (mLock) {
			if (mParentActivity != null) {
				// The fragment is removed on the UI thread after this call returns, unless a
				// createVideo has replaced it by then. isOpen 0 is delivered even if no video was open.
				final CDEmbeddedVideoView instance = mInstance;
				mParentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						synchronized (mLock) {
							if (mInstance == instance)
								internalCloseEmbeddedVideoView();
						}
                        Bundle bundle = new Bundle();
                        bundle.putInt ("isOpen", 0);
                        CDAndroidNativeCalls.deliverBundle (CDAndroidNativeCalls.ANDROID_DELIVER_EMBEDDED_VIDEO_VIEW, bundle);
                    }
				});
			}
		}
	}
	
	public static void clearChapters() {
		chapterTitles.clear();
		chapterStartTimes.clear();
		chapterDurations.clear();
	}
	public static void addChapter(String inTitle, int inStartTime, int inDuration) {
		chapterTitles.add(inTitle);
		// Chapter times arrive in seconds and are stored in milliseconds, so they can be compared
		// directly with the player position.
		chapterStartTimes.add(inStartTime * 1000);
		chapterDurations.add(inDuration * 1000);
	}
	
	public static void createVideo(Activity parentActivity, Bundle extras, int posX, int posY, int width, int height) {
	
	if (parentActivity instanceof StaticLibLoader) {	
			StaticLibLoader fragParentActivity = (StaticLibLoader) parentActivity;
			
		synchronized (mLock) {
			mParentActivity = fragParentActivity;
			// Any earlier video is closed first, so mInstance only ever tracks one fragment.
			internalCloseEmbeddedVideoView();
		}
	
		View parentView = fragParentActivity.getCurrentView();
		// If the current view cannot hold children, its parent is tried instead, and the call
		// gives up when neither is a ViewGroup.
		if (parentView instanceof ViewGroup == false) {
			parentView = (View) parentView.getParent();
			if (parentView instanceof ViewGroup == false) {
				Log.d(TAG, "playVideo() - no current view or its parent is a viewgroup");
				return;
			}
		}

		FragmentManager fragMan = fragParentActivity.getSupportFragmentManager();
			FragmentTransaction fragTrans = fragMan.beginTransaction();
			CDEmbeddedVideoView videoFragment = new CDEmbeddedVideoView();
			// The caller's extras Bundle is changed in place and becomes the fragment's arguments,
			// so onCreateView and onStart read these keys from it.
			extras.putString("ACTION", ACTION_PLAY);
			extras.putInt("posX", posX);
			extras.putInt("posY", posY);
			extras.putInt("width", width);
			extras.putInt("height", height);
			videoFragment.setArguments(extras);
			// commit() only schedules the add. The fragment's view, and therefore videoView, exist
			// only after the UI thread has run it, and until then the playback methods find a null
			// videoView and do nothing.
			fragTrans.add(parentView.getId(), videoFragment);
			fragTrans.commit();
			synchronized (mLock) {
				mInstance = videoFragment;
			}
		} else {
			Log.d(TAG, "playVideo() - parentActivity isn't a StaticLibLoader, this shouldn't be!");
		}

	}
	public static void setSurfaceTexture (CDSurfaceTexture surfaceTexture) {
		mSurfaceTexture = surfaceTexture;
		}
	
	public static CDSurfaceTexture getSurfaceTexture () {
		return mSurfaceTexture;
	}

	public static boolean isPlaying() {
		boolean ret = false;
		synchronized (mLock) {
			if (mInstance != null) {
				if (mInstance.videoView != null) {
					ret = mInstance.videoView.isPlaying();
				}
			}
		}
		return ret;
	}
	
	public static int getPosition() {
		// Returns -1 while no fragment or view exists, which callers can tell apart from a real
		// position of 0.
		int ret = -1;
		synchronized (mLock) {
			if (mInstance != null) {
				if (mInstance.videoView != null) {
					ret = mInstance.videoView.getCurrentPosition();
				}				
			}
		}
		return ret;
	}
	
	public static int getDuration() {
		int ret = -1;
		synchronized (mLock) {
			if (mInstance != null) {
				if (mInstance.videoView != null) {
					ret = mInstance.videoView.getDuration();
				}				
			}
		}
		return ret;
	}
	
	public static void seek(int positionInMS) {
		synchronized (mLock) {
			if (mInstance != null) {
				if (mInstance.videoView != null) {
					mInstance.videoView.seekTo(positionInMS);
				}				
			}
		}		
	}
	
	public static void play() {
		synchronized (mLock) {
			if (mInstance != null) {
				if (mInstance.videoView != null) {
					mInstance.videoView.start();
				}				
			}
		}
	}
	
	public static void pause() {
		synchronized (mLock) {
			if (mInstance != null) {
				if (mInstance.videoView != null) {
					mInstance.videoView.pause();
				}				
			}
		}
	}	

	
}
