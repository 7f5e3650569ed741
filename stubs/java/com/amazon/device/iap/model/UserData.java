/* Stand-in for the Amazon In-App Purchasing API (not served here): only the members the SDK calls. */
package com.amazon.device.iap.model;

import org.json.JSONObject;

public final class UserData {
    private final String mUserId;
    private final String mMarketplace;

    public UserData(String userId, String marketplace) {
        mUserId = userId;
        mMarketplace = marketplace;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getMarketplace() {
        return mMarketplace;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("userId", mUserId).put("marketplace", mMarketplace);
        } catch (Exception e) {
        }
        return json;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }
}
