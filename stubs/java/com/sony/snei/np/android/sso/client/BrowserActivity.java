package com.sony.snei.np.android.sso.client;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the console network's sign-in client, whose BrowserActivity takes the user through
 * the sign-in server's authorization. Started with the authorization URL as its data, it asks the
 * server (the stand-in on loopback in tests) and returns what the server answers: the redirect URI
 * with the authorization code or the error, as the result's data, or RESULT_CANCELED when the
 * server gave no answer. Like the client, it gives up when resumed a second time if
 * isCancelTaskOnSecondResume() says so.
 */
public class BrowserActivity extends Activity {
    private int mResumeCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Uri authorization = getIntent().getData();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String answer = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(authorization.toString()).openConnection();
                    conn.setInstanceFollowRedirects(false);
                    answer = conn.getHeaderField("Location");
                    conn.disconnect();
                } catch (Exception e) {
                    answer = null;
                }
                final String redirect = answer;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (redirect == null) {
                            setResult(RESULT_CANCELED);
                        } else {
                            setResult(RESULT_OK, new Intent().setData(Uri.parse(redirect)));
                        }
                        finish();
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumeCount++;
        if (mResumeCount >= 2 && isCancelTaskOnSecondResume()) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    protected boolean isCancelTaskOnSecondResume() {
        return true;
    }
}
