/*
 * Shows a web page in a fragment laid over the current view of a StaticLibLoader activity, placed
 * at a pixel rectangle, and reports its state through CDAndroidNativeCalls bundles.
 * openEmbeddedWebBrowser packs the URL, the rectangle and optional HTTP auth credentials into
 * fragment arguments. openBrowser then removes any previous instance and adds a new fragment,
 * whose onCreateView builds the WebView and keeps it hidden until a page finishes. Static fields
 * guarded by mLock hold the open instance and its parent activity, so close and back requests can
 * come from any thread and are carried out on the UI thread. Redirects go through native code,
 * which decides whether they load, and the back key steps through history or closes the view when
 * none is left.
 */
package com.dorralio.mynba2k19;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.net.MalformedURLException;
import java.net.URL;

public class CDEmbeddedWebView extends Fragment {
    private static final String TAG = CDEmbeddedWebView.class.getSimpleName();
    private final static boolean DEBUG = false;

    // Event codes passed to the native side
    private static int EBROWSER_REDIRECT = 0;
    private static int EBROWSER_CLOSED = 1;

    private static boolean initedAuthInfo = false;
    /**
     * The fragment last added by openBrowser, or null once internalCloseEmbeddedWebBrowser has
     * removed it.
     */
    private static CDEmbeddedWebView mEmbeddedWebView = null;
    /**
     * Activity whose fragment manager adds and removes the fragment. It is set on every open and
     * kept afterwards, so later close and back requests can post to its UI thread.
     */
    private static StaticLibLoader mParentActivity = null;
    private RelativeLayout mLayout = null;
	public WebView mWebView = null;

    /**
     * Credentials from the last openEmbeddedWebBrowser call. onReceivedHttpAuthRequest falls back
     * to them when the WebView has no stored pair for the host and realm.
     */
    private static String mAuthUsername = "";
    private static String mAuthPassword = "";

    /**
     * Message codes for mBackHandler, sent by the back-key listener in onCreateView.
     */
    private static final int WEBVIEW_GO_BACK = 0;
    private static final int WEBVIEW_CLOSE = 1;

    /**
     * Guards mEmbeddedWebView and mParentActivity, which the static entry points read and write
     * and which may be called off the UI thread.
     */
    private static Object mLock = new Object();

