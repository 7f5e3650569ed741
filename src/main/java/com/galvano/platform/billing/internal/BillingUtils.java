/*
 * Keeps a per-device list of payment-key/order-id pairs as one JSON array string in the common
 * shared preferences, so a pending payment's order id can be found again by its payment key.
 * saveLocalPayInfo reads the array, changes it and writes it back. getLocalPayInfo only reads it.
 * Both scan from the end, so the entry appended last wins. Each entry is an object with
 * "payment_key" and "order_id" string fields, and both methods rely on that shape.
 */
package com.galvano.platform.billing.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvano.platform.common.JoypleSharedPreferenceManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 결제 관련 유틸 클래스.
 * 
 * 결제로컬저장을 처리한다.
 *
 */
public class BillingUtils
{
    private static final String TAG = JoypleUtil.GetClassTagName(BillingUtils.class);

    /**
     * Single preferences key that holds the whole serialized array; every save rewrites it in
     * full.
     */
    private static final String LOCAL_SAVE_PAYINFO_KEY = "local_save_payinfo";

    /**
     * 결제정보 로컬 저장.
     * 
     * @param context 컨텍스트
     * @param payment_key 결제 키
     * @param order_id 결제 ID
     */
    public static void saveLocalPayInfo(Context context, String payment_key, String order_id)
    {
        // Empty or null payment keys are never stored, matching getLocalPayInfo, which returns
        // null for them.
        if (payment_key == null || payment_key.length() <= 0) return;
        SharedPreferences preferences = JoypleSharedPreferenceManager.getCommonPreferences(context);
        String localPayInfo = preferences.getString(LOCAL_SAVE_PAYINFO_KEY, "");

        JSONArray payInfoArray = null;
        try {
            if (localPayInfo.length() == 0) {
                payInfoArray = new JSONArray();
            }
            else {
                payInfoArray = new JSONArray(localPayInfo);
                // The backward scan stops at the first entry with this payment key. With stored
                // [{A,1},{B,2}], saving (A,1) returns without writing. Saving (A,3) removes index
                // 0 and appends, giving [{B,2},{A,3}].
                for (int i = payInfoArray.length() -1; i >= 0; --i) {
                    JSONObject infoObj = payInfoArray.optJSONObject(i);
                    // Elements that are not JSON objects are skipped and kept as they are.
                    if (infoObj == null) continue;

                    // getString throws JSONException when a field is missing, which ends the scan
                    // in the catch below.
                    String payInfoKey = infoObj.getString("payment_key");
                    String orderId    = infoObj.getString("order_id");
                    if (payInfoKey.equals(payment_key) == true) {
                        if (orderId.equals(order_id) == true) {
                            return;
                        }
                        else {
                            // Only this one matching entry is removed before the break. The new
                            // pair is then appended at the end, so an updated key moves to the end
                            // of the array.
                            payInfoArray.remove(i);
                            break;
                        }


                    }
                }
            }
            JSONObject payInfo = new JSONObject();
            payInfo.put("payment_key",  payment_key);
            payInfo.put("order_id", order_id);
            payInfoArray.put(payInfo);
        } catch (JSONException e) {
            JoypleLogger.d(TAG + "exception: " + e);
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(LOCAL_SAVE_PAYINFO_KEY, payInfoArray.toString());
        // commit writes synchronously, so a getLocalPayInfo call made right after this method
        // returns reads the new array.
        editor.commit();
    }

    /**
     * 결제정보 로컬 조회.
     * 
     * @param context 컨텍스트
     * @param payment_key 결제 키
     */
    public static LocalPayInfo getLocalPayInfo(Context context, String payment_key)
    {
        // Returns null for an empty key, an empty store, unparsable JSON or no matching entry.
        // Otherwise it returns the pair found nearest the end.
        if (payment_key == null || payment_key.length() <= 0) return null;
        SharedPreferences preferences = JoypleSharedPreferenceManager.getCommonPreferences(context);
        String localPayInfo = preferences.getString(LOCAL_SAVE_PAYINFO_KEY, "");
        if (localPayInfo.length() == 0) return null;

        JoypleLogger.d(TAG + "localPayInfo : " + localPayInfo);

        JSONArray payInfoArray = null;
        try {
            payInfoArray = new JSONArray(localPayInfo);
            for (int i = payInfoArray.length() -1; i >= 0; --i) {
                JSONObject infoObj = payInfoArray.optJSONObject(i);
                if (infoObj == null) continue;

                String payment_key_tmp = infoObj.getString("payment_key");
                if (payment_key_tmp.equals(payment_key) == true) {
                    String orderId    = infoObj.getString("order_id");
                    return new LocalPayInfo(payment_key_tmp, orderId);
                }
            }
        } catch (JSONException e) {
            return null;
        }

        return null;
    }

}
