/* Stand-in for the Amazon In-App Purchasing API (not served here): only the members the SDK calls. */
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.Set;

public final class ProductDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestStatus mStatus;
    private final Map<String, Product> mProducts;
    private final Set<String> mUnavailable;

    public ProductDataResponse(RequestStatus status, Map<String, Product> products, Set<String> unavailable) {
        mStatus = status;
        mProducts = products;
        mUnavailable = unavailable;
    }

    public RequestStatus getRequestStatus() {
        return mStatus;
    }

    public Map<String, Product> getProductData() {
        return mProducts;
    }

    public Set<String> getUnavailableSkus() {
        return mUnavailable;
    }

    public JSONObject toJSON() throws JSONException {
        // Only the status and the SKU set as text; the real toJSON also carries the product data.
        return new JSONObject().put("requestStatus", mStatus.name()).put("skus", mProducts.keySet().toString());
    }
}
