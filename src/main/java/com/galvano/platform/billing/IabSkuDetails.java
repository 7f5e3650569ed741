/*
 * Holds one product's store details in a common shape, built by one of three constructors, one per
 * store; the getters then read the same fields whatever the source. Google's values come straight
 * from its JSON, while ONE store and Amazon price strings are parsed into micros by toMicros, so
 * for those two the original price always equals the current price.
 */
package com.galvano.platform.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** Store details of one item: from Google's SKU JSON, or from a ONE store or Amazon product. */
public class IabSkuDetails {
    private String mItemType;
    private String mSku;
    private String mType;
    private String mPrice;
    private long mPriceAmountMicros;
    private String mPriceCurrencyCode = "";
    private long mOriginalPriceAmountMicros;
    private String mTitle;
    private String mDescription = "";
    private String mProductIconUrl = "";
    private int mValidity;

    /** Google: the SKU details' original JSON. */
    public IabSkuDetails(String itemType, String skuJson) throws JSONException {
        // Malformed JSON throws; missing keys become empty strings or 0.
        JSONObject json = new JSONObject(skuJson);
        mItemType = itemType;
        mSku = json.optString("productId");
        mType = json.optString("type");
        mPrice = json.optString("price");
        mPriceAmountMicros = json.optLong("price_amount_micros");
        mPriceCurrencyCode = json.optString("price_currency_code");
        // With no original price in the JSON it falls back to the current price, so a product with
        // no discount reports two equal values.
        mOriginalPriceAmountMicros = json.optLong("original_price_micros", mPriceAmountMicros);
        mTitle = json.optString("title");
        mDescription = json.optString("description");
        mProductIconUrl = json.optString("iconUrl");
    }

    /** ONE store: price is the amount in won. */
    public IabSkuDetails(String type, String sku, String title, String itemType, String price, int validity, String currencyCode) {
        mType = type;
        mSku = sku;
        mTitle = title;
        mItemType = itemType;
        mPrice = price;
        mValidity = validity;
        mPriceCurrencyCode = currencyCode;
        // Example: price "1100" becomes 1,100,000,000 micros.
        mPriceAmountMicros = mOriginalPriceAmountMicros = toMicros(price);
    }

    /** Amazon: price is the formatted price, e.g. "$0.99". */
    public IabSkuDetails(String productType, String sku, String title, String description, String price, String smallIconUrl) {
        // Amazon's product type fills both type and item type.
        mType = mItemType = productType;
        mSku = sku;
        mTitle = title;
        mDescription = description;
        mPrice = price;
        mProductIconUrl = smallIconUrl;
        mPriceAmountMicros = mOriginalPriceAmountMicros = toMicros(price);
    }

    /**
     * Strips everything but digits and dots, scales by a million and rounds: "$0.99" becomes
     * "0.99" and then 990000, and "₩1,100" becomes 1100000000. Rounding turns 0.29 times a million
     * (289999.99999999997 in double) into 290000. A null price, a string with no digits, or two
     * dots such as "1.2.3" all give 0.
     */
    private static long toMicros(String price) {
        try {
            return Math.round(Double.parseDouble(price.replaceAll("[^0-9.]", "")) * 1000000d);
        } catch (Exception e) {
            return 0;
        }
    }

    public String getSku() {
        return mSku;
    }

    public String getType() {
        return mType;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getPrice() {
        return mPrice;
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    public long getOriginalPriceAmountMicros() {
        return mOriginalPriceAmountMicros;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getProductIconUrl() {
        return mProductIconUrl;
    }

    /**
     * Only the ONE store constructor sets validity; the other sources leave it at 0.
     */
    public int getmValidity() {
        return mValidity;
    }

    @Override
    public String toString() {
        return "IabSkuDetails:" + mSku + "," + mType + "," + mPrice;
    }
}
