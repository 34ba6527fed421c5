/*
 * Connects native game code to in-app billing through an IabHelper. onCreate builds the helper
 * from a public key fetched from the native side, and initGlue starts the helper's setup on the UI
 * thread. Each later request (item list, entitlement restore, purchase, consume) also hops onto
 * the UI thread and answers asynchronously through a listener. Results are never returned
 * directly: they are pushed back through CDAndroidNativeCalls deliver calls tagged with numeric
 * codes. The calls share the known-SKU list filled by addKnownSKU, the details and owned-purchase
 * lists rebuilt by inventory queries, and the flag set when setup succeeds.
 */
package com.dorralio.mynba2k19;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorralio.mynba2k19.google.billing.IabHelper;
import com.dorralio.mynba2k19.google.billing.IabResult;
import com.dorralio.mynba2k19.google.billing.Inventory;
import com.dorralio.mynba2k19.google.billing.Purchase;
import com.dorralio.mynba2k19.google.billing.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CDGooglePurchaseGlue {
    private static final String TAG = CDGooglePurchaseGlue.class.getSimpleName();
    /**
     * Passed with TAG to the helper's enableDebugLogging in onCreate.
     */
    private static final boolean DEBUG = false;

    // (arbitrary) request code for the purchase flow
    private static final int RC_REQUEST = 20002;

    private Activity mActivity = null;
    private IabHelper mHelper = null;
    /**
     * Set only by a successful setup callback in initGlue and never cleared here; canMakePurchase
     * also checks the helper's service availability.
     */
    private boolean bCanMakePurchase = false;
    /**
     * No code in this class assigns it, so isInSandbox reports its initial false.
     */
    private boolean bIsInSandbox = false;
    /**
     * Replaced by a fresh list in each inventory callback, so iterateItemList sees whatever the
     * most recent query left in it.
     */
    private List<SkuDetails> mSKUDetailsList;
    /**
     * Both inventory listeners walk this list, so a SKU the inventory holds but that was never
     * added here is ignored.
     */
    private List<String> mKnownSKUs;
    /**
     * Null until the first mInventoryListener callback, which creates it; alreadyOwnSKU and
     * removePurchaseFromInventory read it.
     */
    private List<Purchase> mOwnedPurchases;

    /**
     * Must run before the other methods, which use the stored activity, the lists and the helper;
     * calling it again discards previously added known SKUs.
     */
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        mActivity = activity;
        mSKUDetailsList = new ArrayList<SkuDetails>();
        mKnownSKUs = new ArrayList<String>();

        String base64EncodedPublicKey = CDAndroidNativeCalls.returnGooglePlayPublicKey();

        // set up the IabHelper with the public key supplied by the native side
        mHelper = new IabHelper(mActivity, base64EncodedPublicKey);
        mHelper.enableDebugLogging(DEBUG, TAG);
    }

    /**
     * Setup is asynchronous: only a successful result sets bCanMakePurchase, and a failure leaves
     * it false without sending anything to the native side.
     */
    public void initGlue() {
        // set up this scope into a finality
        final Activity finalActivity = mActivity;
        // The Runnable captures these locals, so it works with the helper as it was at call time
        // even if onDestroy later nulls mHelper.
        final IabHelper fHelper = mHelper;

        finalActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                fHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        if (!result.isSuccess()) {
                            // there are no services
                            return;
                        } else {
                            // remembered so canMakePurchase() can report it
                            bCanMakePurchase = true;
                        }
                    }
                });
            }
        });
    }

    public void onStart(Activity activity) {
    }

    public void onResume() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        if (mHelper != null)
            mHelper.dispose();

        // With mHelper null, canMakePurchase returns false and the request and consume methods
        // skip their work; runnables already queued still hold their captured helper.
        mHelper = null;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        // set up this nested scope into a finality
        final Activity fActivity = activity;
        final int fRequestCode = requestCode;
        final int fResultCode = resultCode;
        final Intent fData = data;
        // Captured before posting, so the result reaches the helper that existed when the activity
        // result arrived.
        final IabHelper fHelper = mHelper;

        fActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fHelper.handleActivityResult(fRequestCode, fResultCode, fData);
            }
        });
    }

    /**
     * Returns at once, before any purchase result; the outcome comes later through
     * mPurchaseFinishedListener, which reads idString back as the purchase's developer payload.
     */
    public String startTransaction(String skuString, String idString) {
        final String fSKUString = skuString;
        final String fIDString = idString;

        // the transaction ID is passed along as the developer payload.

        // set up this scope into a finality
        final Activity fActivity = mActivity;
        final IabHelper fHelper = mHelper;

        fActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fHelper.launchPurchaseFlow(fActivity, fSKUString, RC_REQUEST,
                        mPurchaseFinishedListener, fIDString);
            }
        });
        // Echoes the caller's id unchanged; nothing here generates a new one.
        return idString;
    }

    public boolean canMakePurchase()
    {
        if (mHelper != null )
        {
            // True only after a successful setup and while the helper reports its service
            // available.
            return bCanMakePurchase && mHelper.isServiceAvailable();
        }
        return false;
    }

    public boolean isInSandbox() { return bIsInSandbox; }

    public void requestEntitlements() {
        // a call back will actually handle this
        if (mHelper != null && mHelper.isServiceAvailable())
        {
            // set up this scope into a finality.
            final IabHelper fHelper = mHelper;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fHelper.queryInventoryAsync(mRestorePurchasesListener);
                }
            });
        }
    }

    public void addKnownSKU(String sku) {
        // Duplicates are kept, so a SKU added twice is visited twice by each listener and can be
        // delivered twice.
        mKnownSKUs.add(sku);
    }

    public void requestItemList() {
        // Like requestEntitlements, this silently does nothing without an available helper;
        // otherwise mInventoryListener answers with code 9.
        if (mHelper != null && mHelper.isServiceAvailable())
        {
            // set up this scope into a finality.
            final IabHelper fHelper = mHelper;
            final List<String> fKnownSKUs = mKnownSKUs;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fHelper.queryInventoryAsync(true, fKnownSKUs, mInventoryListener);
                }
            });
        }
    }

    public void iterateItemList() {
        // Runs synchronously over the stored details, sending "GOOGLE_PLAY" and an empty string in
        // fixed slots; with an empty list only the final code 10 is sent.
        for (SkuDetails skuDetails : mSKUDetailsList) {
            CDAndroidNativeCalls.deliverPurchaseItemDescription(skuDetails.getDescription(), "GOOGLE_PLAY", skuDetails.getPrice(), skuDetails.getSku(), "", skuDetails.getTitle(), skuDetails.getPriceAmountMicros(), skuDetails.getPriceCurrencyCode());
        }
        CDAndroidNativeCalls.deliverBoolean(10, true);
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    private final IabHelper.QueryInventoryFinishedListener mInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // reset the accumulation of SKUDetails
            mSKUDetailsList = new ArrayList<SkuDetails>();
            // Both lists are reset before the result is checked, so a failed query leaves them
            // empty as well as reporting code 9 with false.
            mOwnedPurchases = new ArrayList<Purchase>();

            // Is it a failure?
            if (result.isFailure()) {
                CDAndroidNativeCalls.deliverBoolean(9, false);
                return;
            }
            else {
                // Feed back SKU details...
                for (String i : mKnownSKUs) {
                    if (inventory.hasDetails(i)) {
                        SkuDetails sd = inventory.getSkuDetails(i);
                        if (sd != null)
                            mSKUDetailsList.add(sd);
                    }
                    if (inventory.hasPurchase(i)) {
                        Purchase p = inventory.getPurchase(i);
                        if (p != null) {
                            // STATE_PURCHASED
                            if( p.getPurchaseState() == 0)
                                mOwnedPurchases.add(p);
                        }
                    }
                }
                CDAndroidNativeCalls.deliverBoolean(9, true);
            }
        }
    };

    // Listener for the queryInventoryAsync that restores previously owned purchases
    final private IabHelper.QueryInventoryFinishedListener mRestorePurchasesListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Code 12 is sent before the result is checked, so it fires on success and failure
            // alike; code 14 then closes the run with the success flag.
            CDAndroidNativeCalls.deliverBoolean(12, true);

            // reset the accumulation of SKUDetails
            mSKUDetailsList = new ArrayList<SkuDetails>();

            if (result.isFailure()) {
                CDAndroidNativeCalls.deliverBoolean(14, false);
            } else {
                // Each owned, purchased SKU yields a pair of deliveries: the purchase object under
                // code 34, then the SKU string under code 13; mOwnedPurchases is not updated here.
                for (String i : mKnownSKUs) {
                    if (inventory.hasPurchase(i)) {
                        Purchase p = inventory.getPurchase(i);
                        if (p != null) {
                            // STATE_PURCHASED
                            if( p.getPurchaseState() == 0) {
                                CDAndroidNativeCalls.deliverObject(34, p);
                                CDAndroidNativeCalls.deliverString(13, i);
                            }
                        }
                    }
                }
                CDAndroidNativeCalls.deliverBoolean(14, true);
            }
        }
    };

    // Consumes the purchase and reports the result to the native side
    public void consumePurchase(Purchase p, boolean prePurchaseConsumption, int transactionID) {
        final int fTransactionID = transactionID;
        final boolean fPrePurchaseConsumption = prePurchaseConsumption;
        // If the helper, the purchase or the service is missing, nothing is consumed and no
        // response is delivered.
        if (mHelper != null && p != null && mHelper.isServiceAvailable()) {
            // set up this scope into a finality.
            final IabHelper fHelper = mHelper;
            final Purchase fPurchase = p;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fHelper.consumeAsync(fPurchase, new IabHelper.OnConsumeFinishedListener() {
                        // The callback parameter shadows the captured fPurchase, so the payload
                        // and SKU delivered come from the purchase the helper hands back; the
                        // pre-purchase flag and transaction id pass through untouched.
                        public void onConsumeFinished(Purchase fPurchase, IabResult result) {
                            CDAndroidNativeCalls.deliverConsumptionResponse(result.getResponse(), fPurchase.getDeveloperPayload(), fPurchase.getSku(), fPurchase, fPrePurchaseConsumption, fTransactionID);
                        }
                    });
                }
            });
        }
    }

    // Returns the owned purchase matching the sku, ignoring case
    public Purchase alreadyOwnSKU(String sku)
    {
        // Linear scan returning the first case-insensitive match, for example "Coins" matches an
        // owned "coins"; null when nothing matches. mOwnedPurchases must already exist from an
        // item-list query.
        Purchase ret = null;
        for (Purchase p : mOwnedPurchases) {
            if (p.getSku().compareToIgnoreCase(sku) == 0) {
                ret = p;
                break;
            }
        }
        return ret;
    }

    // Removes the purchase from the owned purchases
    public boolean removePurchaseFromInventory(Purchase p)
    {
        boolean ret = false;
        // Matching follows Purchase equality as List.contains and remove apply it; only this local
        // list changes, and true means an element was removed.
        if (mOwnedPurchases.contains(p))
        {
            if (mOwnedPurchases.remove(p))
                ret = true;
        }
        return ret;
    }

    // Callback for when a purchase is finished
    private final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase, String sku, String extra) {
            // Designate purchase state returned here.
            switch( result.getResponse() ) {
                // Response 0 takes the success path; every other response is handled by the
                // default case.
                case 0:
                    {
                        String purchaseJSONReceipt = "";
                        JSONObject jo = new JSONObject();
                        try {
                            jo.put("purchaseToken", purchase.getToken());
                            jo.put("sku", purchase.getSku());
                            jo.put("orderID", purchase.getOrderId());
                            // The developer payload, which startTransaction filled with the
                            // caller's id, goes into the receipt as transactionID.
                            jo.put("transactionID", purchase.getDeveloperPayload());
                            jo.put("time", purchase.getPurchaseTime());
                            jo.put("state", purchase.getPurchaseState());
                            jo.put("packageName",  mActivity.getApplicationContext().getPackageName());

                            // Serialised only after every put succeeds; a JSONException leaves the
                            // receipt as the empty string, and the response is still delivered
                            // below.
                            purchaseJSONReceipt = jo.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The purchase object goes out under code 34 before the response, the same
                        // code the restore listener uses for owned purchases.
                        CDAndroidNativeCalls.deliverObject(34, purchase);
                        CDAndroidNativeCalls.deliverPurchaseResponse(result.getResponse(), purchase.getDeveloperPayload(), purchase.getSku(), purchaseJSONReceipt);
                    }
                    break;
                default:
                    // Every other response is reported as an error
                    if (purchase != null) {
                        CDAndroidNativeCalls.deliverPurchaseResponse(result.getResponse(), purchase.getDeveloperPayload(), purchase.getSku(), "");
                    } else {
                        CDAndroidNativeCalls.deliverPurchaseResponse(result.getResponse(), extra, sku, "");
                    }
                    break;
            }
        }
    };
}
