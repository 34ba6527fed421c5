package com.ralverio.companionutil;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;

import com.ralverio.companionutil.web.CompanionUtilAccount;
import com.ralverio.companionutil.web.CompanionUtilOAuthToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The application's entry to the console companion: signs the user in to the console network,
 * opens its web APIs, connects to a console on the LAN and starts a title on it.
 *
 * Each request runs in CompanionUtilActivity, started for result on the caller's activity; its
 * result reaches the caller's onActivityResult under the constructor's offset plus the request's
 * number, and getResult turns it into the request's result object.
 */
public class CompanionUtilManager {
    private static final String TAG = CompanionUtilManager.class.getSimpleName();

    static final int REQUEST_CONNECT_AND_START_GAME = 256;
    static final int REQUEST_DISCONNECT = 258;
    static final int REQUEST_BIND_SERVICE = 259;
    static final int REQUEST_UNBIND_SERVICE = 260;
    static final int REQUEST_SIGNIN = 261;
    static final int REQUEST_SIGNIN_AS_ANOTHER_USER = 262;

    /** Result errors: -1 is success, the others say what failed. */
    public static final int RESULT_OK = Activity.RESULT_OK;
    public static final int ERROR_CANCELED = Activity.RESULT_CANCELED;
    public static final int ERROR_NETWORK = 1;
    public static final int ERROR_SERVER = 2;
    public static final int ERROR_NOT_FOUND = 3;
    public static final int ERROR_CONSOLE = 4;

    static final String EXTRA_REQUEST = "com.ralverio.companionutil.extra.REQUEST";
    static final String EXTRA_TITLE_IDS = "com.ralverio.companionutil.extra.TITLE_IDS";
    static final String EXTRA_SERVER_DATA = "com.ralverio.companionutil.extra.SERVER_DATA";
    static final String EXTRA_ERROR = "com.ralverio.companionutil.extra.ERROR";
    static final String EXTRA_DETAIL_ERROR = "com.ralverio.companionutil.extra.DETAIL_ERROR";

    /** The console network's server; the setting replaces the address the server number names. */
    static final String SERVER_URL_PROPERTY = "companionutil.serverUrl";

    private final int requestCodeOffset;
    private Activity activity = null;
    private Handler handler = null;

    public CompanionUtilManager(int requestCodeOffset) {
        this.requestCodeOffset = requestCodeOffset;
    }

    /**
     * Starts the manager afresh on the caller's activity, with no initial info and nobody signed
     * in; the result comes under offset + 259.
     */
    public void bindService(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
        CompanionUtilStoreInitialInfo.getInstance().clear();
        CompanionUtilStoreToken.getInstance().clear();
        CompanionUtilStoreAccount.getInstance().clear();
        CompanionUtilStoreBaseUrl.getInstance().clear();
        startRequest(REQUEST_BIND_SERVICE, null);
    }

    /** Closes the console session; the result comes under offset + 260. */
    public void unbindService() {
        startRequest(REQUEST_UNBIND_SERVICE, null);
    }

    /** Accepted once: a second call throws CompanionUtilInitialInfoException. */
    public void setInitialInfo(CompanionUtilInitialInfo info) {
        if (CompanionUtilStoreInitialInfo.getInstance().hasInitialData()) {
            throw new CompanionUtilInitialInfoException("setInitialInfo() already called");
        }
        CompanionUtilStoreInitialInfo.getInstance().setInitialInfo(info);
    }

    /** The result comes under offset + 261. */
    public void signin() {
        checkInitialInfo();
        startRequest(REQUEST_SIGNIN, null);
    }

    /** Signs the current user out and asks the sign-in server for a login; result under offset + 262. */
    public void signinAsAnotherUser() {
        checkInitialInfo();
        startRequest(REQUEST_SIGNIN_AS_ANOTHER_USER, null);
    }

    public boolean isSignin() {
        return CompanionUtilStoreToken.getInstance().hasAccessToken();
    }

    public String getOnlineId() {
        return CompanionUtilStoreAccount.getInstance().getOnlineId();
    }

