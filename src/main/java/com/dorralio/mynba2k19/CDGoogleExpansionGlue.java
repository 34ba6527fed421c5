/*
 * Bridges the activity to the Google Play expansion-file downloader and reports its progress
 * through polled getters. onCreate stores the activity, a client callback object and the public
 * key. startDownload then asks the downloader library whether a download service must be started.
 * When one is needed, a client stub is created and connected so that the inner CDDownloaderClient
 * receives state and progress callbacks, which it folds into a small set of state codes under a
 * shared lock. onResume and onStop reconnect and disconnect that stub, and onCreate must run first
 * because every other method uses mActivity.
 */
package com.dorralio.mynba2k19;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.io.IOException;

public class CDGoogleExpansionGlue {
	private static final String TAG = CDGoogleExpansionGlue.class.getSimpleName();
	private static final boolean DEBUG = false;
	
	/**
	 * Static lock guarding the download state, error code and progress, which the downloader
	 * callbacks write and the polling getters read.
	 */
	private static final Object	mLock = new Object();
	
	/**
	 * Set by onCreate; being static, the last value set is shared by all instances.
	 */
	public static String mGooglePlayPublicKey = null;
	
	/**
	 * Values returned by getDownloadState; onDownloadStateChanged maps the library's state numbers
	 * onto these five.
	 */
	private static final int GOOGLE_EXPANSION_NOT_DOWNLOADING = 0;
	private static final int GOOGLE_EXPANSIONS_DOWNLOADING = 1;
	private static final int GOOGLE_EXPANSIONS_DOWNLOAD_PAUSED = 2;
	private static final int GOOGLE_EXPANSION_DOWNLOAD_FAILED = 3;
	private static final int GOOGLE_EXPANSION_DOWNLOAD_COMPLETE = 4;
	
	/**
	 * Static, so the state is shared by all instances of this class.
	 */
	private static int mDownloadState = GOOGLE_EXPANSION_NOT_DOWNLOADING;
	
	private StaticLibLoader mActivity = null;
	private CDDownloaderClient mClient = null;
	private IStub mDownloaderClientStub = null;
	
	private IDownloaderService mRemoteService = null;
	
	private long mCurFileSizeBytes = 0;
	private int mDownloadError = 0;
	
	/**
	 * The activity must be a StaticLibLoader, otherwise this cast throws ClassCastException.
	 */
	public void onCreate(Activity activity, Bundle savedInstanceState, String publicKey) {
		mActivity = (StaticLibLoader)activity;
		
		mClient = new CDDownloaderClient();
		
		mGooglePlayPublicKey = publicKey;
	}
	
	/**
	 * Reconnects only if startDownload has already created a stub; the work is posted to the UI
	 * thread.
	 */
	public void onResume() {
		mActivity.runOnUiThread(new Runnable() { public void run() {
			if (mDownloaderClientStub != null) { mDownloaderClientStub.connect(mActivity); }
		}});
	}
	
	public void onStop() {
		mActivity.runOnUiThread(new Runnable() { public void run() {
			if (mDownloaderClientStub != null) { mDownloaderClientStub.disconnect(mActivity); }
		}});
	}
	
	/**
	 * Builds <external storage>/Android/obb/<package>/main.<version>.<package>.obb, or patch.
	 * instead of main. when bMainExpansionFile is false; version 7 gives main.7.<package>.obb.
	 * Returns an empty string when shared storage is not mounted, the obb folder is absent or the
	 * canonical path fails; the file itself is never checked for existence.
	 */
	public String getExpansionFilePath(boolean bMainExpansionFile, int versionCode) {
		String packageName = mActivity.getPackageName();
		String retPath = new String();
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			final File root = Environment.getExternalStorageDirectory();
			final File expPath = new File(root.toString() + "/Android/obb/" + packageName);
			if (expPath.exists()) {
				String filePrefix;
				if (bMainExpansionFile) { filePrefix = "main."; } else { filePrefix = "patch."; }
				
				try {
					retPath = expPath.getCanonicalPath() + "/" + filePrefix + versionCode + "." + packageName + ".obb";
				} catch (IOException e) {
					Log.d(TAG, "getExpansionFilePath() \"" + expPath.toString() + "\" getCanonicalPath() failed");
					e.printStackTrace();
					retPath = "";
				}
			} else {
				Log.d(TAG, "getExpansionFilePath() \"" + expPath.toString() + "\" does not exist");
			}
		} else {
			Log.d(TAG, "getExpansionFilePath() No shared storage available");
		}
		
