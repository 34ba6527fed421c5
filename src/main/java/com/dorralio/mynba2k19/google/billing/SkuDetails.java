package com.dorralio.mynba2k19.google.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's details of one SKU, read from the JSON the billing service returns.
 */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;
    private final String mPriceAmountMicros;
    private final String mPriceCurrencyCode;
    private final String mTitle;
    private final String mDescription;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.getString("productId");
        mPrice = o.optString("price");
        mPriceAmountMicros = o.optString("price_amount_micros");
        mPriceCurrencyCode = o.optString("price_currency_code");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    public String getSku() { return mSku; }
    public String getPrice() { return mPrice; }
    /** The price in millionths of the currency unit, as the store's JSON gives it. */
    public String getPriceAmountMicros() { return mPriceAmountMicros; }
    public String getPriceCurrencyCode() { return mPriceCurrencyCode; }
    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
}
