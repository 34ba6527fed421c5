/*
 * Drives CDGooglePurchaseGlue as the engine would, on a launched StaticLibLoader activity, and
 * checks what it hands to the native-call shadow through calls and delivered. glue() creates the
 * glue, adds the SKUs, starts it and idles the main looper. paid() first publishes a verifying
 * public key and registers a Paid billing service, and buy() answers the purchase flow through
 * onActivityResult. The SKU list and the public key travel as system properties, which clear()
 * resets after each test. A purchase signed with key passes; one signed with other or left
 * unsigned is refused.
 */
package com.dorralio.mynba2k19;

import static com.dorralio.mynba2k19.engine.ShadowCDAndroidNativeCalls.calls;
import static com.dorralio.mynba2k19.engine.ShadowCDAndroidNativeCalls.delivered;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.BillingStandInService;
import com.dorralio.mynba2k19.engine.ShadowCDAndroidNativeCalls;
import com.dorralio.mynba2k19.google.billing.Purchase;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Plays the engine: creates the purchase glue on the running game activity and drives it. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseGlueTest {
    private Activity activity;
    /**
     * Each test instance makes two fresh RSA pairs: paid() publishes only key's public half, and
     * other signs the purchases that must fail to verify.
     */
    private final KeyPair key = rsa(), other = rsa();

    @Before
    public void launch() {
        // The shadow's device is set up before the activity is built, the same order every test in
        // this document uses.
        ShadowCDAndroidNativeCalls.presentArm64Device();
        activity = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
    }

    @After
    public void clear() {
        // System properties outlive a test, so both are cleared here; otherwise an SKU list or a
        // key set by one test would reach the next, such as the test that expects no billing
        // service.
        System.clearProperty(BillingStandInService.SKUS_PROPERTY);
        System.clearProperty(ShadowCDAndroidNativeCalls.PUBLIC_KEY_PROPERTY);
    }

    private CDGooglePurchaseGlue glue(String... skus) {
        CDGooglePurchaseGlue glue = new CDGooglePurchaseGlue();
        // The glue gets its activity first and its SKUs second; initGlue comes last, once both are
        // in place.
        glue.onCreate(activity, null);
        for (String sku : skus)
            glue.addKnownSKU(sku);
        glue.initGlue();
        // The condition is already true after the first idle, so this runs the looper exactly once
        // and returns without sleeping.
        idleUntil(() -> true);
        return glue;
    }

    /** Idles the UI thread until done holds, letting the helper's threads finish. */
    private static void idleUntil(BooleanSupplier done) {
        // The loop allows 500 rounds with a 10 ms sleep in each, about five seconds, before it
        // fails with "timed out".
        for (int i = 0; i < 500; i++) {
            // The looper is idled before the condition is checked, so results that background
            // threads have posted to the main thread run first.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("timed out");
    }

    private static KeyPair rsa() {
        try { return KeyPairGenerator.getInstance("RSA").generateKeyPair(); } catch (Exception e) { throw new AssertionError(e); }
    }

    private static String sign(KeyPair k, String data) throws Exception {
        // The signature is SHA1withRSA over the UTF-8 bytes of the purchase JSON, encoded in
        // standard Base64, the same form the signatures list of Paid carries.
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(k.getPrivate());
        s.update(data.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(s.sign());
    }

    private static String purchase(String sku, String payload) throws Exception {
        // The payload sets several fields at once: payload "41" gives orderId "GPA.41",
        // purchaseToken "token41" and developerPayload "41", which the receipt checks below trace
        // back.
        return new JSONObject().put("orderId", "GPA." + payload).put("productId", sku).put("purchaseToken", "token" + payload)
                .put("developerPayload", payload).put("purchaseState", 0).put("purchaseTime", 1).toString();
    }

    /** The paid billing service: buys go to the store's purchase screen, owned and consumed as listed. */
    private class Paid extends BillingStandInService.Billing {
        /**
         * The two lists are parallel: signatures.get(i) signs owned.get(i).
         */
        final ArrayList<String> owned = new ArrayList<>(), signatures = new ArrayList<>();

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle b = response(OK);
            // The intent is empty and immutable. The glue sends it as an IntentSender, and the
            // shadow records that request so buy() can read its request code.
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return b;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle b = response(OK);
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned);
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return b;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            // Only the token of payload "41" consumes with OK. Every other token gets
            // ITEM_NOT_OWNED.
            return purchaseToken.equals("token41") ? OK : ITEM_NOT_OWNED;
        }
    }

    private CDGooglePurchaseGlue paid(Paid billing, String... skus) {
        // The public key goes in X.509 form as Base64, and it is set before the glue is created.
        System.setProperty(ShadowCDAndroidNativeCalls.PUBLIC_KEY_PROPERTY, Base64.getEncoder().encodeToString(key.getPublic().getEncoded()));
        BillingStandInService.register(RuntimeEnvironment.getApplication(), billing);
        return glue(skus);
    }

    /** The store's purchase screen answers the purchase flow with this purchase and signature. */
    private void buy(CDGooglePurchaseGlue glue, String payload, String signature) throws Exception {
        glue.startTransaction("coins", payload);
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase("coins", payload))
                .putExtra("INAPP_DATA_SIGNATURE", signature);
        // The request code comes from the last IntentSender request, so the result reaches the
        // glue under the same code it started the flow with.
        glue.onActivityResult(activity, shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, data);
    }

    private static List<Object> response(int i) {
        // Returns the arguments of the i-th deliverPurchaseResponse call, counted from 0 in call
        // order.
        return Arrays.asList(calls("deliverPurchaseResponse").get(i).args);
    }

    @Test
    public void standInAnswersUnpaid() {
        // Each entry has the form sku:number; for coins, 990000 comes back below as the string
        // "990000" with the price "$0.99" in "USD".
        System.setProperty(BillingStandInService.SKUS_PROPERTY, "coins:990000,gems:1990000");
        BillingStandInService.register(RuntimeEnvironment.getApplication());
        // "unlisted" is not in the property, so only two item descriptions arrive: coins and gems.
        CDGooglePurchaseGlue glue = glue("coins", "gems", "unlisted");
        assertTrue(glue.canMakePurchase());

        glue.requestItemList();
        idleUntil(() -> !delivered(9).isEmpty());
        assertEquals(List.of(true), delivered(9));
        glue.iterateItemList();
        List<ShadowCDAndroidNativeCalls.Call> items = calls("deliverPurchaseItemDescription");
        assertEquals(2, items.size());
        assertEquals(List.of("coins", "GOOGLE_PLAY", "$0.99", "coins", "", "coins", "990000", "USD"), Arrays.asList(items.get(0).args));
        assertEquals("gems", items.get(1).args[3]);
        assertEquals(List.of(true), delivered(10));
        assertNull(glue.alreadyOwnSKU("coins"));

        glue.requestEntitlements();
        idleUntil(() -> !delivered(14).isEmpty());
        assertEquals(List.of(true), delivered(12));
        assertEquals(List.of(true), delivered(14));
        // Nothing is owned, so nothing is delivered under 13, while 12 and 14 each get true.
        assertTrue(delivered(13).isEmpty());

        glue.startTransaction("coins", "41");
        assertEquals(List.of(1, "41", "coins", ""), response(0));
        assertTrue(delivered(34).isEmpty());
    }

    @Test
    public void withoutBillingServiceSetupFails() {
        // No billing service is registered in this test, so setup fails and no purchase can be
        // made.
        assertFalse(glue("coins").canMakePurchase());
    }

    @Test
    public void paidPurchaseIsVerifiedAndConsumed() throws Exception {
        CDGooglePurchaseGlue glue = paid(new Paid(), "coins");
        buy(glue, "41", sign(key, purchase("coins", "41")));
        Purchase p = (Purchase) delivered(34).get(0);
        // The first three arguments are code 0, the payload and the SKU; the fourth is the receipt
        // JSON, parsed next.
        assertEquals(List.of(0, "41", "coins"), response(0).subList(0, 3));
        JSONObject receipt = new JSONObject((String) response(0).get(3));
        // The receipt fields come from the purchase JSON: token41, coins, GPA.41, and the payload
        // 41 as transactionID.
        assertEquals("token41 coins GPA.41 41", receipt.get("purchaseToken") + " " + receipt.get("sku") + " "
                + receipt.get("orderID") + " " + receipt.get("transactionID"));

        glue.consumePurchase(p, false, 41);
        idleUntil(() -> !calls("deliverConsumptionResponse").isEmpty());
        // The consumption succeeds because the token is "token41", and the response repeats the
        // Purchase, the flag and 41 that were passed in.
        assertEquals(List.of(0, "41", "coins", p, false, 41), Arrays.asList(calls("deliverConsumptionResponse").get(0).args));

        // The purchase signed by other and the unsigned one both get -1003 with an empty receipt,
        // and the count under 34 stays at 1.
        buy(glue, "42", sign(other, purchase("coins", "42")));
        buy(glue, "43", null);
        assertEquals(List.of(-1003, "42", "coins", ""), response(1));
        assertEquals(List.of(-1003, "43", "coins", ""), response(2));
        assertEquals(1, delivered(34).size());
    }

    @Test
    public void entitlementsLeaveOutWronglySignedPurchases() throws Exception {
        Paid billing = new Paid();
        // The coins purchase is signed with key and the gems purchase with other, so only coins
        // should be counted as owned.
        billing.owned.addAll(List.of(purchase("coins", "41"), purchase("gems", "42")));
        billing.signatures.addAll(List.of(sign(key, purchase("coins", "41")), sign(other, purchase("gems", "42"))));
        CDGooglePurchaseGlue glue = paid(billing, "coins", "gems");
        glue.requestEntitlements();
        idleUntil(() -> !delivered(14).isEmpty());
        assertEquals(List.of("coins"), delivered(13));
        assertEquals("coins", ((Purchase) delivered(34).get(0)).getSku());
        assertEquals(List.of(true), delivered(14));
    }
}
