/*
 * Plays a video from a URL passed in an intent bundle. A non-cancelable progress dialog stays up
 * until the player is prepared or fails, and playback then seeks to a start offset. Callers fill
 * the static chapter lists with clearChapters and addChapter, then call playVideo, which starts
 * this activity with the PLAY action; onStart builds the player only for that action. When
 * chapters exist, the media controller's next and previous buttons use getCurrentChapter to jump
 * between chapter starts. The playback position is carried in mSavedPosition, in milliseconds,
 * across pause, resume and recreation.
 */
package com.dorralio.mynba2k19;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

public class CDVideoViewActivity extends Activity
{
	private static final String TAG = CDVideoViewActivity.class.getSimpleName();
	private static final boolean DEBUG = false;
	private VideoView videoView = null;
	private int duration = 0;
	private boolean hasDuration = false;
	private ProgressDialog progressDialog = null;
	private MediaController mediaController = null;
	private int position = 0;
	/**
	 * Position in milliseconds to return to. It is set on pause, restored from saved state in
	 * onCreate, and reset to 0 once onResume has sought to it; 0 means nothing is saved.
	 */
	private int mSavedPosition = 0;

	private static final String ACTION_PLAY = "com.dorralio.mynba2k19.video.PLAY";
	/**
	 * Key of the bundle extra that carries every call parameter: progressTitle,
	 * progressLoadingMsg, url and startAt.
	 */
	private static final String EXTRAS = "com.dorralio.mynba2k19.video.EXTRAS";

	@Override
	protected void onCreate(Bundle savedInstance)
	{

		super.onCreate(savedInstance);
		setContentView(R.layout.video_activity);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getActionBar() != null)
			getActionBar().setDisplayHomeAsUpEnabled(true);
		videoView = (VideoView)findViewById(R.id.videoview);
		if(videoView == null)
			Log.e(TAG, "DID NOT find videoView");

		if(savedInstance != null)
			mSavedPosition = savedInstance.getInt("Position", 0);
		else
			mSavedPosition = 0;

		Intent intent = getIntent();

		// Callers must supply this bundle, as playVideo does; both dialog strings are read from
		// it.
		Bundle extras = intent.getBundleExtra(EXTRAS);

