package com.dorralio.mynba2k19;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.LocaleList;
import android.os.ResultReceiver;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.FileProvider;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility functions that are called by the native side.
 */

public class CDAndroidJavaUtils extends FragmentActivity implements SensorEventListener
{
	private static final boolean DEBUG = false;
	private static final String TAG = CDAndroidJavaUtils.class.getSimpleName();

	//	Used only for connections that explicitly ask to ignore invalid certificates.
	static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			// Delegates to the platform default verifier, so the result is whatever that verifier
			// decides for this host and session.
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};

	/**
	 * Matches a Range value of the form bytes=LOW-HIGH, case-insensitively and with optional
	 * spaces; parseHeaders uses the two groups to set numBytes, e.g. 'bytes=100-199' gives 100.
	 * Open ranges such as 'bytes=100-' do not match, because both groups need digits and matches()
	 * must cover the whole value.
	 */
	private static Pattern HTTPRangePattern = Pattern.compile("\\s*bytes\\s*=\\s*(\\d+)-(\\d+)", Pattern.CASE_INSENSITIVE);

	protected Activity mCachedActivity = null;

	private String uniqueID = null;
	/**
	 * Claimed alarm notification IDs. parseAlarmNotificationIDs rebuilds this list from
	 * preferences and commitAlarmNotificationIDs writes it back, so the list is only current
	 * between those two calls.
	 */
	private ArrayList<Integer> mNotificationIDs = null;

	/**
	 * Platform X509 trust manager captured by SetUpIgnoringSocketFactory. The HTTP tasks treat
	 * null as 'setup not yet done' and run the setup before their HTTPS request.
	 */
	private X509TrustManager mOrigTrustManager = null;
	/**
	 * Records which factory is installed as the process-wide HTTPS default: true after
	 * mIgnoringSocketFactory was installed, false while mPreviousSocketFactory is. Both HTTP tasks
	 * read and flip this flag, so the default is swapped only when the IGNORE_INVALID_CERT option
	 * differs from the previous request's.
	 */
	private boolean mLastTrustManagerWasIgnorer = false;
	/**
	 * Default HTTPS socket factory as it was when setup ran. It is restored when a request without
	 * IGNORE_INVALID_CERT follows one that had it.
	 */
	private SSLSocketFactory mPreviousSocketFactory = null;
	/**
	 * Factory built from the wrapping trust managers. It is installed as the HTTPS default for
	 * requests that carry IGNORE_INVALID_CERT.
	 */
	private SSLSocketFactory mIgnoringSocketFactory = null;
	/**
	 * Current progress dialog, created and cleared on the UI thread. While it is null, bumps are
	 * queued in mMissedProgressBumps.
	 */
	private ProgressDialog mProgressDialog = null;
	/**
	 * Progress increments received while no dialog existed. The next bump after the dialog is
	 * shown applies them in one step.
	 */
	private int mMissedProgressBumps = 0;
	/**
	 * Typeface cache keyed by the family, bold and italic bits computed in setUpTextPaint; the map
	 * is created on first use.
	 */
	private HashMap<Integer, Typeface> mFontMap = null;
	private final Charset UTF8_CHARSET = Charset.forName("UTF-8");

	/**
	 * Selector values for getSystemInt. The native side passes one of them and receives -1 for a
	 * selector that has no case.
	 */
	public final int ANDROID_INT_ROTATION = 1;
	public final int ANDROID_INT_STATUS_BAR_TOP = 2;
	public final int ANDROID_INT_TITLE_BAR_TOP = 3;
	public final int ANDROID_INT_PADDING_TOP = 4;
	public final int ANDROID_INT_DISPLAY_WIDTH = 5;
	public final int ANDROID_INT_DISPLAY_HEIGHT = 6;
	public final int ANDROID_INT_NUM_CPU_CORES = 7;
	public final int ANDROID_INT_RAM_AVAILABLE = 8;
	public final int ANDROID_INT_VERSION_CODE = 9;
	public final int ANDROID_INT_SDK_VERSION = 10;
	public final int ANDROID_INT_FACEBOOK_VERSION = 11;
	public final int ANDROID_INT_SCREEN_ORIENTATION = 12;

	/**
	 * Selector values for getSystemLong; a selector without a case returns -1.
	 */
	public final int ANDROID_LONG_DOWNLOAD_CACHE_SIZE = 1;
	public final int ANDROID_LONG_TOTAL_KERNEL_MEMORY = 2;

	/**
	 * Selector values for getSystemString; a selector without a case in the switch returns the
	 * empty string.
	 */
	public final int ANDROID_STR_INTERNAL_PATH = 1;
	public final int ANDROID_STR_EXTERNAL_PATH = 2;
	public final int ANDROID_STR_MODEL = 3;
	public final int ANDROID_STR_PRODUCT = 4;
	public final int ANDROID_STR_MANUFACTURER = 5;
	public final int ANDROID_STR_ANDROID_ID = 6;
	public final int ANDROID_STR_LANGAUGE = 7;
	public final int ANDROID_STR_COUNTRY = 8;
	public final int ANDROID_STR_APP_VERSION = 9;
	public final int ANDROID_STR_DOWNLOADS_DIR = 10;
	public final int ANDROID_STR_RANDOM_UUID = 11;
	public final int ANDROID_STR_PACKAGE_NAME = 12;
	public final int ANDROID_STR_APK_KEY_HASH = 13;
	public final int ANDROID_STR_OS_VERSION = 14;
	public final int ANDROID_STR_OS_CODENAME = 15;
	public final int ANDROID_STR_BRAND = 16;
	public final int ANDROID_STR_CPU_ABI = 17;
	public final int ANDROID_STR_CPU_ABI2 = 18;
	public final int ANDROID_STR_DISPLAY = 19;
	public final int ANDROID_STR_KEYBOARD = 20;
	public final int ANDROID_STR_INSTALLER = 21;
	public final int ANDROID_STR_LANGUAGE_SCRIPT = 22;
	public final int ANDROID_STR_LOCALE_LIST = 23;
	public final int ANDROID_STR_DEVICE = 24;

	/**
	 * Name of the private preferences file used by the first-run marker and by the generic
	 * shared-pref accessors; PREF_FIRST_RUN is the marker key inside that file.
	 */
	private final String PREF_PRIVATE_ID = "CD_PRIVATE_PREFS";
	private final String PREF_FIRST_RUN = "FIRST_RUN";

	/**
	 * Selector values for getSystemBool; a selector without a case returns false.
	 */
	public final int ANDROID_BOOL_EXT_STORAGE_AVAIL = 1;
	public final int ANDROID_BOOL_EXT_STORAGE_WRITABLE = 2;
	public final int ANDROID_BOOL_NETWORK_AVAIL = 3;
	public final int ANDROID_BOOL_IS_FINISHING = 4;
	public final int ANDROID_BOOL_IS_DEBUGGABLE = 5;
	public final int ANDROID_BOOL_IS_FIRST_RUN = 6;

	/**
	 * Selector values for getSystemFloat; a selector without a case returns 0.
	 */
	public final int ANDROID_FLOAT_XDPI = 1;
	public final int ANDROID_FLOAT_YDPI = 2;

	/**
	 * Serves both as the preferences file name and as the single key inside that file which holds
	 * the hex-encoded notification ID list.
	 */
	private final String PREF_ALARM_NOTIFICATIONS = "CD_ALARMS";

	protected void DumpHex(byte[] data, int nSize) {
	}

	/**
	 * Fills mOrigTrustManager, mPreviousSocketFactory and mIgnoringSocketFactory. Each exception
	 * is logged and leaves its field unset, so if the trust manager lookup fails, the HTTP tasks
	 * call this method again on their next HTTPS request.
	 */
	private void SetUpIgnoringSocketFactory() {
		// create a new SSL context whose server trust check wraps the platform trust manager
		TrustManagerFactory tmf = null;
		try
		{
			// Passing a null KeyStore to init makes the factory use the system's default store of
			// trusted CAs.
			tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore)null);
		} catch (Exception ex) {
			Log.e(TAG, "Error in SetUpIgnoringSocketFactory");
			Log.e(TAG, "Error: " + ex.toString());
			Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(ex));
		}

        TrustManager[] wrappedTrustManagers = null;
		if (null != tmf)
		{
			TrustManager[] trustManagers = tmf.getTrustManagers();
			// Only the first trust manager returned is kept and wrapped.
			mOrigTrustManager = (X509TrustManager) trustManagers[0];

			// Saved before any swap, so that requests without IGNORE_INVALID_CERT can restore the
			// original default.
			mPreviousSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

			// Each wrapped method forwards to mOrigTrustManager, so server chains are accepted or
			// rejected exactly as the platform manager decides.
			wrappedTrustManagers = new TrustManager[] {
					new X509TrustManager() {
						public X509Certificate[] getAcceptedIssuers() {
							return mOrigTrustManager.getAcceptedIssuers();
						}

						public void checkClientTrusted(X509Certificate[] certs,
													   String authType) throws CertificateException {
							mOrigTrustManager.checkClientTrusted(certs, authType);
						}

						public void checkServerTrusted(X509Certificate[] certs,
													   String authType) throws CertificateException {
							mOrigTrustManager.checkServerTrusted(certs, authType);
						}
					}
			};
		}

		SSLContext sc = null;
		try {
			sc = SSLContext.getInstance("TLS");
			// If wrappedTrustManagers is still null because the factory lookup failed,
			// SSLContext.init falls back to the installed default trust managers.
			sc.init(null, wrappedTrustManagers, null);
		} catch (Exception ex) {
			Log.e(TAG, "Error in SetUpIgnoringSocketFactory");
			Log.e(TAG, "Error: " + ex.toString());
			Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(ex));
		}
		// create an ssl socket factory with our wrapping trust manager
		if(null != sc)
		{
			mIgnoringSocketFactory = sc.getSocketFactory();
		}
	}

    /**
     * Builds the URL on the calling thread, so a malformed URL is logged here and no task starts.
     * The POST task is launched from the UI thread and reports back through deliverHTTPResults
     * with userPtr. Unlike getHTTPContent, this method does not register the task with
     * setHTTPProcessInstance, so cancelHTTPProcess cannot reach it.
     */
    public void postHTTPContent(final long userPtr, String strURL, String fileName, int port, boolean useSecure, byte[] data, String headers, String requestMethod, long options) {
        try {
            String protocol = useSecure ? "https" : "http";
            // Makes sure the path starts with a slash, e.g. 'v1/score' becomes '/v1/score'; an
            // empty name stays empty.
            if(fileName.length() > 0 && fileName.charAt(0) != '/') {
                fileName = "/" + fileName;
            }
            // Port 0 selects the three-argument URL constructor, which leaves the scheme's default
            // port in effect; any other port is written into the URL.
            final URL url = port == 0 ? new URL(protocol, strURL, fileName ) : new URL(protocol, strURL, port, fileName );
            HTTPParameters params = new HTTPParameters(url, headers, requestMethod, options);
			final long cdUserPtr = userPtr;
			final boolean bSecure = useSecure;
			final byte[] cdData = data;
			// AsyncTask.execute is issued from the UI thread, which is where the AsyncTask
			// callbacks are expected to start.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
                    try {
						new ProcessHTTPPostTask(cdUserPtr, bSecure, cdData).execute(params);
                    } catch(Exception ex) {
                        Log.e(TAG, "Error attempting ProcessHTTPPostTask()"+ex.toString());
                        Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(ex));
                    }
				}});
        } catch (Exception ex) {
            Log.e(TAG, "Error in postHTTPContent()"+ex.toString());
            Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(ex));
        }
    }

	/**
	 * Forwards the show or hide result code from InputMethodManager straight to native. Because it
	 * is built with a null Handler, onReceiveResult runs on whichever thread delivers the result.
	 */
	private class SoftKeyboardResult extends ResultReceiver{
		public SoftKeyboardResult() {
			super(null);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData)
		{
			CDAndroidNativeCalls.deliverLong(CDAndroidNativeCalls.ANDROID_DELIVER_SOFT_KEYBOARD_RESULT, resultCode);
		}
	}

	/**
	 * Builds the URL the same way as postHTTPContent. The GET task is registered with
	 * setHTTPProcessInstance before it runs, so the native side can later pass it to
	 * cancelHTTPProcess. The task clears that registration when it finishes, or when a cancel is
	 * seen during the read.
	 */
	public void getHTTPContent(final long userPtr, String strURL, String fileName, int port, boolean useSecure, String headers, String requestMethod, long options) {
		try {
			String protocol = useSecure ? "https" : "http";
			if(fileName.length() > 0 && fileName.charAt(0) != '/') {
				fileName = "/" + fileName;
			}
			final URL url = port == 0 ? new URL(protocol, strURL, fileName ) : new URL(protocol, strURL, port, fileName );
			HTTPParameters params = new HTTPParameters(url, headers, requestMethod, options);
			final long cdUserPtr = userPtr;
			final boolean bSecure = useSecure;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
                        ProcessHTTPGetTask task = new ProcessHTTPGetTask(cdUserPtr, bSecure);
                        CDAndroidNativeCalls.setHTTPProcessInstance(cdUserPtr, task);
                        task.execute(params);
					} catch(Exception ex) {
						Log.e(TAG, "Error attempting ProcessHTTPGetTask()"+ex.toString());
						Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(ex));
					}
				}});
		} catch (Exception ex) {
			Log.e(TAG, "Error in postHTTPContent()"+ex.toString());
			Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(ex));
		}
	}

	/**
	 * process must be the ProcessHTTPGetTask registered by getHTTPContent; any other non-null
	 * object fails the cast. Cancelling sets the AsyncTask flag, and also interrupts the worker
	 * when mayInterrupt is true; the read loop checks the flag between chunks.
	 */
	public void cancelHTTPProcess(Object process, boolean mayInterrupt)
	{
	    if(process != null)
        {
            ProcessHTTPGetTask task = (ProcessHTTPGetTask) process;
            task.cancel(mayInterrupt);
        }
	}

	/**
	 * Returns the value for selector n, or -1 when n has no case or the lookup throws. The
	 * exception is ANDROID_INT_NUM_CPU_CORES, which falls back to 1.
	 */
	public int getSystemInt(int n) {
		int iRet = -1;
		switch (n)
		{
			case ANDROID_INT_ROTATION:
			{
				WindowManager windowMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				// The rotation is a Surface.ROTATION_* constant, 0 through 3 for 0, 90, 180 and
				// 270 degrees.
				iRet = windowMgr.getDefaultDisplay().getRotation();
			}
			break;
			case ANDROID_INT_STATUS_BAR_TOP:
			{
				Rect r = new Rect();
				Window win = getWindow();
				// The visible display frame leaves out the status bar, so its top edge gives the
				// status bar's height in pixels while the bar is shown.
				win.getDecorView().getWindowVisibleDisplayFrame(r);
				iRet = r.top;
			}
			break;
			case ANDROID_INT_TITLE_BAR_TOP:
			{
				Window win = getWindow();
				View v = win.findViewById(Window.ID_ANDROID_CONTENT);
				// Top of the content view inside the decor view, which is the space taken above
				// the content.
				iRet = v.getTop();
			}
			break;
			case ANDROID_INT_PADDING_TOP:
			{
				Window win = getWindow();
				View v = win.getDecorView();
				iRet = v.getPaddingTop();
			}
			break;
			case ANDROID_INT_DISPLAY_WIDTH:
			{
				DisplayMetrics metrics = new DisplayMetrics();
				// getRealMetrics (API 17 and up) includes system decoration such as the navigation
				// bar; older levels only get the area available to the app, from getMetrics.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				{
					getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
				}
				else
				{
					getWindowManager().getDefaultDisplay().getMetrics(metrics);
				}
				iRet = metrics.widthPixels;
			}
			break;
			case ANDROID_INT_DISPLAY_HEIGHT:
			{
				DisplayMetrics metrics = new DisplayMetrics();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				{
					getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
				}
				else
				{
					getWindowManager().getDefaultDisplay().getMetrics(metrics);
				}
				iRet = metrics.heightPixels;
			}
			break;
			case ANDROID_INT_NUM_CPU_CORES:
			{
				iRet = 1;
				try
				{
					//Get the number of CPU cores from /sys/devices/system/cpu/cpu0. Cores are named as cpu0, cpu1, cpu2...
					class CpuFilter implements FileFilter
					{
						@Override
						public boolean accept(File pathname)
						{
							//Check if filename is "cpu", followed by a single digit number
							if(Pattern.matches("cpu[0-9]", pathname.getName())) {
								return true;
							}
							return false;
						}
					}
					//Get directory containing CPU info
					File dir = new File("/sys/devices/system/cpu/");
					//Filter to only list the devices we care about
					File[] files = dir.listFiles(new CpuFilter());
					// Pattern.matches needs the whole name to match, so only cpu0 through cpu9 are
					// counted, and entries like cpufreq or cpu10 are not. If listFiles returns
					// null, the NullPointerException is swallowed and the result stays 1.
					iRet = files.length;
				}
				catch(Exception ex) {}
			}
				break;
			case ANDROID_INT_RAM_AVAILABLE:
			{
				ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
				ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				activityManager.getMemoryInfo(mi);
				// Available memory in whole megabytes, e.g. 3,221,225,472 bytes / 1,048,576 =
				// 3072.
				iRet = (int)(mi.availMem / 1048576L);
			}
			break;
			case ANDROID_INT_VERSION_CODE:
			{
				try
				{
					Context context = getApplicationContext();
					PackageManager packageManager = context.getPackageManager();
					PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);

					iRet = packageInfo.versionCode;
				}
				catch (Exception ex)
				{
					Log.e(TAG, "Error in getSystemInt():"+ex.toString());
					Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(ex));
				}
			}
			break;
			case ANDROID_INT_SDK_VERSION:
			{
				iRet = android.os.Build.VERSION.SDK_INT;
			}
			break;
			case ANDROID_INT_FACEBOOK_VERSION:
			{
				try
				{
					Context context = getApplicationContext();
					PackageManager packageManager = context.getPackageManager();
					// Reports the versionCode of the installed Facebook app. When that app is not
					// installed, NameNotFoundException is logged and -1 is returned.
					PackageInfo packageInfo = packageManager.getPackageInfo("com.facebook.katana", 0);

					iRet = packageInfo.versionCode;
				}
				catch (Exception ex)
				{
					Log.e(TAG, "Error in getSystemInt():"+ex.toString());
					Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(ex));
				}
			}
			break;
			case ANDROID_INT_SCREEN_ORIENTATION:
				try
				{
					Context context = getApplicationContext();
					PackageManager pm = context.getPackageManager();
					// Reads the screenOrientation declared for the first activity in the manifest,
					// an ActivityInfo.SCREEN_ORIENTATION_* value; an app with no activities keeps
					// -1.
					PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
					ActivityInfo[] activities = packageInfo.activities;
					if(activities.length > 0)
					{
						iRet = activities[0].screenOrientation;
					}
				}
				catch(Exception e)
				{
					Log.e(TAG, "Error in getSystemInt() "+e.toString());
					Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
				}
				break;
		}
		return iRet;
	}

	/**
	 * Returns the selected size in bytes, or -1 for a selector without a case.
	 */
	public long getSystemLong(int n) {
		long lRet = -1;
		switch (n)
		{
			case ANDROID_LONG_DOWNLOAD_CACHE_SIZE:
			{
				File baseDir = Environment.getDownloadCacheDirectory();
				StatFs stats = new StatFs(baseDir.getPath());
				// Four blocks are taken off before converting to bytes: 1000 free blocks of 4096
				// bytes give (1000 - 4) * 4096 = 4,079,616.
				lRet = stats.getAvailableBlocks() - 4L;
				lRet *= stats.getBlockSize();
			}
			break;
			case ANDROID_LONG_TOTAL_KERNEL_MEMORY:
			{
				//	For Android API versions prior to 16, we'll just use 512MB as a guess.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				{
					ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
					ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
					activityManager.getMemoryInfo(mi);
					lRet = mi.totalMem;
				}
				else
				{
					lRet = 1L * 1024L * 1024L * 512L;	//	512 MB
				}
			}
			break;
		}
		return lRet;
	}

	/**
	 * Returns the selected string, or the empty string for a selector without a case. Some lookups
	 * can still return null, such as the installer name or the default input method when the
	 * platform has none recorded.
	 */
	public String getSystemString(int n) {
		String szRet = "";
		switch (n)
		{
			case ANDROID_STR_INTERNAL_PATH:
			{
				File path = getApplicationContext().getFilesDir();
				szRet = path.getAbsolutePath();
			}
			break;
			case ANDROID_STR_EXTERNAL_PATH:
			{
				File path = getApplicationContext().getExternalFilesDir(null);
				szRet = path.getAbsolutePath();
			}
			break;
			case ANDROID_STR_MODEL:
			{
				szRet = Build.MODEL;
			}
			break;
			case ANDROID_STR_PRODUCT:
			{
				szRet = Build.PRODUCT;
			}
			break;
			case ANDROID_STR_MANUFACTURER:
			{
				szRet = Build.MANUFACTURER;
			}
			break;
			case ANDROID_STR_LANGAUGE:
			{
				szRet = Locale.getDefault().getLanguage();
			}
			break;
			case ANDROID_STR_COUNTRY:
			{
				szRet = Locale.getDefault().getCountry();
			}
			break;
			case ANDROID_STR_APP_VERSION:
			{
				try
				{
					PackageInfo pinfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
					szRet = pinfo.versionName;
				}
				catch (Exception ex)
				{
					Log.e(TAG, "Error in getSystemString():"+ex.toString());
					Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(ex));
				}
			}
			break;
			case ANDROID_STR_DOWNLOADS_DIR:
			{
				File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				// mkdirs creates the public Downloads directory if it is missing. Its result is
				// ignored, so the path is returned even when creation failed.
				path.mkdirs();
				szRet = path.getAbsolutePath();
			}
			break;
			case ANDROID_STR_RANDOM_UUID:
			{
				szRet = UUID.randomUUID().toString();
			}
			break;
			case ANDROID_STR_PACKAGE_NAME:
			{
				szRet = getApplicationContext().getPackageName();
			}
			break;
			case ANDROID_STR_APK_KEY_HASH:
			{
				try
				{
					// Each signing certificate is hashed with SHA-1 and Base64-encoded, and
					// several signatures are joined with commas, e.g. two certificates give
					// 'hashA,hashB'. If the lookup fails, the result is the exception's name
					// instead of a hash.
					PackageInfo info = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);
					for (Signature signature : info.signatures)
					{
						MessageDigest md = MessageDigest.getInstance("SHA");
						md.update(signature.toByteArray());
						if (szRet.length() > 0) {
							szRet += ",";
						}
						// trim removes the newline that Base64.DEFAULT appends, which keeps the
						// comma-joined list on one line.
						szRet = (szRet + android.util.Base64.encodeToString(md.digest(), Base64.DEFAULT)).trim();
					}
				}
				catch (PackageManager.NameNotFoundException e)	{ szRet = "NameNotFoundException"; }
				catch (NoSuchAlgorithmException e)				{ szRet = "NoSuchAlgorithmException"; }
			}
			break;
			case ANDROID_STR_OS_VERSION:
			{
				szRet = android.os.Build.VERSION.RELEASE;
			}
			break;
			case ANDROID_STR_OS_CODENAME:
			{
				szRet = android.os.Build.VERSION.CODENAME;
			}
			break;
			case ANDROID_STR_BRAND:
			{
				szRet = android.os.Build.BRAND;
			}
			break;
			case ANDROID_STR_CPU_ABI:
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					// From API 21 every supported ABI is listed, most preferred first, separated
					// by semicolons; older levels report only the primary ABI.
					szRet = TextUtils.join(";", Build.SUPPORTED_ABIS);
				}
				else
				{
					szRet = Build.CPU_ABI;
				}
			}
			break;
			case ANDROID_STR_CPU_ABI2:
			{
				// Only devices below API 21 report a secondary ABI; on newer levels the result
				// stays empty, because the CPU_ABI selector already lists all ABIs there.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				{
					szRet = Build.CPU_ABI2;
				}
			}
			break;
			case ANDROID_STR_DISPLAY:
			{
				szRet = Build.DISPLAY;
			}
			break;
			case ANDROID_STR_INSTALLER:
			{
				szRet = getApplicationContext()
						.getPackageManager()
						.getInstallerPackageName(getApplicationContext().getPackageName());
			}
			break;
			case ANDROID_STR_KEYBOARD:
			{
				szRet = Settings.Secure.getString(getApplicationContext().getContentResolver(),
						Settings.Secure.DEFAULT_INPUT_METHOD);
			}
			break;
			case ANDROID_STR_LANGUAGE_SCRIPT:
			{
				//TODO: Fix this for < 21
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					szRet = Locale.getDefault().getScript();
				}
				else
				{
					szRet = Locale.getDefault().getDisplayName();
				}
			}
			break;
			case ANDROID_STR_LOCALE_LIST:
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{
					// getAdjustedDefault puts the default locale first, and the list is rendered
					// as comma-separated BCP 47 tags, e.g. 'en-US,fr-FR'. Below API 24 the result
					// is empty.
					LocaleList list = LocaleList.getAdjustedDefault();
					szRet = list.toLanguageTags();
				}
			}
			break;
			case ANDROID_STR_DEVICE:
			{
				szRet = Build.DEVICE;
			}
			break;
		}

		return szRet;
	}

	/**
	 * Returns true when the named package is installed. The GET_ACTIVITIES flag only widens what
	 * is fetched and does not change the result.
	 */
	public boolean getActivityInfo(String packageName)
	{
		boolean bRet = false;
		try {
			PackageInfo pkgInfo = getApplicationContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			if(pkgInfo != null)
			{
				bRet = true;
			}
		}
		catch(PackageManager.NameNotFoundException e) {}
		return bRet;
	}

	/**
	 * Reports connectivity from ConnectivityManager. Without ACCESS_NETWORK_STATE it logs and
	 * returns true, so a missing permission never reads as offline. The permission is checked for
	 * the fixed package name string, not for getPackageName().
	 */
	public boolean isNetworkAvailable() {
		boolean bRet = false;

		if (getApplicationContext().getPackageManager().checkPermission("android.permission.ACCESS_NETWORK_STATE", "com.dorralio.mynba2k19") == PackageManager.PERMISSION_GRANTED)
		{
	        ConnectivityManager cm = (ConnectivityManager)
	        getSystemService(Context.CONNECTIVITY_SERVICE);

	        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	        if(networkInfo == null)
	        {
	            //  No active network info; check each network type individually.
	            NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	            NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	            if ((wifiInfo != null) && wifiInfo.isConnected())
	            {
	                bRet = true;
	            }
	            if ((mobileInfo != null) && mobileInfo.isConnected())
	            {
	                bRet = true;
	            }
	        }
	        else if (networkInfo.isConnected())
	        {
	            bRet = true;
	        }
		}
		else
		{
			Log.e(TAG, "isNetworkAvailable(): ACCESS_NETWORK_STATE permission NOT granted!");
			bRet = true;
		}
		return bRet;
	}

	/**
	 * Returns true when the active connected network is any non-mobile type, which includes types
	 * other than Wi-Fi, such as Ethernet. Returns false when nothing is connected, and true when
	 * the network-state permission is missing.
	 */
	public boolean isUsingWiFi()
	{
		boolean bRet = false;

		if (getApplicationContext().getPackageManager().checkPermission("android.permission.ACCESS_NETWORK_STATE", "com.dorralio.mynba2k19") == PackageManager.PERMISSION_GRANTED)
		{
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
			if ((networkInfo != null) && networkInfo.isConnected())
			{
				switch (networkInfo.getType())
				{
					case ConnectivityManager.TYPE_MOBILE:
					case ConnectivityManager.TYPE_MOBILE_DUN:
					case ConnectivityManager.TYPE_MOBILE_HIPRI:
					case ConnectivityManager.TYPE_MOBILE_MMS:
					case ConnectivityManager.TYPE_MOBILE_SUPL:
						bRet = false;
						break;
					default:
						bRet = true;
				}
			}
		}
		else
		{
			Log.e(TAG, "isUsingWiFi(): ACCESS_NETWORK_STATE permission NOT granted!");
			bRet = true;
		}
		return bRet;
	}

	/**
	 * Returns the selected flag, or false for a selector without a case.
	 */
	public boolean getSystemBool(int n) {
		boolean bRet = false;
		switch (n)
		{
			case ANDROID_BOOL_EXT_STORAGE_AVAIL:
			{
				String state = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(state))
				{
					// We can read and write the media
					bRet = true;
				}
				else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
				{
					// We can only read the media
					bRet = true;
				}
			}
			break;
			case ANDROID_BOOL_EXT_STORAGE_WRITABLE:
			{
				// Checks if external storage is available for read and write
				String state = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(state))
				{
					bRet = true;
				}
			}
			break;
			case ANDROID_BOOL_NETWORK_AVAIL:
			{
				bRet = isNetworkAvailable();
			}
			break;
			case ANDROID_BOOL_IS_FINISHING:
			{
				bRet = isFinishing();
			}
			break;
			case ANDROID_BOOL_IS_DEBUGGABLE:
			{
				// FLAG_DEBUGGABLE mirrors the manifest's debuggable attribute.
				bRet = (0 != (getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
			}
			break;
			case ANDROID_BOOL_IS_FIRST_RUN:
			{
				SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(PREF_PRIVATE_ID, Context.MODE_PRIVATE);
				// The first query ever made writes the marker with a synchronous commit and
				// returns true. Every later query, across launches as well, finds the key and
				// returns false. The stored value itself is never read.
				if(!sharedPrefs.contains(PREF_FIRST_RUN)) {
					SharedPreferences.Editor editor = sharedPrefs.edit();
					editor.putBoolean(PREF_FIRST_RUN, false);
					editor.commit();
					bRet = true;
				}
			}
			break;
		}
		return bRet;
	}

	/**
	 * Physical pixels per inch along each axis, taken from the display's metrics; a selector
	 * without a case returns 0.
	 */
	public float getSystemFloat(int n) {
		float fRet = 0.0f;
		switch (n)
		{
			case ANDROID_FLOAT_XDPI:
			{
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				fRet = metrics.xdpi;
			}
			break;
			case ANDROID_FLOAT_YDPI:
			{
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				fRet = metrics.ydpi;
			}
			break;
		}
		return fRet;
	}

    /**
     * Turns every system feature into a JSON object with flags, name, GLESversion and version,
     * e.g. flags 0, name android.hardware.wifi, GLESversion 0, version 0. An entry with a null
     * name describes the OpenGL ES version: it gets an empty name and reqGlEsVersion, while named
     * features report 0 for GLESversion.
     */
    public String getSystemFeaturesJSON() {
        PackageManager pm = getApplicationContext().getPackageManager();
        FeatureInfo[] info = pm.getSystemAvailableFeatures();
        JSONArray jsonFeatures = new JSONArray();
        for(FeatureInfo f : info)
		{
            JSONObject jsonFeature = new JSONObject();
            try
            {
                jsonFeature.put("flags", f.flags);
                if(f.name != null)
                {
                    jsonFeature.put("name", f.name);
                    jsonFeature.put("GLESversion", 0);
                }
                else
                {
                    jsonFeature.put("name", "");
                    jsonFeature.put("GLESversion", f.reqGlEsVersion);
                }
                // FeatureInfo.version exists only from API 24, so older levels write 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    jsonFeature.put("version", f.version);
                }
                else
                {
                    jsonFeature.put("version", 0);
                }
            }
            catch(JSONException e)
            {
                Log.e(TAG, "Unable to add feature properties to JSONObject", e);
            }
            // The object is appended even if a put failed, so the array always has one entry per
            // feature.
            jsonFeatures.put(jsonFeature);
		}

        return jsonFeatures.toString();
    }

    /**
     * All generic preference accessors use the same private file as the first-run marker, so they
     * share its key space with FIRST_RUN.
     */
    public boolean hasSharedPref(String pref) {
        SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(PREF_PRIVATE_ID, Context.MODE_PRIVATE);
        return sharedPrefs.contains(pref);
    }

    public int getSharedPrefInt(String pref, int defValue) {
        SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(PREF_PRIVATE_ID, Context.MODE_PRIVATE);
        return sharedPrefs.getInt(pref, defValue);
    }

    /**
     * apply writes to disk asynchronously, but the in-memory value is visible at once to a
     * following getSharedPrefInt.
     */
    public void putSharedPrefInt(String pref, int value) {
        SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(PREF_PRIVATE_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt(pref, value);
        editor.apply();
    }

    public String getSharedPrefString(String pref, String defValue) {
	   SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(PREF_PRIVATE_ID, Context.MODE_PRIVATE);
	   return sharedPrefs.getString(pref, defValue);
    }

    public void putSharedPrefString(String pref, String value) {
	   SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(PREF_PRIVATE_ID, Context.MODE_PRIVATE);
	   SharedPreferences.Editor editor = sharedPrefs.edit();
	   editor.putString(pref, value);
	   editor.apply();
    }

	/**
	 * Static form of the EXT_STORAGE_AVAIL selector; a read-only mount also counts as available.
	 */
	public static boolean isExternalStorageAvailable() {
		boolean available = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			// We can read and write the media
			available = true;
		}
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{
			// We can only read the media
			available = true;
		}
		return available;
	}

	public static boolean isExternalStorageWritable() {
		boolean available = false;
		// Checks if external storage is available for read and write
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			available = true;
		}
		return available;
	}

	public String getInternalPath() {
		File path = getApplicationContext().getFilesDir();
		return path.getAbsolutePath();
	}

	/**
	 * Requires shared storage to be mounted: otherwise getExternalFilesDir returns null and
	 * getAbsolutePath then throws NullPointerException.
	 */
	public String getExternalPath() {
		File path = getApplicationContext().getExternalFilesDir(null);
		return path.getAbsolutePath();
	}

	/**
	 * Shows a dialog that cannot be cancelled. Its single button tells native to exit the game, so
	 * that button is the only way to dismiss it.
	 */
	public void displayFatalError(String messageArg) {
		final String fMessage = messageArg;
		final CDAndroidJavaUtils utils = this;
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(utils);
				builder.setMessage(fMessage);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.bad_install_close,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_EXIT_GAME, true);
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	/**
	 * Shows a dialog and reports the choice to native: 1 for the first button, 2 for the second
	 * and 3 for a cancel such as the back key. An empty button2Text leaves out the second button,
	 * an empty titleText leaves out the title, and a non-empty cancelText makes the dialog
	 * cancelable. The wording of cancelText is not displayed, and every text argument must be
	 * non-null.
	 */
	public void displayAlert(final String messageText, final String button1Text, final String button2Text, final String cancelText, final String titleText)
	{
		final CDAndroidJavaUtils utils = this;
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(utils);
				builder.setMessage(messageText);
				if (titleText.length() > 0)
				{
					builder.setTitle(titleText);
				}
				boolean cancelable = (cancelText.length() > 0);
				builder.setCancelable(cancelable);
				builder.setPositiveButton(button1Text,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								CDAndroidNativeCalls.deliverLong(CDAndroidNativeCalls.ANDROID_DELIVER_ALERT_BUTTON_PRESS, 1);
							}
						});
				if (button2Text.length() > 0) {
					builder.setNegativeButton(button2Text,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									CDAndroidNativeCalls.deliverLong(CDAndroidNativeCalls.ANDROID_DELIVER_ALERT_BUTTON_PRESS, 2);
								}
							});
				}
				if (cancelable) {
					builder.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
								CDAndroidNativeCalls.deliverLong(CDAndroidNativeCalls.ANDROID_DELIVER_ALERT_BUTTON_PRESS, 3);
						}
					});
				}
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	/**
	 * Finishes the activity on the UI thread, so it can be called from any thread.
	 */
	public void triggerFinish()
	{
		final CDAndroidJavaUtils utils = this;
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				utils.finish();
			}
		});
	}

	/**
	 * Opens the system settings page for this app by passing a package: URI to the
	 * application-details action.
	 */
	public void goToAppSettings()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.fromParts("package", getPackageName(), null);
				i.setData(uri);
				startActivity(i);
			}
		});
	}

	/**
	 * Always returns true, because the activity is started later on the UI thread and a failure
	 * there is only logged. In embedded mode it opens CDWebViewActivity and also passes the URL as
	 * the param_url extra; otherwise any app that handles ACTION_VIEW for the URI is used.
	 */
	public boolean openWebBrowser(String strURL, boolean bEmbedded)
	{
		final String finalURL = strURL;
		final Uri finalUri = Uri.parse(strURL);
		final boolean finalEmbedded = bEmbedded;
		final CDAndroidJavaUtils utils = this;
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				if (finalEmbedded)
				{
					try
					{
						Intent i = new Intent(Intent.ACTION_VIEW, finalUri, utils, CDWebViewActivity.class);
						Bundle b = new Bundle();
						b.putString("param_url", finalURL);
						i.putExtras(b);

						utils.startActivity(i);
					}
					catch (Exception ex)
					{
						Log.e(TAG, "openWebBrowser("+finalURL+") failed!");
					}
				}
				else
				{
					Intent i = new Intent(Intent.ACTION_VIEW, finalUri);
					try
					{
						utils.startActivity(i);
					}
					catch (ActivityNotFoundException ex)
					{
						Log.e(TAG, "openWebBrowser("+finalURL+") failed!");
					}
				}
			}
		});
		return true;
	}

	/**
	 * Returns true when at least one activity can open the URL as a default handler; nothing is
	 * launched.
	 */
	public boolean hasBrowserIntent(String strURL)
	{
		PackageManager pm = getApplicationContext().getPackageManager();
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(strURL));

		List<ResolveInfo> resInfoLst = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
		return (resInfoLst.size() > 0);
	}

	/**
	 * Queries for handlers of a multi-attachment send with the RFC 822 type; any match counts as a
	 * mail client.
	 */
	public boolean isMailClientPresent()
	{
		    boolean bRet = false;

		    Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		    intent.setType("message/rfc822");
		    PackageManager pm = getApplicationContext().getPackageManager();
			List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
			if (resInfo.size() != 0)
			{
				bRet = true;
			}

		    return bRet;
	}

	/**
	 * bAllow false adds FLAG_KEEP_SCREEN_ON to keep the display awake, and bAllow true clears it;
	 * window flags are changed on the UI thread.
	 */
	public void allowDeviceToSleep(boolean bAllow)
	{
		final boolean finalAllow = bAllow;
		final CDAndroidJavaUtils utils = this;
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				Window wnd = utils.getWindow();
				if (null != wnd)
				{
					if (finalAllow) {
						wnd.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					} else {
						wnd.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				}
			}
		});
	}

	protected void setInputType(int inputType)
	{
	}

	//	Receives the soft keyboard show/hide result
	private final SoftKeyboardResult mKeyboardResultRecv = new SoftKeyboardResult();
	/**
	 * Takes the target view from the game instance on the calling thread, then shows or hides the
	 * keyboard on the UI thread. Showing makes the view focusable, focuses it and restarts input
	 * before showSoftInput, so the keyboard picks up the new input type. Hiding uses the view's
	 * window token. Both paths report their result through mKeyboardResultRecv.
	 */
	public void controlSoftKeyboard(boolean show, int flags, int inputType)
	{
		final boolean fShow = show;
		final int fFlags = flags;
		View fView = LifeCycleEvents.getGameInstance().getCurrentView();
		final CDAndroidJavaUtils utils = this;
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				InputMethodManager fInputMgr = (InputMethodManager) utils.getSystemService(Context.INPUT_METHOD_SERVICE);
				if(fView != null && fInputMgr != null)
				{
					if (fShow)
					{
						setInputType(inputType);
						fView.setFocusable(true);
						fView.setFocusableInTouchMode(true);
						fView.requestFocus();
						fInputMgr.restartInput(fView);
						fInputMgr.showSoftInput(fView, fFlags, mKeyboardResultRecv);
					}
					else
					{
						IBinder binder = fView.getWindowToken();
						fInputMgr.hideSoftInputFromWindow(binder, fFlags, mKeyboardResultRecv);
					}
				}
				else
				{
					Log.i(TAG, "CDAndroidJavaUtils::controlSoftKeyboard() fView == null || inputMgr == null!");
				}
			}
		});
	}

	/**
	 * Builds an ACTION_SEND mail intent on the calling thread and launches a chooser on the UI
	 * thread. A non-null additionalInfo is written to a temporary text file in the app's external
	 * files directory and attached. If the attachment step fails, the failure is logged and the
	 * mail is sent without it.
	 */
	public void sendEmail(String subject, String body, String destination, String additionalInfo)
	{
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");					//	This line here is supposed to do the filtering
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {destination});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, body.subSequence(0, body.length()));
		if (null != additionalInfo)
		{
			try
			{
				File tmpFile = File.createTempFile("cdemail", ".txt", getApplicationContext().getExternalFilesDir(null));
				FileWriter fw = new FileWriter(tmpFile);
				fw.write(additionalInfo);
				fw.close();
				// Deletion is deferred until the VM exits, so the file stays readable for the mail
				// app after this method returns.
				tmpFile.deleteOnExit();
				Uri uri = null;
				if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
				{
					uri = Uri.fromFile(tmpFile);
				}
				else
				{
					uri = FileProvider.getUriForFile(this, "com.dorralio.mynba2k19.provider", tmpFile );
				}
				emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
			}
			catch (Exception ex)
			{
				Log.i(TAG, "sendEmail Exception: " + ex.toString());
			}
		}

		final Intent fEmailIntent = emailIntent;
		final CDAndroidJavaUtils utils = this;
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				try
				{
					startActivity(Intent.createChooser(fEmailIntent, "Sending e-mail..."));
				}
				catch (ActivityNotFoundException ex)
				{
					Toast.makeText(utils, "There are no e-mail clients installed.", Toast.LENGTH_SHORT).show();
				}
				catch (Exception ex)
				{
					Log.i(TAG, "sendEmail startActivity Exception: " + ex.toString());
				}
			}
		});
	}

	/**
	 * Returns an anti-aliased, left-aligned paint whose line height (descent minus ascent) fits
	 * within pixelHeight. The typeface is cached per family and style. The size search starts at
	 * pixelHeight times the display density and steps down one unit at a time until the height
	 * fits.
	 */
	private TextPaint setUpTextPaint(int pixelHeight, int fontFamily, boolean boldFont, boolean italicFont)
	{
		DisplayMetrics metrics = new DisplayMetrics();

		int fontStyle = (boldFont ? Typeface.BOLD : 0) | (italicFont ? Typeface.ITALIC : 0);
		if (null == mFontMap)
		{
			mFontMap = new HashMap<Integer, Typeface>();
		}

		Typeface desiredFont;

		//	Cache typefaces by family and style so they are created only once.
		int fontHashID = (fontFamily & 3) |
				(boldFont ? 0x4 : 0) |
				(italicFont ? 0x8 : 0);
		// Key bits: the low two bits hold the family, 0x4 means bold and 0x8 italic; e.g. serif
		// (2) bold gives 2 | 4 = 6, and sans-serif (3) italic gives 3 | 8 = 11.
		if (mFontMap.containsKey(fontHashID))
		{
			desiredFont = mFontMap.get(fontHashID);
		}
		else
		{
			// Family codes: 1 is monospace, 2 serif, 3 sans-serif, and any other value the default
			// typeface.
			switch (fontFamily)
			{
				case 2:
					desiredFont = Typeface.create(Typeface.SERIF, fontStyle);
					break;
				case 3:
					desiredFont = Typeface.create(Typeface.SANS_SERIF, fontStyle);
					break;
				case 1:
					desiredFont = Typeface.create(Typeface.MONOSPACE, fontStyle);
					break;
				default:
					desiredFont = Typeface.create(Typeface.DEFAULT, fontStyle);
					break;
			}
			mFontMap.put(fontHashID, desiredFont);
		}

		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		float textSize = pixelHeight * metrics.density;

		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(desiredFont);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setAntiAlias(true);

		float h = 0;
		// Example: pixelHeight 20 on a density-2 display starts at size 40 and shrinks by 1 per
		// pass until descent - ascent is at most 20. The do-while always sets at least one size,
		// and the final decrement happens after the fitting size is set, so the paint keeps that
		// size.
		do
		{
			paint.setTextSize(textSize);
			h = paint.descent() - paint.ascent();
			textSize--;
		} while (h > pixelHeight);

		return paint;
	}

	/**
	 * Renders the text into an ARGB_8888 bitmap of the given size and returns [width, height,
	 * pixels...], with the pixels as row-major ARGB ints from index 2; e.g. a 4x2 bitmap yields 10
	 * ints.
	 */
	public int[] textAsBitmap(String text, int pixelHeight, int colorAlpha, int colorRed, int colorGreen, int colorBlue, int fontFamily, boolean boldFont, boolean italicFont, int bitmapWidth, int bitmapHeight, int offsetX, int offsetY)
	{
		final int textColor = Color.argb(colorAlpha, colorRed, colorGreen, colorBlue);

		TextPaint paint = setUpTextPaint(pixelHeight, fontFamily, boldFont, italicFont);
		paint.setColor(textColor);
		Bitmap image = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		// Putting the baseline at -ascent places the top of the tallest glyphs on row 0; offsetX
		// shifts the text horizontally.
		float textY = -paint.ascent();
		canvas.drawText(text, offsetX, textY, paint);

		int[] imagePixels = new int[bitmapWidth * bitmapHeight + 2];
		imagePixels[0] = bitmapWidth;
		imagePixels[1] = bitmapHeight;
		image.getPixels(imagePixels, 2, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);

		image.recycle();

		return imagePixels;
	}

	/**
	 * Works like textAsBitmap, but renders into an ALPHA_8 bitmap and returns only the coverage
	 * bytes, one per pixel and with no size header. Of the colour, only the alpha channel is
	 * stored.
	 */
	public byte[] textAsGreyBitmap(String text, int pixelHeight, int colorAlpha, int colorRed, int colorGreen, int colorBlue, int fontFamily, boolean boldFont, boolean italicFont, int bitmapWidth, int bitmapHeight, int offsetX, int offsetY)
	{
		final int textColor = Color.argb(colorAlpha, colorRed, colorGreen, colorBlue);

		TextPaint paint = setUpTextPaint(pixelHeight, fontFamily, boldFont, italicFont);
		paint.setColor(textColor);
		Bitmap image = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ALPHA_8);
		Canvas canvas = new Canvas(image);
		float textY = -paint.ascent();
		canvas.drawText(text, offsetX, textY, paint);

		// The buffer holds one byte per pixel, e.g. 64 x 16 = 1024 bytes.
		int numBytes = bitmapWidth * bitmapHeight;
		ByteBuffer buffer = ByteBuffer.allocate(numBytes);
		image.copyPixelsToBuffer(buffer);
		byte[] imageBytes = buffer.array();

		image.recycle();

		return imageBytes;
	}

	/**
	 * Returns {width, height, ascent, descent} in pixels for the text, or for its first NumChars
	 * characters when NumChars is not -1 and does not exceed the length; ascent is negative. With
	 * bEndingWS false, trailing whitespace of that prefix is dropped before measuring, e.g. 'ab
	 * cd' with NumChars 4 measures 'ab'.
	 */
	public float[] textAsBitmapDimensions(String text, int pixelHeight, int fontFamily, boolean boldFont, boolean italicFont, int NumChars, boolean bEndingWS, boolean bIncludeCSpacing)
	{
		String textToUse = text;
		if ((-1 != NumChars) && (NumChars <= text.length()))
		{
			int oneAfterEndIdx = NumChars;
			if (!bEndingWS)
			{
				//	Adjust for whitespace at the end...we don't care.
				while ((oneAfterEndIdx > 0) && Character.isWhitespace(text.charAt(oneAfterEndIdx - 1)))
				{
					oneAfterEndIdx--;
				}
			}
			textToUse = text.substring(0, oneAfterEndIdx);
		}
		TextPaint paint = setUpTextPaint(pixelHeight, fontFamily, boldFont, italicFont);
		float height = paint.descent() - paint.ascent();
		float width;
		// Empty text measures as width 0, while the height still reflects the font.
		if (textToUse.length() == 0)
		{
			width = 0.f;
		}
		else
		{
			width = paint.measureText(textToUse);
		}

		return new float[] {width, height, paint.ascent(), paint.descent()};
	}

	/**
	 * Returns how many characters of the text fit in inWidth, found by measuring ever longer
	 * prefixes until one reaches the width. With bBreakOnSpace the cut moves back to the end of
	 * the most recent word that was followed by whitespace, and bIncludeEndingWS then extends the
	 * cut across the whitespace that follows. The text must be non-empty, because its first
	 * character is read before the loop.
	 */
	public int calculateWrapLength(String inText, int numChars, int pixelHeight, int fontFamily, boolean boldFont, boolean italicFont, float inWidth, boolean bBreakOnSpace, boolean bIncludeEndingWS, boolean bHardBreak, boolean bIncludeCSpacing)
	{
		int ret;
		float width = 0.f;
		String text = inText;
		if (-1 != numChars)
		{
			text = inText.substring(0, numChars);
		}
		TextPaint paint = setUpTextPaint(pixelHeight, fontFamily, boldFont, italicFont);

		int lastKnownGoodBreak = -1;
		// inWord tracks whether the previous character belonged to a word. lastKnownGoodBreak is
		// updated at each word-to-whitespace transition to the length of the prefix ending in that
		// whitespace, so it holds the latest one.
		boolean inWord = !Character.isWhitespace(text.charAt(0));
		int oneAfterEndIdx = 1;
		// Trace for 'ab cd' where 'ab c' is the first prefix to reach inWidth: lengths 1 to 3 fit,
		// and the space at length 3 sets lastKnownGoodBreak = 3. Length 4 ends the loop with
		// oneAfterEndIdx = 5, so ret starts at 4. bBreakOnSpace gives 3 - 1 = 2 ('ab'), and
		// bIncludeEndingWS then steps over the space to 3.
		while ((oneAfterEndIdx <= text.length()) && (width < inWidth))
		{
			boolean isSpace = Character.isWhitespace(text.charAt(oneAfterEndIdx - 1));
			if (inWord)
			{
				if (isSpace)
				{
					inWord = false;
					lastKnownGoodBreak = oneAfterEndIdx;
				}
			}
			else
			{
				if (!isSpace)
				{
					inWord = true;
				}
			}

			String textToUse = text.substring(0, oneAfterEndIdx);
			width = paint.measureText(textToUse);
			oneAfterEndIdx++;
		}

		ret = oneAfterEndIdx - 1; //	Hard break at the end
		// A width still below inWidth means the loop ran out of text, so the whole string fits.
		if (width < inWidth)
		{
			ret = text.length();
		}
		else
		{
			if (bBreakOnSpace && (-1 != lastKnownGoodBreak))
			{
				ret = lastKnownGoodBreak - 1;
			}
			if (bIncludeEndingWS)
			{
				while ((ret < text.length()) && Character.isWhitespace(text.charAt(ret)))
				{
					ret++;
				}
			}
		}

		return ret;
	}

	/**
	 * Runs a collection, then pending finalizers, then a second collection, so objects released by
	 * the finalizers are reclaimed as well.
	 */
	public void performGarbageCollection()
	{
		System.gc();
		System.runFinalization();
		System.gc();
	}

	/**
	 * Replaces mNotificationIDs with the IDs stored as comma-separated hex, e.g. '1,a,ff' becomes
	 * [1, 10, 255]; an absent or empty value yields an empty list. Reading here and writing in
	 * commitAlarmNotificationIDs both lock the game instance, so a parse cannot interleave with a
	 * commit.
	 */
	private void parseAlarmNotificationIDs()
    {
		System.gc();
		System.runFinalization();
		System.gc();

		mNotificationIDs = new ArrayList<Integer>();

        Context context = getApplicationContext();
        synchronized (LifeCycleEvents.getGameInstance())
        {
            SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_ALARM_NOTIFICATIONS, Context.MODE_PRIVATE);
            if (null != sharedPrefs)
            {
				String prefsNotificationIDs = sharedPrefs.getString(PREF_ALARM_NOTIFICATIONS, "");
				if (null != prefsNotificationIDs)
				{
					// split with limit -1 keeps empty pieces, and the length check below then
					// skips them.
					String intArrayUnserialized[] = prefsNotificationIDs.toString().split(",", -1);
					for (String entry : intArrayUnserialized)
					{
						if (entry.length() > 0)
						{
							mNotificationIDs.add(Integer.parseInt(entry, 16));
						}
					}
				}
            }
        }
    }

	/**
	 * Writes the IDs back as lowercase hex joined by commas, e.g. [1, 10, 11] becomes '1,a,b'.
	 * commit is synchronous, so the list is on disk before the caller continues.
	 */
	private void commitAlarmNotificationIDs()
	{
		// The initial capacity allows up to eight hex digits plus a comma per entry.
		StringBuilder intArraySerialized = new StringBuilder(mNotificationIDs.size() * 9);
		boolean bAfterFirst = false;
		for(int entry : mNotificationIDs)
		{
			if (bAfterFirst)
			{
				intArraySerialized.append(",");
			}
			intArraySerialized.append(Integer.toString((entry), 16));
			bAfterFirst = true;
		}

		Context context = getApplicationContext();
		synchronized (LifeCycleEvents.getGameInstance())
		{
			SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_ALARM_NOTIFICATIONS, Context.MODE_PRIVATE);
			if (null != sharedPrefs)
			{
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putString(PREF_ALARM_NOTIFICATIONS, intArraySerialized.toString());
				editor.commit();
			}
		}
	}

	/**
	 * Returns the last non-loopback IPv4 address found across all interfaces, or the empty string
	 * if there is none. The text comes from InetAddress.toString, which puts a host name (possibly
	 * empty) and a slash before the dotted address.
	 */
	public String getIPAddress()
	{
		String addy = "";
		try
		{
			List<NetworkInterface> nilist = Collections.list(NetworkInterface.getNetworkInterfaces());
			if (nilist.size() > 0)
			{
				for (NetworkInterface ni : nilist)
				{
					List<InetAddress> ialist = Collections.list(ni.getInetAddresses());
					if (ialist.size() > 0)
					{
						for (InetAddress address : ialist)
						{
							if (!address.isLoopbackAddress())
							{
								if (address instanceof Inet4Address)
								{
									addy = address.toString();
								}
							}
						}
					}
				}
			}
		}
		catch (SocketException ex)
		{
			Log.e(TAG, ex.toString());
		}
		return addy;
	}

	/** Schedules a local notification after the delay defined by the parameter(s).
	 *  @param message			Notification message
	 *  @param strAction		Not used.
	 *  @param sChannelID		Channel ID to link the notification to.
	 *  @param sPriority		Priority of the notification
	 *  @param iDaysFromNow		How many days to wait before notifying.
	 *  @param iHoursFromNow	How many hours to wait before notifying.
	 *  @param iMinutesFromNow	How many minutes to wait before notifying.
	 *  @param iSecondsFromNow	How many seconds to wait before notifying.
	 *  @param bRecurring		If true, the notification will automatically repeat at the given interval. Otherwise, this must be called again to do so.
	 */
	public boolean localNotificationRegister(String message,
											 String strAction,
											 String sChannelID,
											 String sPriority,
											 int iDaysFromNow,
											 int iHoursFromNow,
											 int iMinutesFromNow,
											 int iSecondsFromNow,
											 boolean bRecurring)
	{
		Context context = getApplicationContext();
		// The ID list must be loaded before a new ID is chosen and committed after the alarm is
		// set. The new ID is one above the current maximum, e.g. stored '1,a,3' gives 11, which is
		// saved as '1,a,3,b'.
		parseAlarmNotificationIDs();

		//	Find an ID that hasn't already been claimed:
		int curMax = 0;
		for(int entry : mNotificationIDs)
		{
			if(curMax < entry)
			{
				curMax = entry;
			}
		}
		curMax += 1;
		mNotificationIDs.add(curMax);

		long msFromNow = 0;
		// The long literals keep each product in 64 bits; 1 day and 2 hours give 86,400,000 +
		// 7,200,000 = 93,600,000 ms.
		msFromNow += iDaysFromNow * (1000L * 60 * 60 * 24);
		msFromNow += iHoursFromNow * (1000L * 60 * 60);
		msFromNow += iMinutesFromNow * (1000L * 60);
		msFromNow += iSecondsFromNow * (1000L);

		AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		// The extras carry what CDAlarmReceiver gets with the notification. The ID also serves as
		// the PendingIntent request code, so each alarm keeps its own PendingIntent.
		Intent intent = new Intent(context, CDAlarmReceiver.class);
		intent.putExtra("message", message);
		intent.putExtra("id", curMax);
		intent.putExtra("channelID", sChannelID);
		intent.putExtra("priority", sPriority);

		// FLAG_UPDATE_CURRENT replaces the extras if a PendingIntent with the same request code
		// already exists.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, curMax, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		if(bRecurring)
		{
			// A recurring alarm uses its initial delay as the repeat interval too, so a 1-hour
			// delay fires about every hour; inexact repeating lets the system batch the alarms.
			am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + msFromNow, msFromNow, pendingIntent);
		}
		else
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				// From API 23 a one-shot alarm may also fire during Doze idle; older levels use
				// plain set.
				am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + msFromNow, pendingIntent);
			}
			else
			{
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + msFromNow, pendingIntent);
			}
		}
        commitAlarmNotificationIDs();

		return true;
	}

	/** Cancels all scheduled local notification alarms and clears posted notifications. */
	public boolean localNotificationRemoveAll()
	{
		Context context;

		try
		{
			context = getApplicationContext();

			// PendingIntents are matched by request code and by intent filter equality, which
			// ignores extras, so a bare intent with each stored ID finds the one created by
			// localNotificationRegister.
			parseAlarmNotificationIDs();

			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(context, CDAlarmReceiver.class);
			for (int entry : mNotificationIDs)
			{
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, entry, intent, 0);
				alarmManager.cancel(pendingIntent);
			}

			NotificationManager notifyMgr = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
			// cancelAll also removes notifications already on screen; after that the stored ID
			// list is emptied and committed.
			notifyMgr.cancelAll();

			mNotificationIDs = new ArrayList<Integer>();
			commitAlarmNotificationIDs();
		}
		catch (Exception ex)
		{
			Log.e(TAG, "Error in localNotificationRemoveAll");
			Log.e(TAG, "Error: " + ex.toString());
			Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(ex));
		}

		return true;
	}

	/**
	 * From API 26, a named channel counts as enabled only when it exists, its importance is not
	 * NONE and notifications are enabled for the app. A missing channel comes back null, and the
	 * resulting exception is caught and reads as false. An empty ID checks only the app-level
	 * switch.
	 */
	public boolean isNotificationChannelEnabled(String channelIDStr)
	{
		boolean bRet = true;
		Context context = getApplicationContext();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			if (!TextUtils.isEmpty(channelIDStr))
			{
				try
				{
					NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
					NotificationChannel channel = manager.getNotificationChannel(channelIDStr);
					if (channel.getImportance() != NotificationManager.IMPORTANCE_NONE)
					{
						bRet = NotificationManagerCompat.from(context).areNotificationsEnabled();
					}
					else
					{
						bRet = false;
					}
				}
				catch(Exception ex)
				{
					Log.e(TAG, "Channel may not exsist");
					bRet = false;
				}
			}
			else
			{
				bRet = NotificationManagerCompat.from(context).areNotificationsEnabled();
			}
		}
		else
		{
			// SDK_INT is compared with a double here, so levels 23 to 25 query the app-level
			// switch and earlier levels keep the default true.
			if (Build.VERSION.SDK_INT >= 22.1)
			{
				bRet = NotificationManagerCompat.from(context).areNotificationsEnabled();
			}
		}

		return bRet;
	}

	/**
	 * Creates one high-importance channel for each indexed triple in the bundle,
	 * ID0/NAME0/DESCRIPTION0, then ID1 and so on; the scan stops at the first missing ID, so a gap
	 * ends it. Each channel gets lights in the cd_notification_color resource and a fixed
	 * vibration pattern. Below API 26 nothing happens.
	 */
	public void initChannels(Bundle bundle)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			int index = 0;
			while(bundle.getString("ID" + index) != null) {
				String channelID = bundle.getString("ID" + index);
				String channelName = bundle.getString("NAME" + index);
				String channelDescription = bundle.getString("DESCRIPTION" + index);
				NotificationChannel mChannel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_HIGH);
				mChannel.setDescription(channelDescription);
				mChannel.enableLights(true);
				// Sets the notification light color for notifications posted to this
				// channel, if the device supports this feature.
				mChannel.setLightColor(getResources().getColor(getResources().getIdentifier("cd_notification_color", "color", getPackageName())));
				mChannel.enableVibration(true);
				// The first value is the wait before vibrating; after it, on and off durations
				// alternate, in milliseconds.
				long[] vibrationPatt = { 100, 200, 300, 400, 500, 400, 300, 200, 400 } ;
				mChannel.setVibrationPattern(vibrationPatt);

				// Create channel to show notifications.
				notificationManager.createNotificationChannel(mChannel);
				index=index+1;
			}
			Log.e(TAG, "Channels added into list!");
		}
	}

    /**
     * Sends cdBody with the request method and headers from HTTPParameters on a background thread
     * and reads the whole response. onPostExecute then hands the body, status, message, flattened
     * headers and content type to deliverHTTPResults. responseCode starts at the sentinel 1000 and
     * is replaced by the HTTP status or by a code from 1001 to 1021 that describes the failure.
     */
    private class ProcessHTTPPostTask extends AsyncTask<HTTPParameters, Integer, byte[]>{

		int responseCode;
		String responseMessage;
		String responseHeader = null;

		long cdUserPtr;
		byte[] cdBody;
		boolean useSecure;
		String contentType;

		private static final String charset = "UTF-8";

		public ProcessHTTPPostTask(long userPtr, boolean bSecure, byte[] body)
		{
			cdUserPtr = userPtr;
			useSecure = bSecure;
			cdBody = body;
		}

		@Override
		protected byte[] doInBackground(HTTPParameters... args)
		{
			byte[] returnBuffer = null;
			HttpURLConnection conn = null;

			// 1000 means no status has been read yet; the catch block relies on this to decide
			// whether to ask the connection for one.
			responseCode = 1000;
			responseMessage = "";
			contentType = null;

			try
			{
				HashMap<String,String> allHeaders = args[0].parseHeaders();

				if (useSecure)
				{
					// Setup runs when no trust manager has been captured yet. After that, the
					// process-wide default factory is swapped only when IGNORE_INVALID_CERT
					// differs from the choice of the previous request.
					if (null == mOrigTrustManager)
					{
						SetUpIgnoringSocketFactory();
					}
					if (mLastTrustManagerWasIgnorer)
					{
						if (0 == (args[0].getOptions() & HTTPParameters.IGNORE_INVALID_CERT))
						{
							HttpsURLConnection.setDefaultSSLSocketFactory(mPreviousSocketFactory);
							mLastTrustManagerWasIgnorer = false;
						}
					}
					else
					{
						if (0 != (args[0].getOptions() & HTTPParameters.IGNORE_INVALID_CERT))
						{
							HttpsURLConnection.setDefaultSSLSocketFactory(mIgnoringSocketFactory);
							mLastTrustManagerWasIgnorer = true;
						}
					}

					HttpsURLConnection secConn;
					secConn = (HttpsURLConnection) args[0].getURL().openConnection();
					conn = secConn;
					// DO_NOT_VERIFY is attached only while the ignoring factory is the default.
					if (mLastTrustManagerWasIgnorer)
					{
						secConn.setHostnameVerifier(DO_NOT_VERIFY);
					}
				}
				else
				{
					conn = (HttpURLConnection) args[0].getURL().openConnection();
				}

				conn.setInstanceFollowRedirects(true);
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				conn.setUseCaches (false);
				conn.setDoOutput(true);
				conn.setRequestMethod(args[0].getRequestMethod());
				// Fixed-length streaming sends the body without buffering it and sets
				// Content-Length to the body size.
				conn.setFixedLengthStreamingMode(cdBody.length);

				for (Map.Entry<String, String> entry : allHeaders.entrySet())
				{
					conn.setRequestProperty(entry.getKey(), entry.getValue());
				}

				OutputStream outputStream = conn.getOutputStream();
				DataOutputStream output = new DataOutputStream(outputStream);

				output.write(cdBody, 0, cdBody.length);

				output.flush();
				output.close();

				byte[] buffer = new byte[2048];

				responseCode = conn.getResponseCode();
				responseMessage = conn.getResponseMessage();

				InputStream is;
				// Any status other than 200, including other 2xx codes, reads the error stream,
				// which can be null when there is no body to read.
				if (HttpURLConnection.HTTP_OK == responseCode)
				{
					is = conn.getInputStream();
				}
				else
				{
					is = conn.getErrorStream();
				}
				if (null != is)
				{
					InputStream responseData = new BufferedInputStream(is);

					ByteArrayOutputStream baos = new ByteArrayOutputStream();

					int bytesRead;
					// read returns -1 at the end of the stream, and the 2048-byte buffer is reused
					// for every chunk.
					while ((bytesRead = responseData.read(buffer)) > 0) {
						baos.write(buffer, 0, bytesRead);
					}

					baos.close();

					returnBuffer = baos.toByteArray();
				}
				else
				{
					Log.e(TAG, "Error in ProcessHTTPPostTask.doInBackground(): InputStream == null");
				}

				contentType = conn.getHeaderField("Content-type");

				// Headers are flattened into 'Name:v1,v2' lines joined by CRLF, e.g.
				// 'Content-Type:text/html\r\nSet-Cookie:a=1,b=2'. An entry with a null key appears
				// as 'null:' followed by its values.
				Map<String, List<String>> headerFields = conn.getHeaderFields();
				if(headerFields != null)
				{
					Iterator<Map.Entry<String, List<String>>> it = headerFields.entrySet().iterator();
					while(it.hasNext())
					{
						Map.Entry<String, List<String>> entry = it.next();
						if(responseHeader == null)
						{
							responseHeader = entry.getKey()+":";
						}
						else
						{
							responseHeader = responseHeader + "\r\n" + entry.getKey()+":";
						}
						boolean firstValue = true;
						for(String value : entry.getValue())
						{
							if(!firstValue)
							{
								responseHeader = responseHeader + ",";
							}
							responseHeader = responseHeader + value;
							firstValue = false;
						}
					}
				}

				conn.disconnect();
			}
			catch (Exception ex)
			{
				// If the failure came before any status was read, the connection is asked once
				// more. For exceptions not handled below, a status above 299 found this way
				// overrides the mapped code.
				int code = -1;
				if ((null != conn) && (1000 == responseCode))
				{
					try
					{
						code = conn.getResponseCode();
						responseMessage = conn.getResponseMessage();
					}
					catch (Exception ex2)
					{
					}
				}

				boolean bHandled = false;
				// Timeouts (InterruptedIOException, which includes socket timeouts) map to 408 and
				// FileNotFoundException to 404; both skip the detailed mapping and the header
				// dump.
				if (ex instanceof InterruptedIOException)
				{
					responseCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
					Log.e(TAG, "ProcessHTTPPostTask timed out accessing: " + args[0].getURL());
					bHandled = true;
				}
				else if (ex instanceof FileNotFoundException)
				{
					responseCode = HttpURLConnection.HTTP_NOT_FOUND;
					Log.e(TAG, "ProcessHTTPPostTask URL not found accessing: " + args[0].getURL());
					bHandled = true;
				}

				if (!bHandled)
				{
					Log.e(TAG, "Error in ProcessHTTPPostTask accessing: " + args[0].getURL());
					// Later checks override earlier ones, so a subclass ends with its own code: an
					// SSLHandshakeException first matches SSLException (1009) and ends as 1010,
					// and a ConnectException passes SocketException (1014) and ends as 1016.
					if (ex instanceof HttpRetryException)
					{
						responseCode = 1005;
					}
					if (ex instanceof MalformedURLException)
					{
						responseCode = 1006;
					}
					if (ex instanceof ProtocolException)
					{
						responseCode = 1008;
					}
					if (ex instanceof SSLException)
					{
						responseCode = 1009;
					}
					if (ex instanceof SSLHandshakeException)
					{
						responseCode = 1010;
					}
					if (ex instanceof SSLKeyException)
					{
						responseCode = 1011;
					}
					if (ex instanceof SSLPeerUnverifiedException)
					{
						responseCode = 1012;
					}
					if (ex instanceof SSLProtocolException)
					{
						responseCode = 1013;
					}
					if (ex instanceof SocketException)
					{
						responseCode = 1014;
					}
					if (ex instanceof BindException)
					{
						responseCode = 1015;
					}
					if (ex instanceof ConnectException)
					{
						responseCode = 1016;
					}
					if (ex instanceof NoRouteToHostException)
					{
						responseCode = 1017;
					}
					if (ex instanceof PortUnreachableException)
					{
						responseCode = 1018;
					}
					if (ex instanceof UnknownHostException)
					{
						responseCode = 1019;
					}
					if (ex instanceof UnknownServiceException)
					{
						responseCode = 1020;
					}
					if (ex instanceof ZipException)
					{
						responseCode = 1021;
					}

					// An exception that matches none of the types becomes 1001, unless a status
					// had already been stored.
					if (1000 == responseCode)
					{
						responseCode = 1001;
					}
					if (code > 299)
					{
						responseCode = code;
					}

					Log.e(TAG, "Error: " + ex.toString() + " responseCode = " + responseCode + " responseMessage = \"" + responseMessage + "\"");
					Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(ex));

					if (null != conn)
					{
						try
						{
							Map<String, List<String>> headerFields = conn.getHeaderFields();
							if (null != headerFields)
							{
								Log.e(TAG, "  Response header fields:");
								for (Map.Entry<String, List<String>> entry : headerFields.entrySet())
								{
									Log.e(TAG, "    " + entry.toString());
								}
							}
						}
						catch (Exception ex2)
						{
							Log.e(TAG, "  Headers unknown");
						}
					}
				}
			}
			finally
			{
				if (null != conn)
				{
					conn.disconnect();
				}
			}

			return returnBuffer;
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{

		}

		@Override
		protected void onPostExecute(byte[] result)
		{
			// Runs on the UI thread. result is null when no response stream was available or the
			// request failed.
			CDAndroidNativeCalls.deliverHTTPResults(cdUserPtr, result, responseCode, responseMessage, responseHeader, contentType);
		}
    }

    /**
     * Streams a response body to native in chunks and then reports the final status. Each chunk is
     * delivered as soon as it is read, with status 199 and no headers. onPostExecute then sends a
     * null body with the real status, message, flattened headers and content type, and clears the
     * setHTTPProcessInstance registration.
     */
    private class ProcessHTTPGetTask extends AsyncTask<HTTPParameters, Integer, Boolean>
    {
        int responseCode;
        String responseMessage;
        String contentType;
		String responseHeader = null;

        private ProcessHTTPGetTask() {

        }

        private long cdUserPtr;
        private boolean useSecure;
        /**
         * Set once the whole request, including the body loop, has finished without an exception.
         */
        private boolean successfulRequest;

        public ProcessHTTPGetTask(long userPtr, boolean bSecure)
        {
            this.cdUserPtr = userPtr;
            this.useSecure = bSecure;
            this.successfulRequest = false;
        }

        @Override
		protected Boolean doInBackground(HTTPParameters... args)
		{
			long numToRead = 0;
			HttpURLConnection conn = null;
			responseCode = 1000;
			contentType = null;
			try
			{
				HashMap<String,String> allHeaders = args[0].parseHeaders();

				numToRead = args[0].getNumBytes();
				// Chunk size: numBytes from a Range header, 8192 when none was parsed, and at most
				// 131072. E.g. 'bytes=0-262143' asks for 262,144 bytes, which are read in
				// 131,072-byte chunks.
				if (-1 == numToRead)
				{
					numToRead = 8192;
				}
				if(numToRead > 131072)
				{
				    numToRead = 131072;
				}
				if (useSecure)
				{
					if (null == mOrigTrustManager)
					{
						SetUpIgnoringSocketFactory();
					}
					if (mLastTrustManagerWasIgnorer)
					{
						if (0 == (args[0].getOptions() & HTTPParameters.IGNORE_INVALID_CERT))
						{
							HttpsURLConnection.setDefaultSSLSocketFactory(mPreviousSocketFactory);
							mLastTrustManagerWasIgnorer = false;
						}
					}
					else
					{
						if (0 != (args[0].getOptions() & HTTPParameters.IGNORE_INVALID_CERT))
						{
							HttpsURLConnection.setDefaultSSLSocketFactory(mIgnoringSocketFactory);
							mLastTrustManagerWasIgnorer = true;
						}
					}

					HttpsURLConnection secConn;
					secConn = (HttpsURLConnection) args[0].getURL().openConnection();
					conn = secConn;
					if (mLastTrustManagerWasIgnorer)
					{
						secConn.setHostnameVerifier(DO_NOT_VERIFY);
					}
				}
				else
				{
					conn = (HttpURLConnection) args[0].getURL().openConnection();
				}

				conn.setInstanceFollowRedirects(true);
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				conn.setRequestMethod(args[0].getRequestMethod());

				for (Map.Entry<String, String> entry : allHeaders.entrySet())
				{
					conn.setRequestProperty(entry.getKey(), entry.getValue());
				}

				byte[] buffer = new byte[(int)numToRead];

				// getInputStream is called before getResponseCode, so a 4xx or 5xx status shows up
				// as an exception here, and the catch block then reads the status. E.g. a 404 maps
				// through FileNotFoundException, and a 500 comes back as 500 through the code >
				// 299 rule.
				InputStream responseData = new BufferedInputStream(conn.getInputStream());

				responseCode = conn.getResponseCode();
				responseMessage = conn.getResponseMessage();

				Map<String, List<String>> headerFields = conn.getHeaderFields();
				// Same header flattening as in the POST task.
				if(headerFields != null)
				{
                    Iterator<Map.Entry<String, List<String>>> it = headerFields.entrySet().iterator();
					while(it.hasNext())
					{
					    Map.Entry<String, List<String>> entry = it.next();
					    if(responseHeader == null)
					    {
					        responseHeader = entry.getKey()+":";
					    }
					    else
					    {
					        responseHeader = responseHeader + "\r\n" + entry.getKey()+":";
					    }
					    boolean firstValue = true;
					    for(String value : entry.getValue())
                        {
                            if(!firstValue)
                            {
                                responseHeader = responseHeader + ",";
                            }
                            responseHeader = responseHeader + value;
                            firstValue = false;
                        }
                    }
				}
				contentType = conn.getHeaderField("Content-type");

				// A HEAD response has no body, so the chunk loop is skipped.
				if (!args[0].getRequestMethod().equalsIgnoreCase ("HEAD"))
				{
					int bytesRead;
					while ((bytesRead = responseData.read(buffer)) > 0)
					{
						// Cancellation is checked after each read: the current chunk is dropped,
						// status 400 is recorded and the registration is cleared before the loop
						// ends.
						if(this.isCancelled())
                        {
                            responseCode = 400;
                            CDAndroidNativeCalls.setHTTPProcessInstance(cdUserPtr, null);
                            break;
                        }

						// Each chunk is copied into a new array of exactly bytesRead bytes,
						// because the next read reuses buffer.
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						baos.write(buffer, 0, bytesRead);

						baos.close();

						byte[] returnBuffer = baos.toByteArray();
						CDAndroidNativeCalls.deliverHTTPResults(cdUserPtr, returnBuffer, 199, responseMessage, null, contentType);
					}
				}

				conn.disconnect();
                successfulRequest = true;
			}
			catch (Exception ex)
			{
				int code = -1;
				if ((null != conn) && (1000 == responseCode))
				{
					try
					{
						code = conn.getResponseCode();
						responseMessage = conn.getResponseMessage();
					}
					catch (Exception ex2)
					{
					}
				}

				boolean bHandled = false;
				if(ex instanceof InterruptedIOException)
				{
					responseCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
					Log.e(TAG, "ProcessHTTPGetTask timed out accessing: " + args[0].getURL());
					bHandled = true;
				}
				else if (ex instanceof FileNotFoundException)
				{
					responseCode = HttpURLConnection.HTTP_NOT_FOUND;
					Log.e(TAG, "ProcessHTTPGetTask URL not found accessing: " + args[0].getURL());
					bHandled = true;
				}

				if (!bHandled)
				{
					Log.e(TAG, "Error in ProcessHTTPGetTask accessing: " + args[0].getURL());
					if (ex instanceof HttpRetryException)
					{
						responseCode = 1005;
					}
					if (ex instanceof MalformedURLException)
					{
						responseCode = 1006;
					}
					if (ex instanceof ProtocolException)
					{
						responseCode = 1008;
					}
					if (ex instanceof SSLException)
					{
						responseCode = 1009;
					}
					if (ex instanceof SSLHandshakeException)
					{
						responseCode = 1010;
					}
					if (ex instanceof SSLKeyException)
					{
						responseCode = 1011;
					}
					if (ex instanceof SSLPeerUnverifiedException)
					{
						responseCode = 1012;
					}
					if (ex instanceof SSLProtocolException)
					{
						responseCode = 1013;
					}
					if (ex instanceof SocketException)
					{
						responseCode = 1014;
					}
					if (ex instanceof BindException)
					{
						responseCode = 1015;
					}
					if (ex instanceof ConnectException)
					{
						responseCode = 1016;
					}
					if (ex instanceof NoRouteToHostException)
					{
						responseCode = 1017;
					}
					if (ex instanceof PortUnreachableException)
					{
						responseCode = 1018;
					}
					if (ex instanceof UnknownHostException)
					{
						responseCode = 1019;
					}
					if (ex instanceof UnknownServiceException)
					{
						responseCode = 1020;
					}
					if (ex instanceof ZipException)
					{
						responseCode = 1021;
					}

					if (1000 == responseCode)
					{
						responseCode = 1001;
					}
					if (code > 299)
					{
						responseCode = code;
					}

					Log.e(TAG, "Error: " + ex.toString() + " responseCode = " + responseCode + " responseMessage = \"" + responseMessage + "\"");
					Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(ex));

					if (null != conn)
					{
						try
						{
							Map<String, List<String>> headerFields = conn.getHeaderFields();
							if (null != headerFields)
							{
								Log.e(TAG, "  Response header fields:");
								for (Map.Entry<String, List<String>> entry : headerFields.entrySet())
								{
									Log.e(TAG, "    " + entry.toString());
								}
							}
						}
						catch (Exception ex2)
						{
							Log.e(TAG, "  Headers unknown");
						}
					}
				}
			}
			finally
			{
				if (null != conn)
				{
					conn.disconnect();
				}
			}

            return successfulRequest;
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			//	Nothing yet
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
            // The registration is cleared before delivery, so cancelHTTPProcess can no longer
            // reach a finished task.
            CDAndroidNativeCalls.setHTTPProcessInstance(cdUserPtr, null);
		    CDAndroidNativeCalls.deliverHTTPResults(cdUserPtr, null, responseCode, responseMessage, responseHeader, contentType);
		}
    }

    /**
     * Carries one request's URL, method, option bits and raw header text. parseHeaders turns the
     * text into the header map and may set numBytes from a Range header, so it must run before
     * getNumBytes is read.
     */
    private class HTTPParameters
	{
        /**
         * Option bits passed from native in the options argument: IGNORE_INVALID_CERT selects the
         * ignoring socket factory, the ACCEPT_ bits build the Accept header, and ENABLE_GZIP adds
         * Accept-Encoding: gzip.
         */
        public static final long IGNORE_INVALID_CERT	= 0x0004L;
        public static final long NO_COOKIES				= 0x0002L;
        public static final long ACCEPT_IMAGE			= 0x0010L;
        public static final long ACCEPT_JSON			= 0x0008L;
        public static final long ACCEPT_OCTET_STREAM	= 0x0020L;
        public static final long ACCEPT_TEXT			= 0x0040L;
        public static final long ENABLE_GZIP			= 0x0080L;

		private URL url;
		private String headers;
		private HashMap<String, String> headerMap;
		private String requestMethod;
		private long options;
		/**
		 * Stays -1 until a Range header with HIGH greater than LOW is parsed.
		 */
		private long numBytes = -1;

		private HTTPParameters() {

		}

		public HTTPParameters(URL argURL, String argHeaders, String argRequestMethod, long argOptions) {
			url = argURL;
			headers = argHeaders;
			headerMap = new HashMap<String, String>();
			requestMethod = argRequestMethod;
			options = argOptions;
		}

		public URL getURL() {
			return url;
		}

		public String getRequestMethod() {
			return requestMethod;
		}

        public long getOptions() {
            return options;
        }

        public long getNumBytes() {
            return numBytes;
        }

		/**
		 * Splits the header text on newlines and each line at its first colon; lines without a
		 * colon are ignored. Names and values are stored as given, so a value keeps any space
		 * after the colon. Defaults are then added for common headers the caller did not supply.
		 * For HEAD, Content-Length and Content-Transfer-Encoding lines are dropped, and neither
		 * Content-Transfer-Encoding nor Accept gets a default.
		 */
		public HashMap<String,String> parseHeaders()
		{
			boolean setAcceptCharset = true;
			boolean setContentType = true;
			boolean setContentTransferEncoding = true;
			boolean setUserAgent = true;
			boolean setConnection = true;
			boolean setCacheControl = true;
			boolean setAccept = true;
			boolean setAcceptEncoding = true;

			if (requestMethod.equalsIgnoreCase ("HEAD"))
			{
				setContentTransferEncoding = false;
				setAccept = false;
			}

			// The map is rebuilt on each call, so calling again parses the text from scratch.
			headerMap = new HashMap<String, String>();
			String[] headerLines = headers.split("\\n", -1);
			for (String headerLine : headerLines)
			{
				String[] components = headerLine.split(":", 2);
				if (2 == components.length)
				{
					boolean skipEntry = false;
					if (requestMethod.equalsIgnoreCase ("HEAD"))
					{
						if (components[0].equalsIgnoreCase("Content-Length"))
						{
							skipEntry = true;
						}
						if (components[0].equalsIgnoreCase("Content-Transfer-Encoding"))
						{
							setContentTransferEncoding = false;
							skipEntry = true;
						}
					}

					if (!skipEntry)
					{
						// A repeated name with the same spelling overwrites the earlier value;
						// names that differ only in case are kept as separate entries.
						headerMap.put(components[0], components[1]);
						if (components[0].equalsIgnoreCase("Accept-Charset"))
						{
							setAcceptCharset = false;
						}
						if (components[0].equalsIgnoreCase("Content-Type"))
						{
							setContentType = false;
						}
						if (components[0].equalsIgnoreCase("Content-Transfer-Encoding"))
						{
							setContentTransferEncoding = false;
						}
						if (components[0].equalsIgnoreCase("User-Agent"))
						{
							setUserAgent = false;
						}
						if (components[0].equalsIgnoreCase("Connection"))
						{
							setConnection = false;
						}
						if (components[0].equalsIgnoreCase("Cache-Control"))
						{
							setCacheControl = false;
						}
						if (components[0].equalsIgnoreCase("Accept"))
						{
							setAccept = false;
						}
						if (components[0].equalsIgnoreCase("Accept-Encoding"))
						{
							setAcceptEncoding = false;
						}
						if (components[0].equalsIgnoreCase("Range"))
						{
							Matcher matcher = HTTPRangePattern.matcher(components[1]);
							if (matcher.matches())
							{
								long lowRange = Long.parseLong(matcher.group(1));
								long highRange = Long.parseLong(matcher.group(2));
								// The bounds must satisfy HIGH > LOW: 'bytes=0-1023' gives 1024,
								// while 'bytes=5-5' leaves numBytes at -1.
								if (highRange > lowRange)
								{
									numBytes = highRange - lowRange + 1;
								}
							}
						}
					}
				}
			}

			if (setAcceptCharset)
			{
				headerMap.put("Accept-Charset", "UTF-8");
			}
			if (setContentType)
			{
				headerMap.put("Content-Type", "application/octet-stream");
			}
			if (setContentTransferEncoding)
			{
				headerMap.put("Content-Transfer-Encoding", "binary");
			}
			if (setUserAgent)
			{
				headerMap.put("User-Agent", "DorraLio");
			}
			if (setConnection)
			{
				headerMap.put("Connection", "Keep-Alive");
			}
			if (setCacheControl)
			{
				headerMap.put("Cache-Control", "no-cache");
			}
			if (setAccept)
			{
				String acceptTypes = "";
				// When no ACCEPT_ bit is set, all four are enabled, and those bits are also
				// written into options.
				if ((options & (ACCEPT_IMAGE | ACCEPT_JSON | ACCEPT_OCTET_STREAM | ACCEPT_TEXT)) == 0)
				{
					options |= (ACCEPT_IMAGE | ACCEPT_JSON | ACCEPT_OCTET_STREAM | ACCEPT_TEXT);
				}
				if (0 != (options & ACCEPT_JSON))
				{
					if (acceptTypes.length() > 0)
					{
						acceptTypes += ", ";
					}
					acceptTypes += "application/json";
				}
				if (0 != (options & ACCEPT_IMAGE))
				{
					if (acceptTypes.length() > 0)
					{
						acceptTypes += ", ";
					}
					acceptTypes += "image/*";
				}
				if (0 != (options & ACCEPT_OCTET_STREAM))
				{
					if (acceptTypes.length() > 0)
					{
						acceptTypes += ", ";
					}
					acceptTypes += "application/octet-stream";
				}
				if (0 != (options & ACCEPT_TEXT))
				{
					if (acceptTypes.length() > 0)
					{
						acceptTypes += ", ";
					}
					acceptTypes += "text/*";
				}
				headerMap.put("Accept", acceptTypes);
			}

			if (setAcceptEncoding)
			{
				if (0 != (options & ENABLE_GZIP))
				{
					headerMap.put("Accept-Encoding", "gzip");
				}
			}

			return headerMap;
		}
	}

    /**
     * Resets the missed-bump count on the calling thread, then builds and shows the dialog on the
     * UI thread. An empty message shows no text, and max <= 0 keeps the dialog's default maximum.
     */
    public void showProgressDialog(String message, int max, boolean horizontalStyle)
    {
        mMissedProgressBumps = 0;
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mProgressDialog = new ProgressDialog(CDAndroidJavaUtils.this);
                if (message.length() > 0)
                {
                    mProgressDialog.setMessage(message);
                }
                mProgressDialog.setProgressStyle(horizontalStyle ? ProgressDialog.STYLE_HORIZONTAL : ProgressDialog.STYLE_SPINNER);
                if (max > 0)
                {
                    mProgressDialog.setProgress(0);
                    mProgressDialog.setMax(max);
                }
                mProgressDialog.show();
            }
        });
    }

    /**
     * Can be called from any thread. Bumps that arrive before the UI thread has created the dialog
     * are added up, and the next bump after the dialog exists applies them first; e.g. bumps of 3
     * and 4 before creation and 2 after it advance the bar by 7, then 2.
     */
    public void bumpProgressDialog(int howMuch)
    {
        if (null != mProgressDialog)
        {
            if (mMissedProgressBumps > 0)
            {
                mProgressDialog.incrementProgressBy(mMissedProgressBumps);
                mMissedProgressBumps = 0;
            }
            mProgressDialog.incrementProgressBy(howMuch);
        }
        else
        {
            mMissedProgressBumps += howMuch;
        }
    }

    /**
     * Ignored when no dialog exists yet. Unlike show and hide, it calls the dialog directly on the
     * calling thread.
     */
    public void setProgressDialogMessage(String message)
    {
        if (null != mProgressDialog)
        {
            mProgressDialog.setMessage(message);
        }
    }

    /**
     * Runs on the UI thread after a show posted before it, so a dialog still being built is
     * dismissed too. Does nothing if no dialog is shown.
     */
    public void hideProgressDialog()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (null != mProgressDialog)
                {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
        });
    }

    /**
     * Decodes the bytes as UTF-8; a malformed sequence becomes the replacement character instead
     * of throwing.
     */
    public String NewStringUTF8(byte[] bytes)
    {
        return new String(bytes, UTF8_CHARSET);
    }

	/**
	 * Fetches the Google advertising ID off the UI thread and delivers a bundle under
	 * ANDROID_DELIVER_ADVERTISING_ID: error, plus id and limit on success. Any of the three fetch
	 * failures leaves adInfo null and sends error=true.
	 */
	public void googleAdvertisingIDFetch()
	{
		final CDAndroidJavaUtils utils = this;
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					new AsyncTask<Void, Void, AdvertisingIdClient.Info>()
					{
						@Override
						protected AdvertisingIdClient.Info doInBackground(Void... params)
						{
							AdvertisingIdClient.Info adInfo = null;
							try
							{
								adInfo = AdvertisingIdClient.getAdvertisingIdInfo(utils.getApplicationContext());
							}
							catch (IOException ex)
							{
								Log.e(TAG, "Error attempting GoogleAdvertisingIDFetch() " + ex.toString());
								Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(ex));
							}
							catch (GooglePlayServicesNotAvailableException ex)
							{
								Log.e(TAG, "Error attempting GoogleAdvertisingIDFetch() " + ex.toString());
								Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(ex));
							}
							catch (GooglePlayServicesRepairableException ex)
							{
								Log.e(TAG, "Error attempting GoogleAdvertisingIDFetch() " + ex.toString());
								Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(ex));
							}

							return adInfo;
						}

						@Override
						protected void onPostExecute(AdvertisingIdClient.Info adInfo)
						{
							Bundle dataToSend = new Bundle();
							if (null == adInfo)
							{
								dataToSend.putBoolean("error", true);
							}
							else
							{
								dataToSend.putString("id", adInfo.getId());
								dataToSend.putBoolean("limit", adInfo.isLimitAdTrackingEnabled());
								dataToSend.putBoolean("error", false);
							}

							CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_ADVERTISING_ID, dataToSend);
						}
					}.execute();
				}
				catch (Exception ex)
				{
					Log.e(TAG, "Error attempting GoogleAdvertisingIDFetch() " + ex.toString());
					Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(ex));
				}
			}
		});
	}

	/**
	 * Reads the advertising ID and limit-tracking flag from the secure settings keys
	 * advertising_id and limit_ad_tracking, and delivers them in the same bundle shape as the
	 * Google fetch. A missing limit_ad_tracking setting throws SettingNotFoundException and sends
	 * error=true; a missing advertising_id alone yields a null id with error=false.
	 */
	public void amazonAdvertisingIDFetch()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					new AsyncTask<Void, Void, Bundle>()
					{
						@Override
						protected Bundle doInBackground(Void... params)
						{
							Bundle dataToSend = new Bundle();
							try
							{
								ContentResolver cr = getContentResolver();
								boolean isLat = Settings.Secure.getInt(cr, "limit_ad_tracking") != 0;

								String id = Settings.Secure.getString(cr, "advertising_id");

								dataToSend.putString("id", id);
								dataToSend.putBoolean("limit", isLat);
								dataToSend.putBoolean("error", false);
							}
							catch (Settings.SettingNotFoundException ex)
							{
								Log.e(TAG, "Error attempting amazonAdvertisingIDFetch() " + ex.toString());
								Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(ex));
								dataToSend.putBoolean("error", true);
							}

							return dataToSend;
						}

						@Override
						protected void onPostExecute(Bundle dataToSend)
						{
							CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_ADVERTISING_ID, dataToSend);
						}
					}.execute();
				}
				catch (Exception ex)
				{
					Log.e(TAG, "Error attempting amazonAdvertisingIDFetch() " + ex.toString());
					Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(ex));
				}
			}
		});
	}

	/**
	 * Offers the text to any app that accepts plain-text sends, through a chooser that shows
	 * title.
	 */
	public void shareText(final String text, final String title)
	{
		final CDAndroidJavaUtils utils = this;
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				sendIntent.setType("text/plain");
				utils.startActivity(Intent.createChooser(sendIntent, title));
			}
		});
	}

	/////////////////// Accelerometer Methods //////////////////////

	private SensorManager mSensorManager = null;
	/**
	 * mSensorManager and mAccelerometer are looked up once by createAccelerometerInstance.
	 * mAccelerometerEnabled tracks registration, so repeated enable or disable calls do nothing
	 * extra.
	 */
	private Sensor mAccelerometer = null;
	private boolean mAccelerometerEnabled = false;

	/**
	 * Only the first call looks up the sensor and starts listening; later calls do nothing. To
	 * change the rate afterwards, disable and then enable again.
	 */
	public void createAccelerometerInstance(boolean updateFast)
	{
		if(mSensorManager == null && mAccelerometer == null)
		{
			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			// getDefaultSensor returns null on a device without an accelerometer, and
			// enableAccelerometer then does nothing.
			mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

			enableAccelerometer(updateFast);
		}
	}

	public void enableAccelerometer(boolean updateFast)
	{
		if(!mAccelerometerEnabled && mSensorManager != null && mAccelerometer != null)
		{
			if (updateFast)
			{
				// SENSOR_DELAY_GAME requests faster updates than SENSOR_DELAY_NORMAL.
				mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
			}
			else
			{
				mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
			}
			mAccelerometerEnabled = true;
		}
	}

	public void disableAccelerometer()
	{
		if(mAccelerometerEnabled && mSensorManager != null)
		{
			// Unregisters this listener from every sensor it is registered with.
			mSensorManager.unregisterListener(this);
			mAccelerometerEnabled = false;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		if(sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		{
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		{
			// The window manager is fetched once and cached in mWindowMgr.
			if(mWindowMgr == null)
			{
				mWindowMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			}

			int rotation = mWindowMgr.getDefaultDisplay().getRotation();
			// Forwards the event timestamp in nanoseconds, the three device-axis acceleration
			// values in m/s² and the current Surface rotation.
			CDAndroidNativeCalls.onSensorChanged(1, event.timestamp, event.values[0], event.values[1], event.values[2], rotation);
		}
	}

	private WindowManager mWindowMgr = null;
}
