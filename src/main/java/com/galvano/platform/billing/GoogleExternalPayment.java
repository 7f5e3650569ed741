/*
 * Immutable record of a Google purchase made outside the normal flow: its kind, product id, item
 * type and the store's original purchase JSON. getInfoJson gives a summary of everything except
 * the original JSON.
 */
package com.galvano.platform.billing;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import org.json.JSONException;
import org.json.JSONObject;

/** A Google purchase made outside the SDK's purchase flow (e.g. a promotion code), kept for buyItemWithExternalPayment. */
public class GoogleExternalPayment {
    private static final String TAG = JoypleUtil.GetClassTagName(GoogleExternalPayment.class);

    public enum PaymentType {
        GOOGLE_PROMOTION
    }

    private final PaymentType mType;
    private final String mProductId;
    private final String mItemType;
    private final String mOriginalJson;

    public GoogleExternalPayment(PaymentType type, String productId, String itemType, String originalJson) {
        mType = type;
        mProductId = productId;
        mItemType = itemType;
        mOriginalJson = originalJson;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    /**
     * Builds a fresh object on each call; a JSONException is only logged, so the caller may get a
     * partly filled object rather than an exception.
     */
    public JSONObject getInfoJson() {
        JSONObject json = new JSONObject();
        try {
            // The enum constant's name, e.g. "GOOGLE_PROMOTION", is what goes out, so renaming the
            // constant changes the output.
            json.put("payment_type", mType.name());
            json.put("product_id", mProductId);
            json.put("item_type", mItemType);
        } catch (JSONException e) {
            JoypleLogger.e(TAG + "getInfoJson : %s", e.getMessage());
        }
        return json;
    }
}
