/*
 * Stand-in for the MyCard payment SDK (not served here): only the members the SDK calls.
 * StartPayActivityForResult starts the payment screen for request code 9999; result() is what
 * that screen returns with RESULT_OK: not paid (payResult 0) unless a test calls payNext().
 */
package tw.com.mycard.paymentsdk;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

import tw.com.mycard.paymentsdk.baseLib.Config;

public class MyCardSDK {
    private static boolean sPayNext;
    private final Activity mActivity;

    /** Test switch: the next payment screen pays. */
    public static synchronized void payNext() {
        sPayNext = true;
    }

    /** The payment screen's result data. */
    public static synchronized Intent result() {
        try {
            JSONObject json = new JSONObject().put("returnCode", "1").put("payResult", sPayNext ? "3" : "0")
                    .put("returnMsg", sPayNext ? "" : "not paid");
            sPayNext = false;
            return new Intent().putExtra(Config.PaySDK_Result, json.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public MyCardSDK(Activity activity) {
        mActivity = activity;
    }

    public void StartPayActivityForResult(boolean isSandbox, String authCode) {
        mActivity.startActivityForResult(new Intent("tw.com.mycard.paymentsdk.PAY")
                .putExtra("authCode", authCode).putExtra("sandbox", isSandbox), 9999);
    }
}
