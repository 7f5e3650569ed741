/* Stand-in for the Amazon In-App Purchasing API (not served here): only the members the SDK calls. */
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public final class PurchaseUpdatesResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestStatus mStatus;
    private final UserData mUserData;
    private final List<Receipt> mReceipts;

    public PurchaseUpdatesResponse(RequestStatus status, UserData userData, List<Receipt> receipts) {
        mStatus = status;
        mUserData = userData;
        mReceipts = receipts;
    }

    public RequestStatus getRequestStatus() {
        return mStatus;
    }

    public UserData getUserData() {
        return mUserData;
    }

    public List<Receipt> getReceipts() {
        return mReceipts;
    }

    /**
     * Always false here, so callers never page; the real response says whether more receipts
     * remain.
     */
    public boolean hasMore() {
        return false;
    }

    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("requestStatus", mStatus.name()).put("receipts", mReceipts.size());
    }
}
