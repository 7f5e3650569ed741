/* Stand-in for the Amazon In-App Purchasing API (not served here): only the members the SDK calls. */
package com.amazon.device.iap.model;

public final class PurchaseResponse {
    public enum RequestStatus { SUCCESSFUL, ALREADY_PURCHASED, INVALID_SKU, FAILED, NOT_SUPPORTED }

    private final RequestStatus mStatus;
    private final Receipt mReceipt;
    private final UserData mUserData;

    public PurchaseResponse(RequestStatus status, Receipt receipt, UserData userData) {
        mStatus = status;
        mReceipt = receipt;
        mUserData = userData;
    }

    public RequestStatus getRequestStatus() {
        return mStatus;
    }

    public Receipt getReceipt() {
        return mReceipt;
    }

    public UserData getUserData() {
        return mUserData;
    }
}
