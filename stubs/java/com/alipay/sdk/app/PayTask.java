/*
 * Stand-in for the Alipay SDK (not served here): only the members the SDK calls. Answers unpaid:
 * payV2 returns resultStatus 6001 (cancelled) unless a test calls payNext(); a paid order echoes
 * the order's out_trade_no and total_amount with a made-up trade_no.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayTask {
    private static boolean sPayNext;
    private static int sSerial;

    /** Test switch: the next order is paid. */
    public static synchronized void payNext() {
        sPayNext = true;
    }

    public PayTask(Activity activity) {
    }

    public String getVersion() {
        // Fixed text, where the real PayTask returns the SDK's version.
        return "stand-in";
    }

    /**
     * No Alipay cashier opens and nothing waits on the user as in the real call; payNext alone
     * decides the result.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        synchronized (PayTask.class) {
            if (!sPayNext) {
                result.put("resultStatus", "6001");
                result.put("memo", "cancelled");
                result.put("result", "");
                return result;
            }
            sPayNext = false;
            sSerial++;
        }
        try {
            String order = URLDecoder.decode(orderInfo, "UTF-8");
            JSONObject response = new JSONObject().put("out_trade_no", find(order, "out_trade_no"))
                    .put("total_amount", find(order, "total_amount")).put("trade_no", "ALI" + sSerial);
            result.put("resultStatus", "9000");
            result.put("memo", "");
            result.put("result", new JSONObject().put("alipay_trade_app_pay_response", response).put("sign_type", "RSA2").toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    private static String find(String order, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"?([^\",}]*)").matcher(order);
        return m.find() ? m.group(1) : "";
    }
}
