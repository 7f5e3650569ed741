/* Stand-in for the ONE store IAP v16 plugin (not served here): payment request parameters. */
package com.skplanet.dodo.helper;

public class PaymentParams {
    public final String appId;
    public final String productId;
    public String tid;

    private PaymentParams(String appId, String productId) {
        this.appId = appId;
        this.productId = productId;
    }

    public static class Builder {
        private final PaymentParams mParams;

        public Builder(String appId, String productId) {
            mParams = new PaymentParams(appId, productId);
        }

        public Builder addTid(String tid) {
            mParams.tid = tid;
            return this;
        }

        public PaymentParams build() {
            return mParams;
        }
    }
}
