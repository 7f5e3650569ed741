/*
 * Singleton that keeps a JSON array of GoogleLocalDataInfo records under one preferences key:
 * every change loads the whole array, edits the list and writes all of it back. initialize must
 * run first; until then load returns an empty list and store writes nothing. The mutating methods
 * are synchronized on the instance, so two read-modify-write cycles cannot interleave.
 */
package com.galvano.platform.billing.pg.google.v2;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/** Keeps Google purchase requests and pending purchases in preferences until they are finished. */
public class GoogleLocalDataManager {
    private static final String TAG = JoypleUtil.GetClassTagName(GoogleLocalDataManager.class);
    private static final String PREF_NAME = "com.galvano.platform.billing.google";
    private static final String KEY = "purchase_local_data";
    private static final GoogleLocalDataManager INSTANCE = new GoogleLocalDataManager();
    private SharedPreferences mPreferences;

    public static GoogleLocalDataManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        // Uses the application context so the preferences do not hold on to an activity.
        mPreferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public synchronized void savePurchaseData(GoogleLocalDataInfo info) {
        List<GoogleLocalDataInfo> all = load();
        all.add(info);
        store(all);
    }

    /** Answers at once on the calling thread with every saved record. */
    public void getPurchaseLocalData(JoypleResultCallback<List<GoogleLocalDataInfo>> callback) {
        // The callback gets a freshly parsed list, so changes made to it are not saved.
        callback.onResult(JoypleResult.getSuccessResult(load()));
    }

    public synchronized void deletePurchaseData(GoogleLocalDataInfo info) {
        List<GoogleLocalDataInfo> all = load();
        // Walks backwards so that removing index i does not shift entries still to be checked.
        for (int i = all.size() - 1; i >= 0; i--) {
            GoogleLocalDataInfo saved = all.get(i);
            // String.valueOf turns a null key into "null", so null keys compare without throwing;
            // the order id must match too, e.g. two records with no purchase both have order id ""
            // and so match.
            if (String.valueOf(saved.getPaymentKey()).equals(String.valueOf(info.getPaymentKey()))
                    && saved.getOrderID().equals(info.getOrderID())) {
                all.remove(i);
            }
        }
        store(all);
    }

    public synchronized void deletePurchaseData(String paymentKey) {
        List<GoogleLocalDataInfo> all = load();
        for (int i = all.size() - 1; i >= 0; i--) {
            // Removes every record with this key, whatever its purchase; a null argument matches
            // none.
            if (String.valueOf(all.get(i).getPaymentKey()).equals(paymentKey)) {
                all.remove(i);
            }
        }
        store(all);
    }

    public synchronized void deletePurchaseDataWithProductID(String productId) {
        List<GoogleLocalDataInfo> all = load();
        for (int i = all.size() - 1; i >= 0; i--) {
            // Removes all records for the product at once, however many pending requests share it.
            if (all.get(i).getProductID().equals(productId)) {
                all.remove(i);
            }
        }
        store(all);
    }

    private synchronized List<GoogleLocalDataInfo> load() {
        List<GoogleLocalDataInfo> all = new ArrayList<>();
        if (mPreferences == null) {
            return all;
        }
        try {
            // A missing key reads as an empty array.
            JSONArray array = new JSONArray(mPreferences.getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                all.add(GoogleLocalDataInfo.fromJson(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            JoypleLogger.e(TAG + "load : %s", e.getMessage());
        }
        return all;
    }

    private void store(List<GoogleLocalDataInfo> all) {
        if (mPreferences == null) {
            return;
        }
        JSONArray array = new JSONArray();
        try {
            for (GoogleLocalDataInfo info : all) {
                array.put(info.toJson());
            }
        } catch (JSONException e) {
            JoypleLogger.e(TAG + "store : %s", e.getMessage());
        }
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // the next load sees the update.
        mPreferences.edit().putString(KEY, array.toString()).apply();
    }
}
