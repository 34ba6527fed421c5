/*
 * Shows a web page in a WebView with JavaScript enabled, loading the URL from the param_url extra
 * and keeping followed links in the same view.
 */
package com.dorralio.mynba2k19;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CDWebViewActivity extends Activity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		webView = (WebView)findViewById(R.id.webview);
		if(webView != null)
		{
			String url = getIntent().getExtras().getString("param_url");
	        webView.getSettings().setJavaScriptEnabled(true);
	        webView.setWebViewClient(new CDWebViewClient());
	        webView.loadUrl(url);
		}
		else
			Log.e("DorraLio", "DID NOT find webView");
	}

	// Keeps link navigation inside this WebView instead of an external browser
	private class CDWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Returning true tells WebView the navigation is handled, since the URL was just
			// loaded into this same view.
			view.loadUrl(url);
			return true;
		}
	}
}
