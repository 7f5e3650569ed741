/*
 * Pairs the item requested for a Google purchase with the store's Purchase once one exists, and
 * converts both to and from JSON so GoogleLocalDataManager can keep them in preferences. The
 * builder sets the item and captures its payload; toJson and fromJson round-trip the item's info
 * JSON, the payload and, when present, the purchase's original JSON and signature.
 */
package com.galvano.platform.billing.pg.google.v2;

import com.android.billingclient.api.Purchase;
import com.galvano.platform.billing.JoypleInAppItem;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase request saved before the Google flow, with the pending purchase once there is one. */
public class GoogleLocalDataInfo {
    private JoypleInAppItem mItem;
    private Purchase mPurchase;
    private String mDeveloperPayload;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final GoogleLocalDataInfo mInfo = new GoogleLocalDataInfo();

        public Builder joypleInAppItem(JoypleInAppItem item) {
            mInfo.mItem = item;
            // The payload string is captured when the item is set.
            mInfo.mDeveloperPayload = item.getPGDeveloperPayload();
            return this;
        }

        public Builder googlePurchase(Purchase purchase) {
            mInfo.mPurchase = purchase;
            return this;
        }

        public GoogleLocalDataInfo build() {
            // Returns the very instance the builder filled, so further builder calls still change
            // it.
            return mInfo;
        }
    }

    public String getProductID() {
        return mItem.getProductId();
    }

    String getPaymentKey() {
        return mItem.getPaymentKey();
    }

    public JoypleInAppItem getRequestInappItem() {
        return mItem;
    }

    public String getOrderID() {
        // Empty until a purchase is attached, so records without one all have the same order id
        // when GoogleLocalDataManager compares them.
        return mPurchase == null ? "" : mPurchase.getOrderId();
    }

    public Purchase getGooglePurchase() {
        return mPurchase;
    }

    public String getGoogleDeveloperPayload() {
        return mDeveloperPayload;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("item", mItem.getInfoWithJson()).put("developer_payload", mDeveloperPayload);
        if (mPurchase != null) {
            json.put("purchase", mPurchase.getOriginalJson()).put("signature", mPurchase.getSignature());
        }
        return json;
    }

    static GoogleLocalDataInfo fromJson(JSONObject json) throws JSONException {
        GoogleLocalDataInfo info = new GoogleLocalDataInfo();
        info.mItem = JoypleInAppItem.createJoypleInAppItemWithJson(json.getJSONObject("item"));
        // optString gives an empty string when the key is missing.
        info.mDeveloperPayload = json.optString("developer_payload");
        if (json.has("purchase")) {
            // Purchase's constructor throws JSONException on bad JSON, which ends
            // GoogleLocalDataManager's load at this record.
            info.mPurchase = new Purchase(json.getString("purchase"), json.optString("signature"));
        }
        return info;
    }

    @Override
    public String toString() {
        return "GoogleLocalDataInfo[" + getProductID() + "," + getPaymentKey() + "," + getOrderID() + "]";
    }
}
