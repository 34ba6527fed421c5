package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the Play Store's in-app billing service (version 3), which the app binds with the
 * Play Store's billing intent. It answers unpaid: in-app billing supported, SKU details for the
 * SKUs that the system property "playstore.skus" lists (comma-separated "sku:priceMicros", price
 * in US dollars, the SKU as title and description), nothing owned, every purchase flow ending
 * user-cancelled, nothing to consume. register() has the Robolectric host bind it (or another
 * binder, which only test code hands over) for the billing intent.
 */
public class BillingStandInService extends Service {
    public static final String SKUS_PROPERTY = "playstore.skus";
    private static final String VENDING = "com.android.vending";

    public static void register(Application application) {
        register(application, Robolectric.setupService(BillingStandInService.class).onBind(null));
    }

    public static void register(Application application, IBinder billing) {
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(VENDING),
                new ComponentName(VENDING, BillingStandInService.class.getName()), billing);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Billing();
    }

    public static class Billing extends IInAppBillingService.Stub {
        protected static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_NOT_OWNED = 8;

        protected static Bundle response(int code) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", code);
            return b;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion == 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            List<String> asked = skusBundle.getStringArrayList("ITEM_ID_LIST");
            ArrayList<String> details = new ArrayList<>();
            for (String entry : System.getProperty(SKUS_PROPERTY, "").split(",")) {
                String[] f = entry.trim().split(":");
                if (f.length != 2 || !asked.contains(f[0]))
                    continue;
                long micros = Long.parseLong(f[1]);
                details.add(new JSONObject(Map.of("productId", f[0], "type", type, "title", f[0], "description", f[0],
                        "price", String.format(Locale.US, "$%.2f", micros / 1e6), "price_amount_micros", micros,
                        "price_currency_code", "USD")).toString());
            }
            Bundle b = response(OK);
            b.putStringArrayList("DETAILS_LIST", details);
            return b;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            return response(USER_CANCELED);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle b = response(OK);
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return b;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return ITEM_NOT_OWNED;
        }
    }
}
