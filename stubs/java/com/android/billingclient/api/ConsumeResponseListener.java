/* Stand-in for Google Play Billing Library 2.x (not served here): only the members the SDK calls. */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
