/*
 * Stand-in for the Amazon In-App Purchasing API (not served here): only the members the SDK calls.
 * One plain user (amazon-user, US). Answers unpaid: a purchase FAILS unless a test calls
 * payNext(). Products are made up from the skus asked for ($0.99). Replies come on the main looper.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {
    public static final boolean IS_SANDBOX_MODE = true;
    private static final UserData USER = new UserData("amazon-user", "US");
    /** Receipts not yet fulfilled, by receipt id. */
    private static final Map<String, Receipt> UNFULFILLED = new LinkedHashMap<>();
    private static PurchasingListener sListener;
    private static boolean sPayNext;
    private static int sSerial;

    private PurchasingService() {
    }

    /** Test switch: the next purchase is paid. */
    public static synchronized void payNext() {
        sPayNext = true;
    }

    /**
     * The context is ignored here, while the real service needs it.
     */
    public static void registerListener(Context context, PurchasingListener listener) {
        sListener = listener;
    }

    public static RequestId getUserData() {
        post(new Runnable() {
            @Override
            public void run() {
                sListener.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, USER));
            }
        });
        return new RequestId();
    }

    public static RequestId getProductData(Set<String> skus) {
        final Map<String, Product> products = new HashMap<>();
        // Every sku asked for comes back as a product, so the unavailable-sku set is always empty,
        // unlike the real service.
        for (String sku : skus) {
            products.put(sku, new Product(sku, "$0.99"));
        }
        post(new Runnable() {
            @Override
            public void run() {
                sListener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, products, new HashSet<String>()));
            }
        });
        return new RequestId();
    }

    public static RequestId purchase(String sku) {
        final Receipt receipt;
        synchronized (PurchasingService.class) {
            receipt = sPayNext ? new Receipt("receipt-" + (++sSerial), sku, ProductType.CONSUMABLE, false) : null;
            sPayNext = false;
            if (receipt != null) {
                UNFULFILLED.put(receipt.getReceiptId(), receipt);
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                sListener.onPurchaseResponse(new PurchaseResponse(receipt == null ? PurchaseResponse.RequestStatus.FAILED
                        : PurchaseResponse.RequestStatus.SUCCESSFUL, receipt, USER));
            }
        });
        return new RequestId();
    }

    /**
     * reset is ignored: each call returns every unfulfilled receipt, where the real service uses
     * reset to choose between all purchases and those since the last call.
     */
    public static RequestId getPurchaseUpdates(boolean reset) {
        final ArrayList<Receipt> receipts;
        synchronized (PurchasingService.class) {
            receipts = new ArrayList<>(UNFULFILLED.values());
        }
        post(new Runnable() {
            @Override
            public void run() {
                sListener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, USER, receipts));
            }
        });
        return new RequestId();
    }

    public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
        UNFULFILLED.remove(receiptId);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
