/*
 * Binds the store's billing service and turns its calls into IabResult outcomes for listeners.
 * startSetup binds the service; once it connects, mService is set, and mSetupDone becomes true
 * only if in-app billing is supported. launchPurchaseFlow needs that setup (isServiceAvailable)
 * and saves the request code, listener, SKU and extra data; handleActivityResult later reads those
 * fields and clears them. queryInventoryAsync and consumeAsync copy mService into a local, do the
 * blocking service calls on a new thread, and post the listener call to mHandler. dispose unbinds
 * the service and drops any pending purchase.
 */
package com.dorralio.mynba2k19.google.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the Play Store's in-app billing service (version 3, in-app items): binds it and checks
 * in-app billing support in startSetup, queries owned purchases and SKU details, launches the buy
 * intent and finishes the purchase in handleActivityResult, and consumes. A purchase counts only
 * when its signature verifies with the public key given to the constructor. Queries and consumes
 * run on a thread of their own; every listener is called on the UI thread.
 */
public class IabHelper {
    /**
     * These are the service response codes this class compares against. Code 3 is also reported
     * when binding fails or setup has not succeeded.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // IabHelper's own error codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * The helper's own codes are negative, so they stay apart from the service's response codes.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    /**
     * API_VERSION and ITEM_TYPE_INAPP are sent with every service call, so subscriptions are never
     * queried, bought or consumed here.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * This is the maximum number of SKUs per getSkuDetails call. For example, 45 SKUs are queried
     * in three calls of 20, 20 and 5.
     */
    private static final int SKU_DETAILS_BATCH = 20;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        /** purchase is null unless the purchase succeeded; sku and extra are those of the launch. */
        void onIabPurchaseFinished(IabResult result, Purchase purchase, String sku, String extra);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The application context holds the service binding, so the binding is not tied to the Context
     * passed to the constructor.
     */
    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * The handler is bound to the main looper, so the listeners of the worker threads run on the
     * UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    private String mDebugTag = "IabHelper";

    /**
     * mService is null until the service connects, and null again after a disconnect or dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * mSetupDone is true only when isBillingSupported returned 0 for in-app items.
     */
    private boolean mSetupDone = false;

