/*
 * Normalises a purchase from any store into one shape: each setter reads that store's result,
 * fills order id, token, receipt and product, and then either copies the requesting item's fields
 * or parses the PG developer payload. Fields start as empty strings, item type "inapp", money type
 * NONE and login type -1, so a getter returns those defaults for anything the store did not
 * supply. Calling two setters on one object overwrites the shared fields, and the last call wins.
 */
package com.galvano.platform.billing;

import com.galvano.platform.billing.pg.alipay.PayResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One store purchase as the SDK reports and saves it. The PG developer payload has the layout
 * paymentKey#userKey#productId[#loginType#kakaoId] (see getPGDeveloperPayload of the items).
 */
public class IabPurchase {
    private String mItemType = "inapp";
    private String mOrderId = "";
    private String mPackageName = "";
    private String mProductId = "";
    private long mPurchaseTime;
    private String mToken = "";
    private String mReceipt = "";
    private String mPaymentKey = "";
    private String mUserKey = "";
    private String mPrice = "";
    private int mMoneyType = JoypleInAppItem.MoneyType.NONE.getValue();
    /**
     * -1 is both the default and the value kept when the payload's login type is not a number.
     */
    private int mLoginType = -1;
    private String mKakaoId = "";

    public IabPurchase() {
    }

    /** ONE store v4: a consumable ("consumable" kind) is an "inapp" item. */
    public IabPurchase(String kind, String productId, String identifier, String txid, String receipt, String paymentKey) {
        mItemType = "consumable".equals(kind) ? "inapp" : kind;
        mProductId = productId;
        // The transaction id serves as both order id and token.
        mOrderId = txid;
        mToken = txid;
        mReceipt = receipt;
        mPaymentKey = paymentKey;
    }

    /**
     * Reads Google's original purchase JSON; missing keys become empty strings or 0 through
     * optString and optLong, and only malformed JSON throws. The whole JSON is kept as the
     * receipt, and the signature is not stored.
     */
    public void setGoogle(String itemType, String originalJson, String signature) throws JSONException {
        JSONObject o = new JSONObject(originalJson);
        mItemType = itemType;
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        mProductId = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mToken = o.optString("purchaseToken");
        mReceipt = originalJson;
        // The payload found inside the JSON fills the payment and user keys only if it has at
        // least three '#' parts.
        setPayload(o.optString("developerPayload"));
    }

    public void setGooglePending(String originalJson, String signature, String developerPayload) throws JSONException {
        setGoogle("inapp", originalJson, signature);
        // Runs after setGoogle so the separately supplied payload overrides what the JSON's
        // payload set; if it has fewer than three parts, the values from the JSON stay.
        setPayload(developerPayload);
    }

    /**
     * ONE store v5 data has the same keys as Google's, except that the token comes from purchaseId
     * and the item type is always "inapp".
     */
    public void setOnStoreV5(String purchaseData) throws JSONException {
        JSONObject o = new JSONObject(purchaseData);
        mItemType = "inapp";
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        mProductId = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mToken = o.optString("purchaseId");
        mReceipt = purchaseData;
        setPayload(o.optString("developerPayload"));
    }

    public void setAmazon(String productType, String receiptString, String receiptId, String sku, String receiptJson, String amazonUserId, JoypleInAppItem item) {
        // setItem runs first so the store's sku then replaces the item's product id.
        setItem(item);
        mProductId = sku;
        mOrderId = receiptId;
        mToken = receiptId;
        mReceipt = receiptJson;
    }

    /**
     * setItem runs before parsing, so if the JSON is malformed or lacks
     * alipay_trade_app_pay_response, getJSONObject throws with the item fields already set and the
     * order id unchanged.
     */
    public void setAlipay(PayResult result) throws JSONException {
        setItem(result.getRequestItem());
        JSONObject response = new JSONObject(result.getResult()).getJSONObject("alipay_trade_app_pay_response");
        mOrderId = response.optString("trade_no");
        // trade_no serves as both order id and token; a missing trade_no gives an empty string.
        mToken = mOrderId;
        mReceipt = result.getResult();
    }

    /**
     * The auth code serves as order id and token, and the whole result JSON becomes the receipt.
     */
    public void setMyCard(JSONObject resultJson, JoypleInAppItem item, String authCode) {
        setItem(item);
        mOrderId = authCode;
        mToken = authCode;
        mReceipt = resultJson.toString();
    }

    private void setItem(JoypleInAppItem item) {
        mItemType = item.getItemType();
        mProductId = item.getProductId();
        mPaymentKey = item.getPaymentKey();
        mUserKey = item.getUserKey();
        // The integer price becomes its decimal string, e.g. 1200 gives "1200", and the money type
        // is stored as its numeric value.
        mPrice = String.valueOf(item.getPrice());
        mMoneyType = item.getMoneyType().getValue();
    }

    /** Reads paymentKey#userKey#productId[#loginType#kakaoId]. */
    private void setPayload(String payload) {
        // Example: "pk1#u9#gem100" gives three parts and sets payment key pk1 and user key u9;
        // "pk1#u9#gem100#2#k55" also sets login type 2 and kakao id k55; four parts set only the
        // two keys. split drops trailing empty parts, so "pk1#u9#gem100##" counts as three parts.
        String[] parts = payload == null ? new String[0] : payload.split("#");
        // Fewer than three parts, which includes a null or empty payload, leaves every field
        // unchanged.
        if (parts.length < 3) {
            return;
        }
        mPaymentKey = parts[0];
        mUserKey = parts[1];
        if (parts.length >= 5) {
            try {
                // A non-numeric login type falls back to -1, but the kakao id is still taken.
                mLoginType = Integer.parseInt(parts[3]);
            } catch (NumberFormatException e) {
                mLoginType = -1;
            }
            mKakaoId = parts[4];
        }
    }

    public void setPaymentKey(String paymentKey) {
        mPaymentKey = paymentKey;
    }

    public void setUserKey(String userKey) {
        mUserKey = userKey;
    }

    /**
     * Replaces whatever order id the store setter put there.
     */
    public void setCustomOrderId(String orderId) {
        mOrderId = orderId;
    }

    public String getPaymentKey() {
        return mPaymentKey;
    }

    public String getUserKey() {
        return mUserKey;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getToken() {
        return mToken;
    }

    public String getReceipt() {
        return mReceipt;
    }

    public int getMoneyType() {
        return mMoneyType;
    }

    public String getPrice() {
        return mPrice;
    }

    /**
     * True only when the item type is exactly "subs"; a ONE store v4 kind passes through
     * unchanged, so it counts only if it is literally "subs".
     */
    public boolean isSubscription() {
        return "subs".equals(mItemType);
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public int getLoginType() {
        return mLoginType;
    }

    public String getKakaoId() {
        return mKakaoId;
    }

    @Override
    public String toString() {
        // The log form leaves out receipt, token and price.
        return "IabPurchase[" + mItemType + "," + mProductId + "," + mOrderId + "," + mPaymentKey + "," + mUserKey + "]";
    }
}
