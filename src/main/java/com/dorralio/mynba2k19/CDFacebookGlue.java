/*
 * Connects the game to the Facebook SDK. An activity calls onCreate once to set up the SDK, the
 * login and game request callbacks and a deferred app link lookup, then forwards lifecycle events
 * and activity results here. Most results reach native code through CDAndroidNativeCalls deliver
 * calls rather than return values; the Graph requests are the exception, blocking and returning
 * the raw response or error text. Login, permission and game request results all arrive through
 * one CallbackManager, and mRequestedNewPermissions ties a permission request to the login result
 * that answers it. Event logging needs newLogger to be called first.
 */
package com.dorralio.mynba2k19;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Set;

public class CDFacebookGlue {
    private static final String TAG = CDFacebookGlue.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Set by onCreate and used as the host for login, dialogs and UI-thread posts, so the other
     * methods need onCreate to have run.
     */
    private Activity mActivity = null;

    /**
     * Shared by the login and game request callbacks; onActivityResult feeds it the SDK's activity
     * results.
     */
    private CallbackManager mCallbackManager = null;

    private AccessTokenTracker mAccessTokenTracker = null;

    private GameRequestDialog mGameRequestDialog = null;

    /**
     * Set by requestPermissions and cleared by whichever login callback answers. This way a
     * permission result is sent once, and only after a permission request.
     */
    private boolean mRequestedNewPermissions = false;

    /**
     * Null until newLogger is called; logEvent and logPurchase do nothing before that.
     */
    private AppEventsLogger mAppEventsLogger = null;

    public CDFacebookGlue(){}