    public String getAccessToken() {
        return CompanionUtilStoreToken.getInstance().getAccessToken();
    }

    /**
     * Finds a console, wakes it, opens a session and starts on it the first title of the list that
     * it has; the CompanionUtilServerData comes under offset + 256.
     */
    public void connectAndStartGame(ArrayList<String> titleIdList) {
        Intent extras = new Intent();
        extras.putStringArrayListExtra(EXTRA_TITLE_IDS, new ArrayList<String>(titleIdList));
        startRequest(REQUEST_CONNECT_AND_START_GAME, extras);
    }

    /** Closes the console session; the result comes under offset + 258. */
    public void disconnect() {
        startRequest(REQUEST_DISCONNECT, null);
    }

    /**
     * Turns what the caller's onActivityResult got into the request's result: an Integer (-1 is
     * success) for bind, unbind and disconnect, CompanionUtilSigninData, CompanionUtilServerData.
     */
    public Object getResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode - requestCodeOffset) {
            case REQUEST_BIND_SERVICE:
            case REQUEST_UNBIND_SERVICE:
            case REQUEST_DISCONNECT:
                return Integer.valueOf(resultCode);
            case REQUEST_SIGNIN:
            case REQUEST_SIGNIN_AS_ANOTHER_USER:
                if (data == null) {
                    return new CompanionUtilSigninData(ERROR_CANCELED, 0);
                }
                return new CompanionUtilSigninData(data.getIntExtra(EXTRA_ERROR, ERROR_CANCELED),
                        data.getIntExtra(EXTRA_DETAIL_ERROR, 0));
            case REQUEST_CONNECT_AND_START_GAME: {
                String[] values = (data == null) ? null : data.getStringArrayExtra(EXTRA_SERVER_DATA);
                if (values == null) {
                    return new CompanionUtilServerData("", "", "", ERROR_CANCELED, 0);
                }
                // ip, name, running app, error, detail error, the started title
                CompanionUtilStringArray array = new CompanionUtilStringArray(values);
                CompanionUtilServerData serverData = array.getServerData();
                serverData.setConnectableGameNpTitleId(array.get(5));
                return serverData;
            }
            default:
                return null;
        }
    }

    /**
     * A connection, not yet connected, to path under the base URL of the web API group, carrying
     * the signed-in user's token. The group's base URL is asked of the server once and cached.
     */
    public HttpURLConnection psnWebApiGetUrlConnection(String apiGroup, String path) throws IOException {
        if (!isSignin()) {
            throw new CompanionUtilNotSigninException("not signed in");
        }
        String baseUrl = CompanionUtilStoreBaseUrl.getInstance().getCache(apiGroup);
        if (baseUrl == null) {
            try {
                baseUrl = readJson(openWebApi(getServerUrl() + "/baseUrls/" + apiGroup)).getString("url");
            } catch (JSONException e) {
                throw new IOException("baseUrl: " + e.getMessage());
            }
            CompanionUtilStoreBaseUrl.getInstance().setCache(apiGroup, baseUrl);
        }
        return openWebApi(baseUrl + "/" + path);
    }

    private void checkInitialInfo() {
        if (!CompanionUtilStoreInitialInfo.getInstance().hasInitialData()) {
            throw new CompanionUtilInitialInfoException("setInitialInfo() not called");
        }
    }

    /** Starts the request's activity on the caller's activity, on the handler's thread. */
    private void startRequest(int request, Intent extras) {
        if (activity == null) {
            throw new CompanionUtilException("bindService() not called");
        }
        final Activity caller = activity;
        final Intent intent = new Intent(caller, CompanionUtilActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra(EXTRA_REQUEST, request);
        final int requestCode = requestCodeOffset + request;
        CompanionUtilLogUtil.i(TAG, "request " + requestCode);
        handler.post(new Runnable() {
            @Override
            public void run() {
                caller.startActivityForResult(intent, requestCode);
            }
        });
    }

    //--------------------------------------------------------------------
    // The console network's servers
    //--------------------------------------------------------------------
    static String getServerUrl() {
        return System.getProperty(SERVER_URL_PROPERTY,
                "https://api." + CompanionUtilStoreInitialInfo.getInstance().getServerName() + ".example.net");
    }

    /** The sign-in server's authorization, which answers at the redirect URI with a code. */
    static String getAuthorizationUrl(boolean anotherUser) {
        CompanionUtilStoreInitialInfo info = CompanionUtilStoreInitialInfo.getInstance();
        Uri.Builder builder = Uri.parse(getServerUrl() + "/oauth/authorize").buildUpon()
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", info.getClientId())
                .appendQueryParameter("redirect_uri", info.getRedirectUri(Locale.getDefault().getLanguage()))
                .appendQueryParameter("scope", info.getScope(true))
                .appendQueryParameter("service_entity", info.getServiceEntity());
        if (anotherUser) {
            builder.appendQueryParameter("prompt", "login");
        }
        Bundle extraQueries = info.getExtraQueries();
        for (String key : extraQueries.keySet()) {
            builder.appendQueryParameter(key, String.valueOf(extraQueries.get(key)));
        }
        return builder.build().toString();
    }

    /** Exchanges the authorization code for the token and keeps it. */
    static void requestToken(String code) throws IOException, JSONException {
        CompanionUtilStoreInitialInfo info = CompanionUtilStoreInitialInfo.getInstance();
        HttpURLConnection conn = (HttpURLConnection) new URL(getServerUrl() + "/oauth/token").openConnection();
        String client = info.getClientId() + ":" + info.getClientSecret();
        conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(client.getBytes("UTF-8"), Base64.NO_WRAP));
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setDoOutput(true);
        String body = new Uri.Builder()
                .appendQueryParameter("grant_type", "authorization_code")
                .appendQueryParameter("code", code)
                .appendQueryParameter("redirect_uri", info.getRedirectUri(Locale.getDefault().getLanguage()))
                .build().getEncodedQuery();
        OutputStream out = conn.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        CompanionUtilOAuthToken token = new CompanionUtilOAuthToken();
        token.accessToken = readJson(conn).getString("access_token");
        CompanionUtilStoreToken.getInstance().setToken(token);
    }

    /** Reads the signed-in user's account and keeps it. */
    static void requestAccount() throws IOException, JSONException {
        JSONObject json = readJson(openWebApi(getServerUrl() + "/account/v1/users/me"));
        CompanionUtilAccount account = new CompanionUtilAccount();
        account.accountId = json.getString("accountId");
        account.onlineId = json.getString("onlineId");
        account.mAccountId = json.optString("mAccountId");
        CompanionUtilStoreAccount.getInstance().setAccount(account);
    }

    private static HttpURLConnection openWebApi(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestProperty("Authorization", "Bearer " + CompanionUtilStoreToken.getInstance().getAccessToken());
        return conn;
    }

    /**
     * The JSON body of a 2xx answer; any other status throws CompanionUtilWebApiException with
     * the server's error code and message when the body holds them.
     */
    private static JSONObject readJson(HttpURLConnection conn) throws IOException {
        try {
            int status = conn.getResponseCode();
            if (status / 100 == 2) {
                return new JSONObject(readBody(conn.getInputStream()));
            }
            String option = conn.getHeaderField("X-RateLimit-Next-Available");
            JSONObject json;
            try {
                json = new JSONObject(readBody(conn.getErrorStream()));
            } catch (JSONException e) {
                throw new CompanionUtilWebApiException("http status " + status, status, option);
            }
            // Web APIs answer {"error":{"code":..,"message":..}}, the sign-in server
            // {"error":"..","error_code":..,"error_description":".."}.
            JSONObject error = json.optJSONObject("error");
            int serverCode = (error != null) ? error.optInt("code", -1) : json.optInt("error_code", -1);
            String detail = (error != null) ? error.optString("message") : json.optString("error_description");
            throw new CompanionUtilWebApiException("http status " + status, status, serverCode, detail, option);
        } catch (JSONException e) {
            throw new IOException("invalid JSON: " + e.getMessage());
        } finally {
            conn.disconnect();
        }
    }

    private static String readBody(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
