/*
 * Bill host of the platform-server stand-in (paths as JoypleIabAPI calls them; all POST, form
 * parameters client_secret, market_code and userkey):
 *   /pay/init                     -> market_info for the market; secret values (ONE store appid and
 *                                    api_version, Alipay appid and appsecret) are XOR+hex encoded
 *                                    with the sent client_secret, as CryptoUtil.deCrypt reads them
 *   /pay/key                      -> issues a 20-character payment_key (MyCard also an auth_code)
 *   /pay/receipt                  payment_key, product_id, order_id, receipt, ... -> records the
 *                                    payment as paid. Unknown key -4, another user's or market's
 *                                    key -5, a key already paid -419, missing parameter -400
 *   /pay/fail/restore             -> payment_key ["k1","k2"] of the user's paid payments not yet
 *                                    handed out here (each is handed out once); none: -109
 *   /pay/subscription/check       transaction_id -> recorded
 *   /pay/subscription/check-expires product_id -> expired: whether the user has no paid subscription of it
 * The ONE store api_version is oneStoreApiVersion (tests set it to match iap:api_version).
 */
package com.galvano.stub.server;

import com.galvano.platform.common.utils.CryptoUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BillingApi {
    /** The ONE store interface version the game is set up for ("4" or "5"). */
    public static volatile String oneStoreApiVersion = "5";
    /** Payments by payment key: userkey, market_code, extra_data, to_userkey; once paid also product_id, order_id, receipt. */
    public static final Map<String, JSONObject> payments = new ConcurrentHashMap<>();
    /** Transaction ids sent to the subscription check. */
    public static final List<String> subscriptionChecks = Collections.synchronizedList(new ArrayList<String>());
    private static int serial;
    private static String alipayKey;

    private BillingApi() {
    }

    public static void register(PlatformServer s) {
        s.route("/bill/pay/init", call -> {
            if (missing(call, "client_secret", "market_code")) return PlatformServer.fail(-400, "INVALID_PARAMETER");
            String secret = call.param("client_secret");
            JSONObject info = new JSONObject();
            switch (call.param("market_code")) {
                case "2":
                    info.put("appid", CryptoUtil.enCrypt("OA00000001", secret)).put("api_version", CryptoUtil.enCrypt(oneStoreApiVersion, secret));
                    break;
                case "21":
                    info.put("weburl", s.base("bill") + "/dev-mycard");
                    break;
                case "25":
                    info.put("service_status", 1).put("callbackurl", s.base("bill") + "/pay/alipay/notify")
                            .put("appid", CryptoUtil.enCrypt("2021000000000001", secret)).put("appsecret", CryptoUtil.enCrypt(alipayKey(), secret));
                    break;
                default:
                    break;
            }
            return PlatformServer.ok().put("market_info", info);
        });
        s.route("/bill/pay/key", call -> {
            if (missing(call, "client_secret", "market_code", "userkey")) return PlatformServer.fail(-400, "INVALID_PARAMETER");
            String key;
            synchronized (BillingApi.class) {
                key = String.format("PK%018d", ++serial);
            }
            payments.put(key, new JSONObject().put("userkey", call.param("userkey")).put("market_code", call.param("market_code"))
                    .put("to_userkey", call.param("to_userkey")).put("extra_data", call.param("extra_data")));
            JSONObject reply = PlatformServer.ok().put("payment_key", key);
            return "21".equals(call.param("market_code")) ? reply.put("auth_code", "AUTH" + key) : reply;
        });
        s.route("/bill/pay/receipt", call -> {
            if (missing(call, "client_secret", "market_code", "userkey", "payment_key", "product_id")) return PlatformServer.fail(-400, "INVALID_PARAMETER");
            JSONObject payment = payments.get(call.param("payment_key"));
            if (payment == null) return PlatformServer.fail(-4, "NOT_EXIST_PAYMENT_KEY");
            synchronized (payment) {
                if (!payment.getString("userkey").equals(call.param("userkey")) || !payment.getString("market_code").equals(call.param("market_code"))) {
                    return PlatformServer.fail(-5, "INVALID_PAYMENT_USER");
                }
                if (payment.has("order_id")) return PlatformServer.fail(-419, "DUPLICATE_RECEIPT");
                for (String name : new String[]{"product_id", "order_id", "receipt", "transaction", "product_price", "money_type", "is_subscription", "user_purchase_data"}) {
                    if (call.param(name) != null) payment.put(name, call.param(name));
                }
                payment.put("order_id", call.param("order_id") == null ? "" : call.param("order_id"));
            }
            return PlatformServer.ok();
        });
        s.route("/bill/pay/fail/restore", call -> {
            if (missing(call, "client_secret", "market_code", "userkey")) return PlatformServer.fail(-400, "INVALID_PARAMETER");
            JSONArray keys = new JSONArray();
            for (Map.Entry<String, JSONObject> e : payments.entrySet()) {
                JSONObject p = e.getValue();
                synchronized (p) {
                    if (p.has("order_id") && !p.has("restored") && p.getString("userkey").equals(call.param("userkey"))
                            && p.getString("market_code").equals(call.param("market_code"))) {
                        p.put("restored", true);
                        keys.put(e.getKey());
                    }
                }
            }
            return keys.length() == 0 ? PlatformServer.fail(-109, "NOT_EXIST_RESTORE_ITEM") : PlatformServer.ok().put("payment_key", keys.toString());
        });
        s.route("/bill/pay/subscription/check", call -> {
            if (missing(call, "client_secret", "userkey", "transaction_id")) return PlatformServer.fail(-400, "INVALID_PARAMETER");
            subscriptionChecks.add(call.param("transaction_id"));
            return PlatformServer.ok();
        });
        s.route("/bill/pay/subscription/check-expires", call -> {
            if (missing(call, "client_secret", "userkey", "product_id")) return PlatformServer.fail(-400, "INVALID_PARAMETER");
            boolean owned = false;
            for (JSONObject p : payments.values()) {
                owned |= p.getString("userkey").equals(call.param("userkey")) && call.param("product_id").equals(p.optString("product_id"))
                        && "true".equals(p.optString("is_subscription"));
            }
            return PlatformServer.ok().put("expired", !owned);
        });
    }

    /** The Alipay app's RSA private key (PKCS#8, base64), made once. */
    private static synchronized String alipayKey() throws Exception {
        if (alipayKey == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            alipayKey = java.util.Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded());
        }
        return alipayKey;
    }

    private static boolean missing(PlatformServer.Call call, String... names) {
        for (String name : names) {
            if (call.param(name) == null || call.param(name).isEmpty()) return true;
        }
        return false;
    }
}