    public void onCreate(Activity activity, Bundle savedInstanceState, String facebookAppID) {
        mActivity = activity;

        // Initialized first because the SDK calls that follow in this method depend on it.
        FacebookSdk.sdkInitialize(mActivity.getApplicationContext());
        AppEventsLogger.activateApp(mActivity);

        mCallbackManager = CallbackManager.Factory.create();

        // Hands this instance to the friend picker activity through its static field.
        CDFacebookPickFriendsActivity.setFacebookGlue(this);

        FacebookSdk.setIsDebugEnabled(false);
        FacebookSdk.clearLoggingBehaviors();

        // Reports every token change, with logout sent as an empty string. Each change is followed
        // by a success flag of true.
        mAccessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                if(currentAccessToken != null) {
                    CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_ACCESS_TOKEN, currentAccessToken.getToken());
                }
                else {
                    CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_ACCESS_TOKEN, "");
                }
                CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_SUCCESS, true);
            }
        };
        mAccessTokenTracker.startTracking();

        // Report login results, including cancellations, and the outcome of permission requests
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Reads the current token rather than the one in loginResult, and sends
                        // success only when a token is present.
                        AccessToken accessToken = AccessToken.getCurrentAccessToken();
                        if(accessToken != null) {
                            CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_ACCESS_TOKEN,  accessToken.getToken());
                            CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_SUCCESS, true);
                        }

                        if(mRequestedNewPermissions)
                        {
                            CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_PERMISSION_RESULT, true);
                            mRequestedNewPermissions = false;
                        }
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled plain login sends nothing. Only a pending permission request
                        // is answered, with false.
                        if(mRequestedNewPermissions)
                        {
                            CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_PERMISSION_RESULT, false);
                            mRequestedNewPermissions = false;
                        }
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_ERROR_MSG, exception.getMessage());
                        if(mRequestedNewPermissions) {
                            CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_PERMISSION_RESULT, false);
                            mRequestedNewPermissions = false;
                        }
                    }
                });

        mGameRequestDialog = new GameRequestDialog(mActivity);
        mGameRequestDialog.registerCallback(mCallbackManager,
                new FacebookCallback<GameRequestDialog.Result>() {
                    @Override
                    public void onSuccess(GameRequestDialog.Result result) {
                        // A null request id is treated as a cancel, so native code gets the same
                        // JOIN_CANCELED signal as from onCancel.
                        String appRequestID = result.getRequestId();

                        if( appRequestID != null ) {
                            CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_JOIN_SUCCESS, true);
                        }
                        else {
                            Log.i("DorraLio", "GameRequestDialog() Cancelled");
                            CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_JOIN_CANCELED, true);
                        }
                    }

                    @Override
                    public void onCancel() {
                        Log.i("DorraLio", "GameRequestDialog() Cancelled");
                        CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_JOIN_CANCELED, true);
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Log.e("DorraLio", "GameRequestDialog() error! " + error.getMessage());

                        CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_ERROR_MSG, error.getMessage());
                    }
                });



        FacebookDeferredAppLink();
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
        AppEventsLogger.onContextStop();
    }

    public void onDestroy() {
        // Relies on onCreate having built the tracker.
        mAccessTokenTracker.stopTracking();
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Only SDK request codes are passed on, so other activity results can safely go through
        // this method.
        if( FacebookSdk.isFacebookRequestCode(requestCode) ) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * A non-silent call starts an interactive login for public_profile and user_friends, and its
     * outcome comes through the login callback. A silent call starts no login: it only reports an
     * error when there is no usable token and sends nothing when the token is valid.
     */
    public void authorize(boolean silent) {
        LoginManager manager = LoginManager.getInstance();

        if( manager != null ) {
            if( !silent ) {
                manager.logInWithReadPermissions(mActivity, Arrays.asList("public_profile", "user_friends"));
            }
            else {
                AccessToken accessToken = AccessToken.getCurrentAccessToken();

                if( accessToken == null || accessToken.isExpired() ) {
                    CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_ERROR_MSG, "Silent login, token is null or expired");
                }
            }
        }
        else {
            CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_ERROR_MSG, "LoginManager is null");
        }
    }

    /**
     * Valid means a current token exists and has not expired. No network check is made.
     */
    public boolean isSessionValid() {
        boolean ret = false;

        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if( accessToken != null && !accessToken.isExpired() ) {
            ret = true;
        }

        return ret;
    }

    /**
     * Blocks the calling thread until the Graph response arrives. Returns an empty string when
     * there is no valid token; otherwise it returns the raw body or the error text.
     */
    public String request(String graphPath, Bundle params, String httpMethod, byte[] pictureData) {
        // JPEG bytes that decode are added to the caller's params bundle as a Bitmap under
        // "picture". Bytes that do not decode are left out.
        if( pictureData != null && pictureData.length > 0 ) {
            // Turn the picture data (jpeg) into a bitmap
            // this will be used as the picture to post to facebook
            Bitmap attachmentBitmap = BitmapFactory.decodeByteArray(pictureData, 0, pictureData.length);
            if( attachmentBitmap != null ) {
                params.putParcelable("picture", attachmentBitmap);
            }
        }

        String jsonString = "";

        HttpMethod method = null;
        // The verb is matched ignoring case; any other verb leaves method null.
        if( httpMethod.compareToIgnoreCase("GET") == 0 )
            method = HttpMethod.GET;
        else if(httpMethod.compareToIgnoreCase("POST") == 0)
            method = HttpMethod.POST;
        else if(httpMethod.compareToIgnoreCase("DELETE") == 0)
            method = HttpMethod.DELETE;

        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if( accessToken != null && !accessToken.isExpired() ) {
            GraphRequest request = new GraphRequest(accessToken,
                    graphPath,
                    params,
                    method);
            GraphResponse response = GraphRequest.executeAndWait(request);

            FacebookRequestError err = response.getError();
            if(err == null) {
                jsonString = response.getRawResponse();
            }
            else {
                // Error bodies are returned in the same string as successes, so the caller must
                // inspect the JSON. An error without a body, such as no connection, returns its
                // message text.
                jsonString = err.getRequestResultBody() != null ? err.getRequestResultBody().toString() : err.getErrorMessage();
            }
        }

        return jsonString;
    }

    /**
     * Uses the same token check and result rules as the four-argument request, but issues a plain
     * GET on graphPath with no parameters.
     */
    public String request(String graphPath) {
        String jsonString = "";

        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if( accessToken != null && !accessToken.isExpired() ) {
            GraphRequest request = GraphRequest.newGraphPathRequest(accessToken, graphPath, null);
            GraphResponse response = GraphRequest.executeAndWait(request);
            FacebookRequestError err = response.getError();
            if(err == null) {
                jsonString = response.getRawResponse();
            }
            else {
                jsonString = err.getRequestResultBody() != null ? err.getRequestResultBody().toString() : err.getErrorMessage();
            }
        }

        return jsonString;
    }

    /**
     * Returns the strings "true" or "false". The logout itself reaches native code as an empty
     * token through the access token tracker.
     */
    public String logout() {
        String ret = "true";

        LoginManager manager = LoginManager.getInstance();

        if( manager != null ) {
            manager.logOut();
        }
        else {
            ret = "false";
        }

        return ret;
    }

    /**
     * The dialog is shown on the UI thread, and its outcome arrives through the game request
     * callback registered in onCreate.
     */
    public void joinRequestDialog(final String message, final String toID, final String deepLinkData) {
        Bundle params = new Bundle();
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GameRequestContent content = new GameRequestContent.Builder()
                        .setMessage(message)
                        .setTo(toID)
                        .setActionType(GameRequestContent.ActionType.SEND)
                        .setData(deepLinkData)
                        .build();
                mGameRequestDialog.show(content);
            }
        });
    }

    /**
     * Compares the name ignoring case against the permissions granted to a valid token. Returns
     * false when there is no valid token.
     */
    public boolean hasPermission(String permission) {
        boolean ret = false;

        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if( accessToken != null && !accessToken.isExpired() ) {
            Set<String> sessionPermissions = accessToken.getPermissions();

            for (String curPermission : sessionPermissions) {
                if (curPermission.compareToIgnoreCase(permission) == 0) {
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * The flag is set before the login is posted, so the callback can tell this request from a
     * plain login. The array is copied into a list up front because the login runs later on the UI
     * thread.
     */
    public void requestPermissions(String[] argPermissions, final boolean isPublishPermisssion) {
        mRequestedNewPermissions = true;
        final List<String> fNewPermissions = new ArrayList<String>(Arrays.asList(argPermissions));
        mActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if(isPublishPermisssion)
                {
                    LoginManager.getInstance().logInWithPublishPermissions(mActivity, fNewPermissions);
                }
                else {
                    LoginManager.getInstance().logInWithReadPermissions(mActivity, fNewPermissions);
                }
            }
        });
    }

    /**
     * Opens nothing and immediately reports a pick-friends result of false.
     */
    public void openFriendPicker(String title, boolean friendsWithGame) {
        CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_PICK_FRIENDS_RESULT, false);
    }

    public void newLogger() {
        mAppEventsLogger = AppEventsLogger.newLogger(mActivity);
    }

    public void logEvent(String eventName, Bundle bundle) {
        if( mAppEventsLogger != null ) {
            if(bundle != null) {
                mAppEventsLogger.logEvent(eventName, bundle);
            }
            else {
                mAppEventsLogger.logEvent(eventName);
            }
        }
    }

    /**
     * Amounts are logged in US dollars. new BigDecimal(double) keeps the exact binary value, so
     * 0.99 becomes a long decimal slightly below 0.99.
     */
    public void logPurchase(double amount, Bundle bundle) {
        if( mAppEventsLogger != null ) {
            BigDecimal amt = new BigDecimal(amount);
            Currency cur = Currency.getInstance("USD");
            if(bundle != null) {
                mAppEventsLogger.logPurchase(amt, cur, bundle);
            }
            else {
                mAppEventsLogger.logPurchase(amt, cur);
            }
        }
    }

    /**
     * Called from onCreate. The handler runs when the SDK answers, possibly off the UI thread.
     * Only target URIs starting with "cd2k" are used, and only their decoded query is sent, so a
     * query of "a=1%20b" is delivered as "a=1 b".
     */
    public void FacebookDeferredAppLink() {
        AppLinkData.fetchDeferredAppLinkData(
                mActivity.getApplicationContext(),
                new AppLinkData.CompletionHandler() {
                    @Override
                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                        if( appLinkData != null ) {
                            Uri linkdata = appLinkData.getTargetUri();

                            // Look for urls being handled by this app
                            if( linkdata != null && linkdata.toString().indexOf("cd2k") == 0 ) {
                                String data = linkdata.getQuery();
                                data = Uri.decode(data);

                                if( data != null) {
                                    Log.i(TAG, "Incoming deep link query from facebook: " + data);
                                    CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_GENERAL_DEEP_LINKING, data);
                                }
                            }
                        }
                    }
                }
        );
    }

}