		this.progressDialog = new ProgressDialog(this);
		this.progressDialog.setTitle(extras.getString("progressTitle"));
		this.progressDialog.setMessage(extras.getString("progressLoadingMsg"));
		// Not cancelable, so the dialog stays until onPrepared, onError or onDestroy dismisses it.
		this.progressDialog.setCancelable(false);
		this.progressDialog.show();
	}
	
	/**
	 * These lists are static, so chapters set before playVideo reach the new activity and persist
	 * until clearChapters. Start times must be added in ascending order, because getCurrentChapter
	 * stops at the first start past the position.
	 */
	private static List<String> chapterTitles = new ArrayList<String>();
	private static List<Integer> chapterStartTimes = new ArrayList<Integer>();
	private static List<Integer> chapterDurations = new ArrayList<Integer>();
	
	/**
	 * Returns the index of the last chapter that starts at or before the current position, or -1
	 * if there is none. With starts 0, 30000, 60000: a position of 45000 gives 1, 0 gives 0, and
	 * exactly 30000 gives 1.
	 */
	private int getCurrentChapter()
	{
		int ret = -1;
		if(videoView != null)
		{
			int position = videoView.getCurrentPosition();
			for(int i = 0;i < chapterStartTimes.size();++i)
			{
				if(position < chapterStartTimes.get(i))
					break;
				
				ret = i;
			}
		}
		
		return ret;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		if(videoView != null)
		{
			Intent intent = getIntent();
			String action = intent.getAction();
			
			Bundle extras = intent.getBundleExtra(EXTRAS);
	
			// Playback starts only for the PLAY action that playVideo sets; any other action
			// leaves the view idle.
			if(action.equals(ACTION_PLAY))
			{
				String videoURL = extras.getString("url");
				// A saved position in milliseconds wins over startAt, which is in seconds. With
				// nothing saved and startAt 12, playback seeks to 12000; after a rotation at 45000
				// it seeks to 45000.
				final int videoStart = mSavedPosition != 0 ? mSavedPosition : extras.getInt("startAt") * 1000;
				videoView.setVideoPath(videoURL);
				mediaController = new MediaController(this);
				mediaController.setAnchorView(videoView);
				// The buttons are wired only if chapters were added before this start. The first
				// listener handles next and the second handles previous.
				if(chapterStartTimes.size() > 0)
				{
		        	mediaController.setPrevNextListeners(new View.OnClickListener()
		        	{
		        	    @Override public void onClick(View v)
		        	    {
		        	    	int curChapter = getCurrentChapter();
		        	    	// Next moves only from a real chapter that is not the last. With
		        	    	// starts 0, 30000 and 60000 at position 45000 (chapter 1), it seeks to
		        	    	// 60000 and shows that chapter's title. In chapter 2, or before the
		        	    	// first start, it does nothing.
		        	    	if(curChapter >= 0 && curChapter < (chapterStartTimes.size() - 1))
		        	    	{
		        	    		videoView.seekTo(chapterStartTimes.get(curChapter + 1));
		        	    		Toast toast = Toast.makeText(CDVideoViewActivity.this, chapterTitles.get(curChapter + 1), Toast.LENGTH_SHORT);
		        	    		toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
		        	    		toast.show();
		        	    	}
		        	    }
		        	}, new View.OnClickListener()
		        	{
		        	    @Override public void onClick(View v)
		        	    {
		        	    	int curChapter = getCurrentChapter();
		        	    	// Previous goes to the start of the chapter before the current one,
		        	    	// not to the current chapter's own start. At 45000 (chapter 1) it
		        	    	// seeks to 0; in chapter 0 it does nothing.
		        	    	if(curChapter > 0)
		        	    	{
		        	    		videoView.seekTo(chapterStartTimes.get(curChapter - 1));
		        	    		Toast toast = Toast.makeText(CDVideoViewActivity.this, chapterTitles.get(curChapter - 1), Toast.LENGTH_SHORT);
		        	    		toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
		        	    		toast.show();
		        	    	}
		        	    }
		        	});
				}
				videoView.setMediaController(mediaController);
				videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
				{
					public void onPrepared(MediaPlayer mp)
					{
						if(progressDialog != null)
							progressDialog.dismiss();
						// duration and hasDuration are filled only here, once the player knows the
						// media's length.
						duration = videoView.getDuration();
						hasDuration = true;
						// The start offset is applied after loading, using the value captured when
						// this listener was made.
						videoView.seekTo(videoStart);
					}
				});
				// A video that fails to load takes the progress dialog down, so the player's error
				// shows.
				videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
				{
					public boolean onError(MediaPlayer mp, int what, int extra)
					{
						if(progressDialog != null)
							progressDialog.dismiss();
						// Returning false leaves the failure to VideoView's own error handling.
						return false;
					}
				});
				videoView.start();
			}
		}
		else
			Log.e(TAG, "DID NOT find videoView");
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		videoView.pause();
		// Saved right after pausing, so onSaveInstanceState and onResume both see the point where
		// playback stopped.
		mSavedPosition = videoView.getCurrentPosition();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Seeks back to the paused position and then marks it as used; the next onPause sets it
		// again.
		videoView.seekTo(mSavedPosition);
		mSavedPosition = 0;		
	}
	
	@Override
	protected void onDestroy()
	{
		// Dismissed here so the dialog does not outlive the activity's window when the activity
		// closes during loading.
		if(progressDialog != null)
			progressDialog.dismiss();
		super.onDestroy();
	}

	public void onSaveInstanceState(Bundle savedInstance)
	{
		super.onSaveInstanceState(savedInstance);
		// Stored under the same "Position" key that onCreate reads back.
		savedInstance.putInt("Position", mSavedPosition);
	}

	public static void clearChapters()
	{
		chapterTitles.clear();
		chapterStartTimes.clear();
		chapterDurations.clear();
	}
	/**
	 * Times arrive in seconds and are stored in milliseconds, so a chapter at 30 lasting 15 stores
	 * 30000 and 15000. The three lists stay index-aligned only when chapters are added through
	 * this method.
	 */
	public static void addChapter(String inTitle, int inStartTime, int inDuration)
	{
		chapterTitles.add(inTitle);
		chapterStartTimes.add(inStartTime * 1000);
		chapterDurations.add(inDuration * 1000);
	}
	
	/**
	 * inValues becomes the EXTRAS bundle, so it must hold every key that onCreate and onStart
	 * read.
	 */
	public static void playVideo(Activity parentActivity, Bundle inValues)
	{
		Intent intent = new Intent(parentActivity, CDVideoViewActivity.class);
		intent.setAction("com.dorralio.mynba2k19.video.PLAY");
		intent.putExtra(EXTRAS, inValues);
		parentActivity.startActivity(intent);
	}
}