		return retPath;
	}
	
	/**
	 * Everything runs in a posted Runnable, so a caller polling getDownloadState straight after
	 * this returns may still see the previous state.
	 */
	public void startDownload() {
		mActivity.runOnUiThread(new Runnable() { public void run() {
			int startResult = 0;
			
			// Reset first, so an early return on NameNotFoundException leaves the state at
			// not-downloading.
			synchronized(mLock) { mDownloadState = GOOGLE_EXPANSION_NOT_DOWNLOADING; }
			
			Intent notifierIntent = new Intent(mActivity, mActivity.getClass());
			notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			PendingIntent pendingIntent = PendingIntent.getActivity(mActivity, 0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			try {
				startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(mActivity, pendingIntent,
																						CDGoogleExpansionDownloaderService.class);
			} catch (PackageManager.NameNotFoundException e) {
				synchronized(mLock) { mDownloadState = GOOGLE_EXPANSION_NOT_DOWNLOADING; }
				e.printStackTrace();
				return;
			}

			// Any other result means a service was started, so progress is cleared and a fresh
			// stub replaces any earlier one, which is disconnected first so it stops receiving
			// callbacks.
			if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
				mCurFileSizeBytes = 0;

				if (mDownloaderClientStub != null) { mDownloaderClientStub.disconnect(mActivity); }
				mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(mClient, CDGoogleExpansionDownloaderService.class);

				mDownloaderClientStub.connect(mActivity);
			} else {
				// Files already present: the state goes straight to complete and no stub is
				// connected.
				synchronized(mLock) { mDownloadState = GOOGLE_EXPANSION_DOWNLOAD_COMPLETE; }
			}
		}});
	}
	
	public int getDownloadState() { synchronized(mLock) { return(mDownloadState); } }
	
	public int getDownloadError() { synchronized(mLock) { return(mDownloadError); } }
	
	public long getCurFileSizeBytes() { synchronized(mLock) { return(mCurFileSizeBytes); } }
	
	/**
	 * Receives callbacks from the downloader service through the stub and writes the shared fields
	 * under mLock.
	 */
	public class CDDownloaderClient implements IDownloaderClient {
		@Override
		public void onServiceConnected(Messenger messenger) {
			// Registers this client's messenger with the service so updates are sent here; relies
			// on startDownload having set mDownloaderClientStub.
			mRemoteService = DownloaderServiceMarshaller.CreateProxy(messenger);
			mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
		}

		@Override
		public void onDownloadStateChanged(int newState) {
			// Numbers outside 1 to 19 match no case and leave the state unchanged.
			switch(newState) {
			// idle
			case 1:
				synchronized(mLock) { mDownloadState = GOOGLE_EXPANSION_NOT_DOWNLOADING; }
				break;
			// fetching, connecting, downloading
			case 2:
			case 3:
			case 4:
				synchronized(mLock) { mDownloadState = GOOGLE_EXPANSIONS_DOWNLOADING; }
				break;
				
			// completed
			case 5:
				synchronized(mLock) { mDownloadState = GOOGLE_EXPANSION_DOWNLOAD_COMPLETE; }
				break;
				
			// paused states
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
				synchronized(mLock) { mDownloadState = GOOGLE_EXPANSIONS_DOWNLOAD_PAUSED; }
				break;
				
			// failure states
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
				// The raw state number is kept as the error, so a state of 16 makes
				// getDownloadError return 16 alongside GOOGLE_EXPANSION_DOWNLOAD_FAILED.
				synchronized(mLock) {
					Log.e(TAG, "onDownloadStateChanged - STATE_FAILED: " + newState);
					mDownloadError = newState;
					mDownloadState = GOOGLE_EXPANSION_DOWNLOAD_FAILED;
				}
				break;
			}
		}
		
		
		/**
		 * Stores the library's overall progress value, which getCurFileSizeBytes returns.
		 */
		@Override
		public void onDownloadProgress(DownloadProgressInfo progress) { synchronized(mLock) { mCurFileSizeBytes = progress.mOverallProgress; } }
	}
}
