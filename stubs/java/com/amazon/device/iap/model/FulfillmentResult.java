/* Stand-in for the Amazon In-App Purchasing API (not served here): only the members the SDK calls. */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED, UNAVAILABLE
}
