/*
 * Immutable pair linking a payment key to the order id stored for it on the device; both values
 * are kept exactly as passed, nulls included.
 */
package com.galvano.platform.billing.internal;

/** A payment key and the order id saved locally for it. */
public class LocalPayInfo {
    private final String mPaymentKey;
    private final String mOrderId;

    public LocalPayInfo(String paymentKey, String orderId) {
        mPaymentKey = paymentKey;
        mOrderId = orderId;
    }

    public String getPaymentKey() {
        return mPaymentKey;
    }

    public String getOrderId() {
        return mOrderId;
    }
}
