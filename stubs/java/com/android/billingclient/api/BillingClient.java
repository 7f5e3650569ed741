/*
 * Stand-in for Google Play Billing Library 2.x (not served here): only the members the SDK calls.
 * The store answers unpaid: a purchase flow ends as cancelled unless a test calls payNext(), and
 * redeemPromotion(sku) gives an owned purchase made outside the app. Item details are made up
 * from the ids asked for (price $0.99). Listeners are called on the main looper.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    private static boolean sPayNext;
    private static int sSerial;
    /** Owned purchases by token: [type, JSON]. */
    private static final Map<String, Object[]> OWNED = new LinkedHashMap<>();

    private final Context mContext;
    private final PurchasesUpdatedListener mListener;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private boolean mReady;

    /** Test switch: the next purchase flow is paid. */
    public static synchronized void payNext() {
        sPayNext = true;
    }

    /** Test switch: an unacknowledged purchase of sku made outside the app, with no order id. */
    public static synchronized void redeemPromotion(String sku) {
        own("inapp", sku, "", "com.galvano.app");
    }

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        mContext = context;
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Does nothing here; the library's build() refuses a client on which this was not called,
         * and one without a listener.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mContext, mListener);
        }
    }

    /**
     * Always succeeds on the next main-loop turn here, and onBillingServiceDisconnected is never
     * called.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mMain.post(new Runnable() {
            @Override
            public void run() {
                mReady = true;
                listener.onBillingSetupFinished(new BillingResult(0));
            }
        });
    }

    public boolean isReady() {
        return mReady;
    }

    public void endConnection() {
        mReady = false;
    }

    /**
     * Every feature is reported supported here (code 0, OK).
     */
    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(0);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> list = new ArrayList<>();
        try {
            for (String sku : params.skus) {
                list.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.type)
                        .put("price", "$0.99").put("price_amount_micros", 990000).put("price_currency_code", "USD")
                        .put("title", sku).put("description", sku).toString()));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        mMain.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(new BillingResult(0), list);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final List<Purchase> bought = new ArrayList<>();
        synchronized (BillingClient.class) {
            if (sPayNext) {
                sPayNext = false;
                bought.add(own(params.skuDetails.getType(), params.skuDetails.getSku(), null, activity.getPackageName()));
            }
        }
        mMain.post(new Runnable() {
            @Override
            public void run() {
                // 1 is the library's USER_CANCELED and 0 its OK; no purchase screen is shown and
                // mReady is not checked.
                mListener.onPurchasesUpdated(new BillingResult(bought.isEmpty() ? 1 : 0), bought.isEmpty() ? null : bought);
            }
        });
        return new BillingResult(0);
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final int code;
        synchronized (BillingClient.class) {
            Object[] owned = OWNED.get(params.purchaseToken);
            // 8 is the library's ITEM_NOT_OWNED, given for any token not in OWNED.
            code = owned == null ? 8 : 0;
            if (owned != null) {
                try {
                    owned[1] = new JSONObject((String) owned[1]).put("acknowledged", true)
                            .put("developerPayload", params.developerPayload).toString();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        mMain.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(new BillingResult(code));
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final int code;
        synchronized (BillingClient.class) {
            code = OWNED.remove(params.purchaseToken) == null ? 8 : 0;
        }
        mMain.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(new BillingResult(code), params.purchaseToken);
            }
        });
    }

    /**
     * Answers OK from the shared OWNED map even when the client is not connected, where the
     * library reports the service as disconnected.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            try {
                for (Object[] owned : OWNED.values()) {
                    if (owned[0].equals(skuType)) {
                        list.add(new Purchase((String) owned[1], "stand-in-signature"));
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return new Purchase.PurchasesResult(new BillingResult(0), list);
    }

    private static Purchase own(String type, String sku, String orderId, String packageName) {
        int n = ++sSerial;
        try {
            String json = new JSONObject().put("orderId", orderId == null ? "GPA.0000-" + n : orderId)
                    .put("packageName", packageName).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 1)
                    .put("purchaseToken", "token-" + n).put("acknowledged", false).toString();
            OWNED.put("token-" + n, new Object[]{type, json});
            // A fixed signature text that no Play public key will verify.
            return new Purchase(json, "stand-in-signature");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
