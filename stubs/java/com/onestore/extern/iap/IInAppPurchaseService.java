/*
 * Stand-in for the ONE store IAP v5 service interface (not served here): only the members the SDK
 * calls. Stub.asInterface gives an in-process store. It answers unpaid: the purchase screen's
 * result (Stub.purchaseResult, which a test hands back as the activity result) is "cancelled"
 * (1) unless a test calls Stub.payNext(). Item details are made up from the ids (1100 won).
 */
package com.onestore.extern.iap;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public interface IInAppPurchaseService {
    int isBillingSupported(int apiVersion, String packageName) throws RemoteException;

    Bundle getProductDetails(int apiVersion, String packageName, String productType, Bundle products) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String productType, String continuationKey) throws RemoteException;

    Bundle getPurchaseIntent(int apiVersion, String packageName, String productId, String productName, String productType, String developerPayload) throws RemoteException;

    Bundle consumePurchase(int apiVersion, String packageName, String purchaseId) throws RemoteException;

    Bundle getLoginIntent(int apiVersion, String packageName) throws RemoteException;

    abstract class Stub extends Binder implements IInAppPurchaseService {
        private static final Map<String, String> OWNED = new LinkedHashMap<>();
        private static boolean sPayNext;
        private static int sSerial;

        public static IInAppPurchaseService asInterface(IBinder binder) {
            // In AIDL-generated code a null binder gives null and a remote binder gives a proxy;
            // here both give a new in-process store. Every such store shares the static OWNED map,
            // the pay switch and the serial counter.
            return binder instanceof IInAppPurchaseService ? (IInAppPurchaseService) binder : new Stub() {
            };
        }

        /** Test switch: the next purchase screen pays. */
        public static synchronized void payNext() {
            sPayNext = true;
        }

        /** What the purchase screen started with purchaseIntent returns. */
        public static synchronized Intent purchaseResult(Intent purchaseIntent) {
            Intent data = new Intent();
            if (!sPayNext) {
                return data.putExtra("responseCode", 1);
            }
            sPayNext = false;
            String id = "ONES-" + (++sSerial);
            try {
                String json = new JSONObject().put("orderId", id).put("packageName", purchaseIntent.getStringExtra("packageName"))
                        .put("productId", purchaseIntent.getStringExtra("productId")).put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseId", "pid-" + id).put("developerPayload", purchaseIntent.getStringExtra("developerPayload"))
                        .put("purchaseState", 0).toString();
                OWNED.put("pid-" + id, json);
                // Only purchaseData is returned, with no signature beside it; the store signs each
                // purchase for the app to verify.
                return data.putExtra("responseCode", 0).putExtra("purchaseData", json);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        private static Bundle reply(int code) {
            Bundle bundle = new Bundle();
            bundle.putInt("responseCode", code);
            return bundle;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName) {
            return 0;
        }

        @Override
        public Bundle getProductDetails(int apiVersion, String packageName, String productType, Bundle products) {
            ArrayList<String> details = new ArrayList<>();
            try {
                for (String id : products.getStringArrayList("productDetailList")) {
                    // Every requested id gets made-up details, even an id the store has never
                    // registered; the store answers only for products it knows.
                    details.add(new JSONObject().put("productId", id).put("type", productType).put("price", 1100).put("title", id).toString());
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            Bundle bundle = reply(0);
            bundle.putStringArrayList("productDetailList", details);
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String productType, String continuationKey) {
            Bundle bundle = reply(0);
            synchronized (Stub.class) {
                // Ignores productType and continuationKey, and lists every owned purchase in one
                // reply; the store lists only purchases of the requested type.
                bundle.putStringArrayList("purchaseDetailList", new ArrayList<>(OWNED.values()));
            }
            bundle.putString("continuationKey", "");
            return bundle;
        }

        @Override
        public Bundle getPurchaseIntent(int apiVersion, String packageName, String productId, String productName, String productType, String developerPayload) {
            Bundle bundle = reply(0);
            bundle.putParcelable("purchaseIntent", new Intent("com.onestore.extern.iap.PURCHASE").putExtra("packageName", packageName)
                    .putExtra("productId", productId).putExtra("developerPayload", developerPayload));
            return bundle;
        }

        @Override
        public Bundle consumePurchase(int apiVersion, String packageName, String purchaseId) {
            synchronized (Stub.class) {
                return reply(OWNED.remove(purchaseId) == null ? 8 : 0);
            }
        }

        @Override
        public Bundle getLoginIntent(int apiVersion, String packageName) {
            Bundle bundle = reply(0);
            bundle.putParcelable("loginIntent", new Intent("com.onestore.extern.iap.LOGIN"));
            return bundle;
        }
    }
}
