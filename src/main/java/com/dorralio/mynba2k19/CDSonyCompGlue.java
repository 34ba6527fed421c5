/*
 * Passes the results of a companion-app library on to CDAndroidNativeCalls: onCreate builds a
 * CompanionUtilManager and binds its service, and onActivityResult turns each finished request
 * into a Bundle tagged with its request code for CDAndroidNativeCalls.deliverBundle. Thin wrappers
 * start sign-in, connect-and-start-game and disconnect. Friend lists are fetched separately by
 * FriendListLoadTask, an AsyncTask that opens a web API connection through the manager and reads
 * the reply with MyHttpURLConnectionResponse. The caller polls instead of getting a callback:
 * getFriends sets the status to pending, the task moves it to success or failed and stores the
 * JSON, and resetFriendsAsyncStatus sets it back to none. A 429 rate-limit reply starts a new task
 * that sleeps until the time the server gave. onCreate must run before any other method, because
 * it creates the manager and the title list.
 */
package com.dorralio.mynba2k19;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ralverio.companionutil.CompanionUtilException;
import com.ralverio.companionutil.CompanionUtilInitialInfo;
import com.ralverio.companionutil.CompanionUtilInitialInfoException;
import com.ralverio.companionutil.CompanionUtilManager;
import com.ralverio.companionutil.CompanionUtilNotSigninException;
import com.ralverio.companionutil.CompanionUtilServerData;
import com.ralverio.companionutil.CompanionUtilSigninData;
import com.ralverio.companionutil.CompanionUtilWebApiException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CDSonyCompGlue {

	private static final String TAG = CDSonyCompGlue.class.getSimpleName();
	private static final boolean DEBUG = false;

	/**
	 * Each request code below adds a fixed amount to this offset, which is also passed to the
	 * CompanionUtilManager constructor. For example, REQUEST_CONNECT_AND_START_GAME is 255 + 256 =
	 * 511 and REQUEST_SIGNIN is 255 + 261 = 516. onActivityResult switches on these values, so
	 * changing the offset moves all of them together.
	 */
	private static final int REQUEST_CODE_OFFSET = 255;
	private static final int REQUEST_CONNECT_AND_START_GAME = (REQUEST_CODE_OFFSET + 256);
	private static final int REQUEST_BIND_SERVICE     = (REQUEST_CODE_OFFSET + 259);
	private static final int REQUEST_DISCONNECT       = (REQUEST_CODE_OFFSET + 258);
	private static final int REQUEST_UNBIND_SERVICE   = (REQUEST_CODE_OFFSET + 260);
	private static final int REQUEST_SIGNIN = (REQUEST_CODE_OFFSET + 261);
	private static final int REQUEST_SIGNIN_AS_ANOTHER_USER = (REQUEST_CODE_OFFSET + 262);

	private Activity mActivity;
	/**
	 * Picks the server id given to setInitialInfo after binding: 1 when true, 0 otherwise.
	 */
	private boolean mUseDebugServer;
	private String mClientID;
	private String mClientSecret;
	private CompanionUtilManager mCompanionManager;
	/**
	 * Title ids handed to connectAndStartGame. It stays null until onCreate, so clearTitleIdList
	 * and addToTitleIdList must not run before it.
	 */
	private ArrayList<String> mTitleIdList = null;
	//--------------------------------------------------------
	// getFriends support
	//--------------------------------------------------------
	private static final int ASYNC_STATUS_FAILED = 0;
	private static final int ASYNC_STATUS_CANCELED = 1;
	private static final int ASYNC_STATUS_NOT_AVAILABLE = 2;
	private static final int ASYNC_STATUS_NONE = 3;
	private static final int ASYNC_STATUS_SUCCESS = 4;
	private static final int ASYNC_STATUS_PENDING = 5;

	/**
	 * Lifecycle: NONE at start, PENDING from getFriends, SUCCESS or FAILED once a task ends, and
	 * NONE again after resetFriendsAsyncStatus. It stays PENDING while a rate-limited request
	 * waits to retry.
	 */
	private int mFriendAsyncStatus = ASYNC_STATUS_NONE;

	/**
	 * Guards the friend status, JSON, error fields and current task. These are touched from the
	 * caller's thread, the task's background thread (handleResponse) and the main thread
	 * (onPostExecute and onCancelled).
	 */
	private Object mLock = new Object();
	/**
	 * The task in flight, or null. Each task clears this field when it ends, but only if the field
	 * still holds that task, so a stale task never erases a newer one.
	 */
	private FriendListLoadTask mFriendListLoadTask;
	private String mFriendsResponseJSON = null;
	// Error details of the last friend list request (access with mLock held)
	private String mFriendsErrorCode;
	private String mFriendsErrorMessage;
	private int mFriendsErrorStatusCode;

	public void onCreate(Activity a, Bundle savedInstanceState, boolean debug, String aClientID, String aClientSecret) 
	{
		mActivity = a;
		mUseDebugServer = debug;
		mClientID = aClientID;
		mClientSecret = aClientSecret;

		mCompanionManager = new CompanionUtilManager(REQUEST_CODE_OFFSET);
		mHandler = new MyHandler(mActivity);
		mCompanionManager.bindService(mActivity, mHandler);

		mTitleIdList = new ArrayList<String>();
	}

	/**
	 * Disconnect and unbind sit in separate try blocks, so unbinding still runs when disconnect
	 * throws.
	 */
	public void onDestroy()
	{
		// Disconnect from the target device
		try {
			mCompanionManager.disconnect();
		} catch (CompanionUtilException e) {
			e.printStackTrace();
		}

		// Unbind the companion service
		try {
			mCompanionManager.unbindService();
		} catch (CompanionUtilException e) {
			e.printStackTrace();
		}
	}
	
	/***************************************************************
	 * Events
	 ****************************************************************/
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) 
    {
    	// Every handled case puts requestCode in the bundle, so the receiver can tell which
    	// request finished. Unknown request codes deliver nothing.
    	Bundle bundleToSend = new Bundle();
    	switch (requestCode) {
    	case REQUEST_BIND_SERVICE: {
    		Integer result = (Integer)mCompanionManager.getResult(requestCode, resultCode, data);

    		bundleToSend.putInt("requestCode", requestCode);
    		bundleToSend.putInt("managerResult", result.intValue());

    		// Initial info (client id, secret and server) is set only when the bind result is -1.
    		// initialInfoSet tells the receiver whether setInitialInfo returned normally; it is
    		// false if any CompanionUtilException was caught.
    		if (result == -1) {
    			boolean initialInfoSet = false;
    			try {
    				CompanionUtilInitialInfo info = new CompanionUtilInitialInfo();
    				info.setClientId(mClientID);
    				info.setClientSecret(mClientSecret);
    				if (mUseDebugServer) {
    					info.setServer(1);
    				}
    				else {
    					info.setServer(0);
    				}

    				mCompanionManager.setInitialInfo(info);
    				initialInfoSet = true;
    			} catch (CompanionUtilInitialInfoException e) {
    				Log.e(TAG, "setInitailInfo() already called");
    			} catch (CompanionUtilException e) {
    				e.printStackTrace();
    			}
    			bundleToSend.putBoolean("initialInfoSet", initialInfoSet);
    		}
    		CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_SONY_PSN, bundleToSend);
    		break;
    	}
    	case REQUEST_CONNECT_AND_START_GAME: {
    		CompanionUtilServerData result = (CompanionUtilServerData)mCompanionManager.getResult(requestCode, resultCode, data);
    		bundleToSend.putInt("requestCode", requestCode);

    		int errorCode = result.getError();
    		bundleToSend.putInt("errorCode", errorCode);
    		bundleToSend.putInt("detailErrorCode", result.getDetailError());

    		// Device details are added only when errorCode is -1. Otherwise the receiver gets only
    		// the two error codes.
    		if (errorCode == -1) {
    			bundleToSend.putString("ip", result.getIpAddress());
    			bundleToSend.putString("name", result.getName());
    			bundleToSend.putString("runningAppName", result.getRunningAppName());
    			bundleToSend.putString("connectableGameNpTitleId", result.getConnectableGameNpTitleId());
    			bundleToSend.putBoolean("isConnectableGame", result.isConnectableGame());
    		}
    		CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_SONY_PSN, bundleToSend);
    		break;
    	}
    	case REQUEST_DISCONNECT: {
    		Integer result = (Integer)mCompanionManager.getResult(requestCode, resultCode, data);

    		bundleToSend.putInt("requestCode", requestCode);
    		bundleToSend.putInt("managerResult", result.intValue());
    		CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_SONY_PSN, bundleToSend);
    		break;
    	}
    	case REQUEST_UNBIND_SERVICE: {
    		Integer result = (Integer)mCompanionManager.getResult(requestCode, resultCode, data);

    		bundleToSend.putInt("requestCode", requestCode);
    		bundleToSend.putInt("managerResult", result.intValue());
    		CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_SONY_PSN, bundleToSend);
    		break;
    	}
    	case REQUEST_SIGNIN: {
    		CompanionUtilSigninData result = (CompanionUtilSigninData)mCompanionManager.getResult(requestCode, resultCode, data);

    		bundleToSend.putInt("requestCode", requestCode);
    		// When not signed in, empty strings are sent instead of leaving the keys out, so both
    		// keys are always present. The error codes come from the result whether or not sign-in
    		// succeeded.
    		if(mCompanionManager.isSignin()){
    			bundleToSend.putString("onlineID", mCompanionManager.getOnlineId());
    			bundleToSend.putString("accessToken", mCompanionManager.getAccessToken());
    		}
    		else {
    			bundleToSend.putString("onlineID", "");
    			bundleToSend.putString("accessToken", "");
    		}
    		int errorCode = result.getError();
    		bundleToSend.putInt("errorCode", errorCode);
    		bundleToSend.putInt("detailErrorCode", result.getDetailError());
    		CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_SONY_PSN, bundleToSend);
    		break;
    	}
		// Handled the same way as REQUEST_SIGNIN; only the requestCode value in the bundle
		// differs.
		case REQUEST_SIGNIN_AS_ANOTHER_USER: {
    		CompanionUtilSigninData result = (CompanionUtilSigninData)mCompanionManager.getResult(requestCode, resultCode, data);

    		bundleToSend.putInt("requestCode", requestCode);
    		if(mCompanionManager.isSignin()){
    			bundleToSend.putString("onlineID", mCompanionManager.getOnlineId());
    			bundleToSend.putString("accessToken", mCompanionManager.getAccessToken());
    		}
    		else {
    			bundleToSend.putString("onlineID", "");
    			bundleToSend.putString("accessToken", "");
    		}

    		int errorCode = result.getError();
    		bundleToSend.putInt("errorCode", errorCode);
    		bundleToSend.putInt("detailErrorCode", result.getDetailError());
    		CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_SONY_PSN, bundleToSend);
    		break;
    	}
    	default:
    		break;
    	}
    }
	
    /***************************************************************
     * Privates
     ****************************************************************/
	private static class MyHandler extends Handler {
		/**
		 * Held weakly so this handler does not keep the activity from being collected;
		 * handleMessage checks for null before any use.
		 */
		protected final WeakReference<Activity> mActivity;
		public MyHandler(Activity a) 
		{
			mActivity = new WeakReference<Activity>(a);
		}

		@Override
		public void handleMessage(Message msg) 
		{
			Activity activity = mActivity.get();
			if (activity != null) {
				switch (msg.what) {
				default: {
					break;
				}
				}
			}
		}
	};
    private MyHandler mHandler;

    public boolean isSignedIn()
    {
    	return mCompanionManager.isSignin();
    }
	/**
	 * True only means signin() returned without throwing; the sign-in outcome itself is not known
	 * here.
	 */
	public boolean signin()
	{
		boolean ret = false;
		try {
			mCompanionManager.signin();
			ret = true;
		} catch (CompanionUtilInitialInfoException e) {
			Log.e(TAG, "setInitailInfo() not called");
		} catch (CompanionUtilException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public boolean signinAsAnotherUser()
	{
		boolean ret = false;
		try {
			mCompanionManager.signinAsAnotherUser();
			ret = true;
		} catch (CompanionUtilInitialInfoException e) {
			Log.e(TAG, "setInitailInfo() not called");
		} catch (CompanionUtilException e) {
			e.printStackTrace();
		}

		return ret;
	}
	public void clearTitleIdList()
	{
		mTitleIdList.clear();
	}
	
	public void addToTitleIdList(String titleId)
	{
		mTitleIdList.add(titleId);
	}
	
	/**
	 * Sends the list built by clearTitleIdList and addToTitleIdList as it stands; duplicates are
	 * not filtered out.
	 */
	public void connectAndStartGame()
	{
		mCompanionManager.connectAndStartGame(mTitleIdList);
	}
	
	public void disconnect()
	{
		mCompanionManager.disconnect();
	}

	/**
	 * Cancels any running task before starting a new one. A cancelled AsyncTask gets onCancelled
	 * instead of onPostExecute, so the old task cannot report a result over the new one.
	 */
	public void getFriends()
	{
		synchronized(mLock) {
			if (mFriendListLoadTask != null) {
				mFriendListLoadTask.cancel(true);
			}

			mFriendAsyncStatus = ASYNC_STATUS_PENDING;
			mFriendListLoadTask = new FriendListLoadTask();
			// An empty argument array makes doInBackground start at once; only tryAgain passes a
			// start time.
			mFriendListLoadTask.execute(new Long[0]);
		}
	}
	public int getFriendsAsyncStatus()
	{
		synchronized(mLock) {
			return mFriendAsyncStatus;
		}
	}
	
	/**
	 * Returns the last successful JSON body, or null before the first success. A later failure
	 * does not clear it, so check getFriendsAsyncStatus first.
	 */
	public String getFriendsRespondJSON()
	{
		synchronized(mLock) {
			return mFriendsResponseJSON;
		}
	}
	
	public void resetFriendsAsyncStatus()
	{
		synchronized(mLock) {
			mFriendAsyncStatus = ASYNC_STATUS_NONE;
		}
	}
	//--------------------------------------------------------------------
	// FriendListLoadTask
	//--------------------------------------------------------------------
	class FriendListLoadTask extends AsyncTask<Long, Void, String> {
		/**
		 * The combined codes work out as 0x82000000 | 0x20020B = 0x8220020B and 0x82F00000 | 0x1AD
		 * = 0x82F001AD, where 0x1AD is 429.
		 */
		private static final int ERROR_INVALID_HTTP_STATUS_CODE = (0x82FFFFFF);
		private static final int ERROR_EXPIRED_ACCESS_TOKEN_CODE_BY_SERVER_ERROR = (0x82200202);
		private static final int ERROR_CODE_BY_HTTP_STATUS_CODE_BASE = (0x82F00000);
		private static final int ERROR_CODE_BY_SERVER_ERROR_CODE_BASE = (0x82000000);
		private static final int ERROR_RATE_LIMIT_EXCEEDED_CODE_BY_SERVER_ERROR = (ERROR_CODE_BY_SERVER_ERROR_CODE_BASE | 0x20020B);
		private static final int ERROR_RATE_LIMIT_EXCEEDED_CODE_BY_HTTP_STATUS = (ERROR_CODE_BY_HTTP_STATUS_CODE_BASE | 0x1AD);
		/**
		 * Set by doInBackground. onPostExecute uses them on the main thread to choose between
		 * retrying and failing.
		 */
		private WebApiException mWebApiException;
		private CompanionUtilWebApiException mCompanionUtilWebApiException;


		@Override
		protected String doInBackground(Long... startAtTimeMS) {

			String responseResult = null;

			// No argument or a start time of 0 means run now; otherwise sleep until that
			// wall-clock time. For example, now = 1000 and start = 31000 gives a 30000 ms sleep.
			// If the sleep is interrupted, the request goes ahead early.
			if (startAtTimeMS.length != 0 && startAtTimeMS[0] != 0) {
				//we've been told to wait at least until some time before we execute
				long timeNow = System.currentTimeMillis();
				if (timeNow < startAtTimeMS[0]) {
					try {
						Thread.sleep(startAtTimeMS[0] - timeNow);
					} catch (InterruptedException e) {
						Log.d(TAG, "FriendListLoadTask : Thread interrupted for some reason.");
						e.printStackTrace();
					}
				}
			}

			String url = "v1/users/" + mCompanionManager.getOnlineId() + "/friendList?friendStatus=friend";
			// Both start null on each run, so onPostExecute sees only exceptions from this run.
			mWebApiException = null;
			mCompanionUtilWebApiException = null;

			HttpURLConnection connection = null;
			try
			{
				connection = mCompanionManager.psnWebApiGetUrlConnection("userProfile", url);
				if(connection != null)
				{
					connection.setRequestMethod("GET");
					connection.setDoInput(true);
					// Redirects are not followed, so a 3xx reply reaches handleResponse's error
					// branch. Connecting and reading each give up after 30 s.
					connection.setInstanceFollowRedirects(false);
					connection.setConnectTimeout(30000);
					connection.setReadTimeout(30000);
					connection.connect();

					responseResult = (new MyHttpURLConnectionResponse()).handleResponse(connection);
				}
			}
			catch (WebApiException wae) {
				// WebApiException extends IOException, so Java requires this clause to come before
				// the IOException clause below.
				mWebApiException = wae;
			}
			catch (CompanionUtilWebApiException e) {
				mCompanionUtilWebApiException = e;
			}
			catch(CompanionUtilNotSigninException e)
			{
				// Failures caught from here on leave the result and both stored exceptions null.
				// onPostExecute then reports them as an unknown error.
				e.printStackTrace();
			}
			catch (ProtocolException e)
			{
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalAccessError e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			finally {
				if(connection != null)
				{
					// Runs after success and after every caught failure, so the connection is
					// always released.
					connection.disconnect();
				}
			}

			return responseResult;
		}

		/**
		 * This runs from onPostExecute before (or in place of) that method's own cleanup, so the new
		 * task is already stored in mFriendListLoadTask and the cleanup's identity check leaves it in
		 * place.
		 */
		void tryAgain(long retryDelayMS)
		{
			Log.d(TAG, "FriendListLoadTask : status code 429, going to retry in ("+retryDelayMS+") ms");
			synchronized(mLock) {
				mFriendListLoadTask = new FriendListLoadTask();
				mFriendListLoadTask.execute(System.currentTimeMillis() + retryDelayMS);
			}
		}

		@Override
		protected void onPostExecute(String responseResult)
		{
			super.onPostExecute(responseResult);
			// handleResponse has already stored this same body and SUCCESS from the background
			// thread.
			if (responseResult != null) {
				synchronized (mLock) {
					mFriendsResponseJSON = responseResult;
					mFriendAsyncStatus = ASYNC_STATUS_SUCCESS;
				}
			}
			else if (mWebApiException != null) {
				// Only a 429 can carry an option, because getHeader reads
				// X-RateLimit-Next-Available only for that status. The value is taken as seconds:
				// "30" becomes 30000 ms, and the new task sleeps until 30 s from now. Because
				// handleResponse left the status unchanged, it stays PENDING during the wait.
				if (mWebApiException.getStatusCode() == 429 && mWebApiException.mOption != null) {
					long nextAvailable = Long.parseLong(mWebApiException.mOption);
					nextAvailable = nextAvailable * 1000; //convert to millisecond
					tryAgain(nextAvailable);
				}
				else {
					Log.d(TAG, "FriendListLoadTask : Failed with status code (" + mWebApiException.getStatusCode() + ")");
					synchronized (mLock) {
						mFriendAsyncStatus = ASYNC_STATUS_FAILED;
					}
				}
			}
			else if (mCompanionUtilWebApiException != null) {

				// A rate-limit code without an option sets FAILED and breaks. The common code
				// after the switch then logs and sets FAILED again, and every other error code
				// goes straight there.
				switch (mCompanionUtilWebApiException.getError()) {
				case ERROR_RATE_LIMIT_EXCEEDED_CODE_BY_SERVER_ERROR:
				case ERROR_RATE_LIMIT_EXCEEDED_CODE_BY_HTTP_STATUS: {
					if (mCompanionUtilWebApiException.getOption() != null) {
						long nextAvailable = Long.parseLong(mCompanionUtilWebApiException.getOption());
						nextAvailable = nextAvailable * 1000; //convert to millisecond
						tryAgain(nextAvailable);
						return;
					}
					else {
						Log.d(TAG, "FriendListLoadTask : Exceeded rate limit, but no option giving so not trying again");
						synchronized (mLock) {
							mFriendAsyncStatus = ASYNC_STATUS_FAILED;
						}
						break;
					}
				}
				default: {
					break;
				}
				}
				Log.d(TAG, "FriendListLoadTask : Failed with error code (" + mCompanionUtilWebApiException.getError() + ")");
				synchronized (mLock) {
					mFriendAsyncStatus = ASYNC_STATUS_FAILED;
				}
			}
			else {
				Log.d(TAG, "FriendListLoadTask : Failed with unknown error");
				synchronized (mLock) {
					mFriendAsyncStatus = ASYNC_STATUS_FAILED;
				}
			}

			// Clears the field only if it still refers to this task, so a newer task started by
			// getFriends is kept.
			synchronized (mLock) {
				if (mFriendListLoadTask == this) {
					mFriendListLoadTask = null;
				}
			}
		}


		 @Override
		 protected void onCancelled(String responseResult)
		 {
			 // The onCancelled(Result) overload exists only from API 11. On older versions the
			 // no-argument onCancelled below is called instead.
			 if (Build.VERSION.SDK_INT >= 11) { //on API 11 or higher, call to super
				 super.onCancelled(responseResult);
			 }

			synchronized (mLock) {
				if (mFriendListLoadTask == this) {
					mFriendListLoadTask = null;
				}
			}
		 }

		 @Override
		 protected  void onCancelled()
		 {
			super.onCancelled();

			synchronized (mLock) {
				if (mFriendListLoadTask == this) {
					mFriendListLoadTask = null;
				}
			}
		}
	}
	
	//--------------------------------------------------------------------
	// MyHttpURLConnectionResponse
	//--------------------------------------------------------------------
	public class MyHttpURLConnectionResponse {

		/**
		 * Runs on the task's background thread and records the outcome under mLock as well as
		 * returning or throwing it. The status is grouped by hundreds: 204 - 4 = 200 takes the
		 * success branch, and 404 - 4 = 400 takes the error branch. A reply HttpURLConnection
		 * cannot parse gives -1, and -1 - (-1 % 100) = 0 matches no case, so it ends in the
		 * invalid-response code.
		 */
		public String handleResponse(HttpURLConnection conn) throws IOException {
			int statusCode = conn.getResponseCode();
			String jsonData = null;
			switch (statusCode - statusCode % 100) {
			case 200:
				jsonData = null;
				
				try {
					// getResponse returns null for an empty or unreadable body. That is recorded
					// as FAILED and returned as null, so onPostExecute finds neither a result nor
					// an exception.
					jsonData = getResponse(conn.getInputStream());

					if (jsonData != null) {
						synchronized (mLock) {
							mFriendsResponseJSON = jsonData;
							mFriendAsyncStatus = ASYNC_STATUS_SUCCESS;
						}
					}
					else {
						synchronized (mLock) {
							mFriendsErrorCode = "";
							mFriendsErrorMessage = "jsonData == null";
							mFriendsErrorStatusCode = statusCode;
							mFriendAsyncStatus = ASYNC_STATUS_FAILED;
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "Error in FriendListLoadTask");
					Log.e(TAG, "Error: " + e.getClass().getSimpleName() + ":" + e.getMessage());
					Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));

					synchronized (mLock) {
						mFriendsErrorCode = "";
						mFriendsErrorMessage = "jsonData == null";
						mFriendsErrorStatusCode = statusCode;
						mFriendAsyncStatus = ASYNC_STATUS_FAILED;
					}
				}

				return jsonData;
			case 100:
			case 300:
			case 400:
			case 500:
				String errorCode = "";
				String errorMessage = "";
				// Read before the error body, so a 429 keeps its retry time even if the body
				// cannot be parsed.
				String option = getHeader(statusCode, conn);
				
				try {
					// Expects a body shaped like {"error":{"code":...,"message":...}}. A missing
					// body, bad JSON or a missing key leaves the strings empty, and the exception
					// below is thrown in every case.
					String errorJson = getResponse(conn.getErrorStream());
					if (errorJson != null) {
						JSONObject errorResponse = new JSONObject(errorJson);
						JSONObject errorData = errorResponse.getJSONObject("error");
						errorCode = errorData.getString("code");
						errorMessage = errorData.getString("message");
					}
				} catch (JSONException e) {
					Log.e(TAG, "Error in FriendListLoadTask");
					Log.e(TAG, "Error: " + e.getClass().getSimpleName() + ":" + e.getMessage());
					Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));

				} catch (Exception e) {
					Log.e(TAG, "Error in FriendListLoadTask");
					Log.e(TAG, "Error: " + e.getClass().getSimpleName() + ":" + e.getMessage());
					Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
				}

				synchronized (mLock) {
					mFriendsErrorCode = errorCode;
					mFriendsErrorMessage = errorMessage;
					mFriendsErrorStatusCode = statusCode;
					// A 429 with a next-available time is retried by onPostExecute, so it stays pending.
					if (option == null) {
						mFriendAsyncStatus = ASYNC_STATUS_FAILED;
					}
				}
				// Caught by doInBackground and stored for onPostExecute, which retries when the
				// status is 429 and the option is present.
				throw new WebApiException("unexpected statuscode", statusCode, option, new WebApiError());
			}
			
			// Reached for any status outside 100 to 599, such as 0, -1 or 600. It carries no
			// option, so it is never retried.
			Log.e(TAG, "got invalid response:" + statusCode);
			synchronized(mLock) {
				mFriendsErrorCode = "";
				mFriendsErrorMessage = "unknown statusCode";
				mFriendsErrorStatusCode = statusCode;
				mFriendAsyncStatus = ASYNC_STATUS_FAILED;
			}
			throw new WebApiException("unexpected statuscode", statusCode, new WebApiError());
		}

		private String getHeader(int statusCode, HttpURLConnection conn) {
			String header = null;

			// Only 429 reads a header; for every other status the option is null, which is what
			// marks an error as final.
			switch (statusCode) {
			case 429: {
				header = conn.getHeaderField("X-RateLimit-Next-Available");
				break;
			}
			}

			return header;
		}

		/**
		 * Returns the whole stream decoded as UTF-8, or null for a null stream, an empty body or
		 * any read failure. getErrorStream may be null, and this null check covers that case.
		 */
		private String getResponse(InputStream in) {
			String body = null;

			if (in != null) {
				try {
					byte[] buf = new byte[1024];
					ByteArrayOutputStream out = new ByteArrayOutputStream();

					try {
						int len;
						// Reads in 1024-byte chunks until read returns -1; a 0 would also stop the
						// loop.
						while ((len = in.read(buf)) > 0) {
							out.write(buf, 0, len);
						}

						byte[] res = out.toByteArray();
						// An empty body is reported as null rather than "", so callers treat it
						// like no body at all.
						if (res.length > 0) {
							body = new String(res, "UTF-8");
						}
					} finally {
						// Each stream is closed in its own try, so a failure closing one does not
						// skip the other and is only logged.
						try {
							//noinspection ThrowFromFinallyBlock
							in.close();
						} catch (IOException e) {
							Log.w(TAG, "close(in) failed:" + e.getMessage());
						}

						try {
							//noinspection ThrowFromFinallyBlock
							out.close();
						} catch (IOException e) {
							Log.w(TAG, "close(out) failed:" + e.getMessage());
						}
					}
				} catch (Exception e) {
					Log.w(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
				}
			}
			return body;
		}

	}
	//--------------------------------------------------------------------
	public class WebApiError
	{
		public String code;
		public String message;
	}
	/**
	 * Carries the HTTP status and, for a 429, the raw next-available header value. Because it is
	 * an IOException, it passes through handleResponse's throws clause to doInBackground.
	 */
	public class WebApiException extends IOException {

		private WebApiError mWebApiError;
		private int mstatusCode;
		/**
		 * onPostExecute also reads this field directly, which Java allows because both classes are
		 * nested in the same outer class.
		 */
		private String mOption;

		public WebApiException(String message, int statusCode, WebApiError webApiError) {
			super(message);
			mWebApiError = new WebApiError();
			mstatusCode = statusCode;
			mWebApiError = webApiError;
			mOption = null;
		}


		public WebApiException(String message, int statusCode, String option, WebApiError webApiError) {
			super(message);
			mWebApiError = new WebApiError();
			mstatusCode = statusCode;
			mWebApiError = webApiError;
			mOption = option;
		}


		public int getStatusCode() {
			return mstatusCode;
		}


		public String getOption() {
			return mOption;
		}

		public WebApiError getError() {
			return mWebApiError;
		}
	}
}