    // the purchase flow under way
    private int mRequestCode;
    /**
     * mPurchaseListener is non-null only while a launched purchase is pending.
     * handleActivityResult uses it to tell whether a result belongs to this helper.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;
    private String mPurchasingSku;
    private String mPurchasingExtra;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The result arrives later, in onServiceConnected. Only a failed bind calls the listener
        // before startSetup returns.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only mService is cleared here, which is enough to make isServiceAvailable false.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // If asInterface gave null, setup reports billing as unavailable.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null)
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // A RemoteException gives -1001, so setup stays not done in that case too.
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                IabResult result = new IabResult(response, mSetupDone ? "Setup successful." : "In-app billing unavailable.");
                logDebug(result.toString());
                listener.onIabSetupFinished(result);
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package limits the bind intent to the store's own service.
        intent.setPackage("com.android.vending");
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // The connection is cleared so that dispose does not unbind a connection that never
            // bound.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public boolean isServiceAvailable() {
        return mSetupDone && mService != null;
    }

    public void dispose() {
        mSetupDone = false;
        if (mServiceConn != null)
            mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        // Dropping the listener makes a late purchase result return false from
        // handleActivityResult.
        mPurchaseListener = null;
    }

    /**
     * Starts the store's purchase screen under requestCode; its result must reach
     * handleActivityResult. extraData goes to the store as the developer payload.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult failure;
        try {
            if (!isServiceAvailable()) {
                failure = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "In-app billing is not set up.");
            } else {
                // extraData is sent to the service as the purchase's developer payload.
                Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
                int response = getResponseCode(buyIntentBundle);
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    // The flow's state is saved before the store screen starts, because
                    // handleActivityResult needs it to match and report the result.
                    mRequestCode = requestCode;
                    mPurchaseListener = listener;
                    mPurchasingSku = sku;
                    mPurchasingExtra = extraData;
                    act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    return;
                }
                failure = new IabResult(response, "Unable to buy " + sku + ".");
            }
        } catch (IntentSender.SendIntentException e) {
            // The launch failed after the state was saved. Clearing the listener keeps a later
            // result with the same request code from being taken as this flow's.
            mPurchaseListener = null;
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send the purchase intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting the purchase flow.");
        }
        logDebug(failure.toString());
        // Every failure is reported to the listener before launchPurchaseFlow returns, with the
        // SKU and extra data it was given.
        listener.onIabPurchaseFinished(failure, null, sku, extraData);
    }

    /**
     * Finishes the purchase flow when requestCode is its own: the purchase is handed on only when
     * the store reports success and the purchase JSON's signature verifies. Returns whether the
     * result was the purchase flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null)
            return false;
        // The listener is cleared before it is called, so a listener that launches a new purchase
        // keeps its own pending state.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;

        IabResult result;
        Purchase purchase = null;
        // The checks run in this order: a cancel first, then missing data, then the response code
        // in the extras, then the result code. For example, RESULT_OK with RESPONSE_CODE 1 is
        // reported as 1.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User cancelled.");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "No data in the purchase result.");
        } else if (getResponseCode(data.getExtras()) != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(getResponseCode(data.getExtras()), "Problem purchasing " + mPurchasingSku + ".");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase result code " + resultCode + ".");
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            // verifyPurchase fails when the data or the signature extra is missing or empty.
            if (!Security.verifyPurchase(mSignatureBase64, purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for " + mPurchasingSku + ".");
            } else {
                try {
                    // Parsing fails on invalid JSON or on JSON without productId, and that is
                    // reported as a bad response.
                    purchase = new Purchase(purchaseData);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse the purchase data.");
                }
            }
        }
        logDebug(result.toString());
        // mPurchasingSku and mPurchasingExtra stay set after the flow ends. They are overwritten
        // only by the next launch.
        listener.onIabPurchaseFinished(result, purchase, mPurchasingSku, mPurchasingExtra);
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    /**
     * Queries the owned purchases and, when querySkuDetails, the SKU details of the owned SKUs and
     * moreSkus. Purchases whose signature does not verify are left out.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        // The service is read once, so the worker thread uses the same reference even if dispose
        // clears the field meanwhile.
        final IInAppBillingService service = mService;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                int response;
                try {
                    response = queryPurchases(service, inv);
                    // SKU details are queried only after the purchases succeed, because the owned
                    // SKUs are part of the details query.
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails)
                        response = querySkuDetails(service, inv, moreSkus);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                } catch (JSONException e) {
                    response = IABHELPER_BAD_RESPONSE;
                }
                // The listener gets inv even on failure, so it may hold the purchases of the pages
                // read before the error.
                final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
                logDebug(result.toString());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result, inv);
                    }
                });
            }
        }, "IabHelper").start();
    }

    /**
     * This reads the owned purchases page by page and adds the verified ones to inv. It stops at
     * the first non-OK response, or after a page without a continuation token.
     */
    private int queryPurchases(IInAppBillingService service, Inventory inv) throws RemoteException, JSONException {
        String continueToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK)
                return response;
            ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The two lists are paired by index, so a missing list or a size mismatch fails the
            // whole query.
            if (purchaseDataList == null || signatureList == null || purchaseDataList.size() != signatureList.size())
                return IABHELPER_BAD_RESPONSE;
            for (int i = 0; i < purchaseDataList.size(); i++) {
                // A purchase whose signature does not verify is logged and skipped; it does not
                // fail the query.
                if (Security.verifyPurchase(mSignatureBase64, purchaseDataList.get(i), signatureList.get(i)))
                    inv.addPurchase(new Purchase(purchaseDataList.get(i)));
                else
                    Log.w(mDebugTag, "Purchase signature verification failed, purchase left out: " + purchaseDataList.get(i));
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(IInAppBillingService service, Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
        // The owned SKUs come first, then each SKU of moreSkus not already in the list, so no SKU
        // is queried twice.
        ArrayList<String> skus = new ArrayList<String>(inv.getAllOwnedSkus());
        if (moreSkus != null)
            for (String sku : moreSkus)
                if (!skus.contains(sku))
                    skus.add(sku);
        // the service takes a limited number of SKUs per call
        for (int i = 0; i < skus.size(); i += SKU_DETAILS_BATCH) {
            Bundle query = new Bundle();
            // Each call gets a window of at most 20 SKUs. For example, with 45 SKUs and i = 40, it
            // gets indices 40 to 44.
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus.subList(i, Math.min(i + SKU_DETAILS_BATCH, skus.size()))));
            Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
            int response = getResponseCode(details);
            if (response != BILLING_RESPONSE_RESULT_OK)
                return response;
            ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
            if (list == null)
                return IABHELPER_BAD_RESPONSE;
            // Each details JSON is parsed into SkuDetails and stored by its SKU. A parse error
            // ends the query as a bad response.
            for (String json : list)
                inv.addSkuDetails(new SkuDetails(json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Consuming needs the purchase token. An empty token is reported as -1007 without calling the
     * service, and the result is posted to the UI thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final IInAppBillingService service = mService;
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    if (TextUtils.isEmpty(purchase.getToken())) {
                        result = new IabResult(IABHELPER_MISSING_TOKEN, "No token for " + purchase.getSku() + ".");
                    } else {
                        // The service's response code is reported as it is; only 0 counts as
                        // consumed.
                        int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                        result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ") + purchase.getSku() + ".");
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku() + ".");
                }
                final IabResult fResult = result;
                logDebug(fResult.toString());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, fResult);
                    }
                });
            }
        }, "IabHelper").start();
    }

    /** A bundle without a response code is taken as success; the code may come as an Integer or a Long. */
    private static int getResponseCode(Bundle b) {
        // A number of any type is cut to an int, so a Long 0 gives 0. Any other type, such as a
        // String, counts as a bad response.
        Object o = b == null ? null : b.get("RESPONSE_CODE");
        if (o == null)
            return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Number)
            return ((Number) o).intValue();
        return IABHELPER_BAD_RESPONSE;
    }

    /**
     * Only debug logging is switched off by default. Warnings and errors are logged either way.
     */
    private void logDebug(String msg) {
        if (mDebugLog)
            Log.d(mDebugTag, msg);
    }
}