    /**
     * Bound to the looper of the thread that constructs the fragment. The key listener posts here
     * so the back step or close runs after the key event has returned, and each case then moves
     * the work onto the activity's UI thread.
     */
    private Handler mBackHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case WEBVIEW_GO_BACK:
                {
                    CDEmbeddedWebView.this.getActivity().runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            CDEmbeddedWebView.this.goBack();
                        }
                    });
                    break;
                }

                case WEBVIEW_CLOSE:
                {
                    //update layer post close.
                    CDEmbeddedWebView.this.getActivity().runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            // Removes the fragment and reports isOpen 0, the same report
                            // closeEmbeddedWebBrowser sends.
                            CDEmbeddedWebView.internalCloseEmbeddedWebBrowser();
                            Bundle messageBundle = new Bundle();
                            messageBundle.putInt("isOpen", 0);
                            CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_EMBEDDED_WEB_VIEW, messageBundle);
                        }
                    });
                    break;
                }

                default:
                    break;
            }
        }
    };


    /**
     * Does nothing before onCreateView has built the WebView.
     */
    public void goBack() {
        if( mWebView != null ) {
            mWebView.goBack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWebView = new WebView(getActivity());

        // Arguments are set by openEmbeddedWebBrowser. The numeric ones fall back to -1 and the
        // credentials to empty strings if missing.
        Bundle args = getArguments();
        String urlString = args.getString("param_url");
        int posX = args.getInt("posX", -1);
        int posY = args.getInt("posY", -1);
        int width = args.getInt("width", -1);
        int height = args.getInt("height", -1);
        String username = args.getString("authUsername", "");
        String password = args.getString("authPassword", "");

        if (!username.isEmpty() && !password.isEmpty())
        {
            String urlRealm = "";
            String urlHost = "";
            try
            {
                URL url = new URL(urlString);
                urlHost = url.getProtocol() + "://" + url.getHost();
                urlRealm = url.getPath();
            } catch (MalformedURLException e) {
                Log.e(TAG, "View onCreateView: Unable to parse url.");
                e.printStackTrace();
            }
            mWebView.setHttpAuthUsernamePassword(urlHost, urlRealm, username, password);
        }

        // JavaScript and the client are set before loadUrl, so the first navigation already goes
        // through CDWebViewClient.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new CDWebViewClient());
        mWebView.loadUrl(urlString);
        // The params fill the parent, so the margins turn the requested rectangle into insets from
        // the container's edges. For a 1000x600 container with posX 100, posY 50, width 800 and
        // height 500, the margins are left 100, top 50, right 100 and bottom 50. The container's
        // size is read once, at view creation.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.leftMargin = posX;
        layoutParams.topMargin = posY;
        layoutParams.rightMargin = container.getWidth() - (posX + width); // width is the width of the webview, must be in px already
        layoutParams.bottomMargin = container.getHeight() - (posY + height); // height is the height of the webview, must be in px already

        // Create the parent layout (we can insert other components later, if we want)
        mLayout = new RelativeLayout(getActivity());

        // Add the webview to the parent layout
        mLayout.addView(mWebView, layoutParams);
        // Made visible in onPageFinished, so nothing shows while the first page loads.
        mLayout.setVisibility(View.GONE);

        // Consumes only the back key's release. It goes back when history exists and otherwise
        // closes the view. Every other key event, including the back key's press, returns false so
        // the WebView handles it.
        mWebView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ret = true;
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (mWebView.canGoBack()) {
                        mBackHandler.sendEmptyMessage(WEBVIEW_GO_BACK);
                    }
                    else {

                        mBackHandler.sendEmptyMessage(WEBVIEW_CLOSE);
                    }
                }
                else {
                    ret = false;
                }

                return ret;
            }
        });

        return mLayout;
    }

    /**
     * Returns true without opening anything when the activity is not a StaticLibLoader, and
     * returns false only when openBrowser finds no ViewGroup host. The credentials go into the
     * arguments and are also kept statically for the auth fallback.
     */
    public static boolean openEmbeddedWebBrowser(Activity currentActivity, String url, String username, String password, int posX, int posY, int width, int height) {
        boolean ret = true;

        // Cast to the StaticLibLoader (may need to make this more generic later on)
        if(!(currentActivity instanceof StaticLibLoader))
        {
            return ret;
        }

        Bundle args = new Bundle();
        args.putString("param_url", url);
        args.putInt("posX", posX);
        args.putInt("posY", posY);
        args.putInt("width", width);
        args.putInt("height", height);
        args.putString("authUsername", username);
        args.putString("authPassword", password);
        mAuthUsername = username;
        mAuthPassword = password;

        ret = openBrowser(currentActivity, args);

        return ret;
    }

    /**
     * Removes the previously tracked fragment before adding the new one, so only the newest is
     * tracked. The host is the current view, or its parent if the view is not a ViewGroup, and the
     * fragment is added into the container with that view's id.
     */
    private static boolean openBrowser(Activity currentActivity, Bundle args) {
        StaticLibLoader fragParentActivity = (StaticLibLoader) currentActivity;

        synchronized(mLock)
        {
            mParentActivity = fragParentActivity;
            internalCloseEmbeddedWebBrowser();
        }

		// Grab the current view and add the browser to it
		View curView = fragParentActivity.getCurrentView();
        if (!(curView instanceof ViewGroup)) {
            curView = (View) curView.getParent();
            if (!(curView instanceof ViewGroup)) {
                Log.d(TAG, "openEmbeddedWebBrowser() - no current view or its parent is a viewgroup");
                return false;
            }
        }

        FragmentManager fragMan = fragParentActivity.getSupportFragmentManager();
        FragmentTransaction fragTrans = fragMan.beginTransaction();
        CDEmbeddedWebView embeddedWebView = new CDEmbeddedWebView();
        embeddedWebView.setArguments(args);
        fragTrans.add(curView.getId(), embeddedWebView);
        // commit is asynchronous, so onCreateView runs later. mEmbeddedWebView is set right away,
        // so a close request made in between still removes the pending fragment.
        fragTrans.commit();

        synchronized(mLock)
        {
            mEmbeddedWebView = embeddedWebView;
        }

        return true;
	}

    /**
     * Does nothing until an open call has set the parent activity or after the fragment is already
     * cleared. Removes the tracked fragment and clears the reference so a second call is a no-op.
     */
    private static void internalCloseEmbeddedWebBrowser()
    {
        if( mParentActivity != null && mEmbeddedWebView != null ) {
            FragmentManager fragMan = mParentActivity.getSupportFragmentManager();
            FragmentTransaction fragTrans = fragMan.beginTransaction();
            fragTrans.remove(mEmbeddedWebView);
            fragTrans.commit();
            mEmbeddedWebView = null;
        }
    }

    /**
     * May be called from any thread; the removal and the isOpen 0 report run on the UI thread. The
     * null check is repeated inside the runnable because the fragment may be removed between
     * posting and running, and in that case nothing is reported.
     */
    public static void closeEmbeddedWebBrowser() {
        synchronized(mLock)
        {
            if( mParentActivity != null ) {
                mParentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mLock) {
                            if (mEmbeddedWebView == null) {
                                return;
                            }
                            internalCloseEmbeddedWebBrowser();
                        }
                        Bundle messageBundle = new Bundle();
                        messageBundle.putInt("isOpen", 0);
                        CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_EMBEDDED_WEB_VIEW, messageBundle);
                    }
                });
            }
        }
    }

    /**
     * Posts a back step to the UI thread. It is ignored when nothing has been opened or the
     * WebView is not yet built.
     */
    public static void embeddedWebBrowserGoBack() {
        synchronized(mLock)
        {
            if( mParentActivity != null ) {
                mParentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mEmbeddedWebView != null) {
                            mEmbeddedWebView.goBack();
                        }
                    }
                });
            }
        }
    }

    private class CDWebViewClient extends WebViewClient
    {
        /**
         * Returning true stops the WebView's own handling. The URL is loaded here only when native
         * code approves it; otherwise the navigation is dropped.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Send the notification to native code about the redirect (it can yea or nay it)
            if( CDAndroidNativeCalls.onEmbeddedBrowserEvent(EBROWSER_REDIRECT, url)  )
            {
                view.loadUrl(url);
            }

            return true;
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // Any HTTP error status on a request the page makes closes the browser and reports
            // authFailed 1 with isOpen 0.
            internalCloseEmbeddedWebBrowser();
            Bundle notificationBundle = new Bundle();
            notificationBundle.putInt("authFailed", 1);
            notificationBundle.putInt("isOpen", 0);
            CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_EMBEDDED_WEB_VIEW, notificationBundle);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // Prefers a pair stored for this host and realm, such as the one set in onCreateView,
            // then the static fallback credentials. When the handler says stored credentials
            // should not be used, both stay null and the request goes to the default handling.
            String username = null;
            String password = null;
            if(handler.useHttpAuthUsernamePassword() && view != null) {
                String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
                if(credentials != null && credentials.length == 2)
                {
                    username = credentials[0];
                    password = credentials[1];
                }
                else {
                    // fallback credentials passed in when the browser was opened
                    username = mAuthUsername;
                    password = mAuthPassword;
                }
            }

            if(username != null && password != null) {
                handler.proceed(username, password);
            }
            else
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // Send update to native code
            Bundle bundle = new Bundle();
            // Sent at each page start so native code can update its back control.
            bundle.putInt("canGoBack", mWebView.canGoBack() ? 1 : 0);
            CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_EMBEDDED_WEB_VIEW, bundle);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // isOpen 1 is sent on every finished page, not only the first.
            mLayout.setVisibility(View.VISIBLE);

            // Send update to native code
            Bundle bundle = new Bundle();
            bundle.putInt("canGoBack", mWebView.canGoBack() ? 1 : 0);
            bundle.putInt("isOpen", 1);
            CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_EMBEDDED_WEB_VIEW, bundle);
        }
    }

}
