/*
 * Stand-in for the ONE store IAP v16 plugin (not served here): only the members the SDK calls.
 * Answers unpaid: a payment ends with code 9100 (cancelled) unless a test calls payNext(). The
 * catalogue holds what addProduct() put in and every product a payment was asked for (1100 won).
 * Replies come on the main looper.
 */
package com.skplanet.dodo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.skplanet.dodo.helper.PaymentParams;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class IapPlugin {
    private static final Map<String, Integer> CATALOGUE = new LinkedHashMap<>();
    private static boolean sPayNext;
    private static int sSerial;
    private final Handler mMain = new Handler(Looper.getMainLooper());

    public interface RequestCallback {
        void onResponse(IapResponse data);

        void onError(String identifier, String code, String msg);
    }

    /** Test switch: the next payment is paid. */
    public static synchronized void payNext() {
        sPayNext = true;
    }

    /** Test hook: a consumable product of the app. */
    public static synchronized void addProduct(String productId, int price) {
        CATALOGUE.put(productId, price);
    }

    /**
     * The context and mode are ignored here, unlike the ONE store plugin, which uses the mode to
     * choose its development or release server.
     */
    public static IapPlugin getPlugin(Context context, String mode) {
        return new IapPlugin();
    }

    /**
     * Does nothing in this stub, while the ONE store plugin's exit shuts the plugin down.
     */
    public void exit() {
    }

    public String sendPaymentRequest(RequestCallback callback, PaymentParams params) {
        String id = "req-" + (++sSerial);
        JSONObject result = new JSONObject();
        try {
            synchronized (IapPlugin.class) {
                if (!CATALOGUE.containsKey(params.productId)) {
                    CATALOGUE.put(params.productId, 1100);
                }
                if (sPayNext) {
                    sPayNext = false;
                    result.put("code", "0000").put("message", "").put("txid", "TX" + sSerial)
                            .put("receipt", "receipt-" + params.tid)
                            .put("product", new JSONArray().put(product(params.productId)));
                } else {
                    result.put("code", "9100").put("message", "user cancelled");
                }
            }
            reply(callback, new JSONObject().put("identifier", id).put("result", result));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return id;
    }

    public Bundle sendCommandRequest(String json, RequestCallback callback) {
        String id = "req-" + (++sSerial);
        try {
            JSONObject request = new JSONObject(json);
            JSONArray products = new JSONArray();
            synchronized (IapPlugin.class) {
                if ("request_product_info".equals(request.optString("method"))) {
                    for (String productId : CATALOGUE.keySet()) products.put(product(productId));
                } else {
                    JSONArray ids = request.optJSONObject("param").optJSONArray("product_id");
                    for (int i = 0; ids != null && i < ids.length(); i++) products.put(product(ids.getString(i)));
                }
            }
            reply(callback, new JSONObject().put("identifier", id).put("result",
                    new JSONObject().put("code", "0000").put("message", "").put("product", products)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Bundle bundle = new Bundle();
        bundle.putString("req.id", id);
        bundle.putInt("req.rescode", 0);
        bundle.putString("req.resmsg", "");
        return bundle;
    }

    private static JSONObject product(String productId) throws Exception {
        Integer price = CATALOGUE.get(productId);
        return new JSONObject().put("id", productId).put("name", productId).put("type", "inapp")
                .put("kind", "consumable").put("price", price == null ? 1100 : price).put("validity", 0);
    }

    /**
     * Every reply goes to onResponse, and onError is never called by this stub, while the ONE
     * store plugin reports request failures through it.
     */
    private void reply(final RequestCallback callback, final JSONObject reply) {
        mMain.post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(new IapResponse(reply.toString()));
            }
        });
    }
}
