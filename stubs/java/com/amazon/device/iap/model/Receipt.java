/* Stand-in for the Amazon In-App Purchasing API (not served here): only the members the SDK calls. */
package com.amazon.device.iap.model;

import org.json.JSONObject;

public final class Receipt {
    private final String mReceiptId;
    private final String mSku;
    private final ProductType mProductType;
    private final boolean mCanceled;

    public Receipt(String receiptId, String sku, ProductType productType, boolean canceled) {
        mReceiptId = receiptId;
        mSku = sku;
        mProductType = productType;
        mCanceled = canceled;
    }

    public String getReceiptId() {
        return mReceiptId;
    }

    public String getSku() {
        return mSku;
    }

    public ProductType getProductType() {
        return mProductType;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("receiptId", mReceiptId).put("sku", mSku).put("itemType", mProductType.name()).put("canceled", mCanceled);
        } catch (Exception e) {
        }
        return json;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }
}
