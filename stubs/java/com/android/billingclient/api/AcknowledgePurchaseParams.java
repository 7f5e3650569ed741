/* Stand-in for Google Play Billing Library 2.x (not served here): only the members the SDK calls. */
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    String purchaseToken;
    String developerPayload;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final AcknowledgePurchaseParams mParams = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) {
            mParams.purchaseToken = purchaseToken;
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            mParams.developerPayload = developerPayload;
            return this;
        }

        /**
         * Builds with no check here; the library rejects params without a purchase token.
         */
        public AcknowledgePurchaseParams build() {
            return mParams;
        }
    }
}
