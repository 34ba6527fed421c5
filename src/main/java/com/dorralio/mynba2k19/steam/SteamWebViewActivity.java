/*
 * Shows the Steam OpenID login page in a WebView and returns once Steam redirects to the realm.
 * onCreate enables JavaScript and installs SteamWebViewClient. onStart builds and loads the login
 * URL for the sign-in action. The client catches the redirect, packs the full redirect URL into a
 * "steamBundle" extra, sets RESULT_OK and finishes, and SteamGlue.onActivityResult forwards that
 * bundle.
 */
package com.dorralio.mynba2k19.steam;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorralio.mynba2k19.R;

public class SteamWebViewActivity extends Activity {
    private static final boolean DEBUG = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mThisActivity = this;

        // The up arrow is enabled only where the action bar API exists (Honeycomb, API 11, and
        // later).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (getActionBar() != null) {
                getActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        setContentView(R.layout.main);

        webView = (WebView)findViewById(R.id.webview);
        if (webView != null) {
            String action = getIntent().getAction();
            Bundle extras = getIntent().getExtras();
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new SteamWebViewClient());
        } else
            Log.e(TAG, "DID NOT find webView");
    }

    @Override
    protected void onStart ()
    {
        super.onStart ();

        String action = getIntent().getAction();
        // The login page is loaded once; a restart keeps the page the user has reached.
        if (action.equals(com.dorralio.mynba2k19.steam.SteamGlue.ACTION_SIGN_IN) && webView.getUrl() == null) {
            // Silent mode picks OpenID checkid_immediate, which asks Steam to answer without
            // showing a login form; otherwise checkid_setup lets the user log in.
            boolean silent = false;
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                silent = bundle.getBoolean("silent");
            }
            // Steam OpenID 2.0 login request; the realm receives the redirect
            Uri.Builder urlbuilder = new Uri.Builder();
            urlbuilder.scheme("https").authority("steamcommunity.com")
                .appendPath("openid").appendPath("login");
            if (silent) {
                urlbuilder.appendQueryParameter("openid.mode", "checkid_immediate");
            }
            else {
                urlbuilder.appendQueryParameter("openid.mode", "checkid_setup");
            }
            urlbuilder.appendQueryParameter("openid.ns", "http://specs.openid.net/auth/2.0");
            urlbuilder.appendQueryParameter("openid.claimed_id", "http://specs.openid.net/auth/2.0/identifier_select");
            urlbuilder.appendQueryParameter("openid.identity", "http://specs.openid.net/auth/2.0/identifier_select");
            // return_to lies under the realm, so Steam's redirect starts with REALM and is caught
            // by shouldOverrideUrlLoading. Both values must keep that prefix relation.
            urlbuilder.appendQueryParameter("openid.return_to", REALM + "redirect");
            urlbuilder.appendQueryParameter("openid.realm", REALM);

            Uri url = urlbuilder.build();

            webView.loadUrl(url.toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) { 
        boolean ret = false;
        // Going up returns to the parent Activity without setting a result, so SteamGlue delivers
        // a null bundle.
        if (item.getItemId() == android.R.id.home) { 
            NavUtils.navigateUpFromSameTask(this); 
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item); 
        }
        return ret;
    } 

    private class SteamWebViewClient extends WebViewClient {

        /**
         * Any URL beginning with REALM ends the flow and is returned rather than loaded, with
         * Steam's OpenID response in its query. For example, REALM + "redirect?openid.mode=..." is
         * handed back whole. Other URLs get the default handling.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean ret = false;

            // A redirect back to the realm means the OpenID login has finished
            if (url.startsWith(REALM)) {
                Bundle returnedData = new Bundle();
                returnedData.putInt("action", SteamGlue.ACTION_ON_AUTHENTICATION_COMPLETE);
                // The result code is repeated inside the bundle because SteamGlue forwards only
                // the bundle to native code.
                returnedData.putInt("responseCode", RESULT_OK);
                returnedData.putString("url", url);
                Intent returnIntent = new Intent();
                returnIntent.putExtra("steamBundle", returnedData);
                if (mThisActivity != null) {
                    mThisActivity.setResult(RESULT_OK, returnIntent);
                    mThisActivity.finish();
                }
                ret = true;
            } else {
                ret = super.shouldOverrideUrlLoading(view, url);
            }
            return ret;
        }
    }

    private static final String TAG = SteamWebViewActivity.class.getSimpleName();

    /**
     * Must end with "/" because return_to is built by appending "redirect" to it.
     */
    private final static String REALM = "http://www.game-portal.example/";
    private WebView webView; 
    /**
     * Set in onCreate so the inner client can set the result and finish this screen.
     */
    private Activity mThisActivity;
}
