/*
 * Holds an inventory query's results in two maps keyed by SKU, one for SKU details and one for
 * owned purchases.
 */
package com.dorralio.mynba2k19.google.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases and the SKU details that an inventory query found, by SKU.
 */
public class Inventory {
    /**
     * Adding a second entry for the same SKU replaces the first.
     */
    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
    public boolean hasDetails(String sku) { return mSkuMap.containsKey(sku); }
    public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }

    /**
     * getAllOwnedSkus returns a new list, so changing it leaves the purchase map as it is.
     */
    List<String> getAllOwnedSkus() { return new ArrayList<String>(mPurchaseMap.keySet()); }
    /**
     * The adders are package-private, so only code in the billing package can fill an inventory.
     */
    void addSkuDetails(SkuDetails d) { mSkuMap.put(d.getSku(), d); }
    void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
