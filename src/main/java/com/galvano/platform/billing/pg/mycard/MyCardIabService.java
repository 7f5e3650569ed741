/*
 * Adapts the MyCard payment SDK to the IIabService interface used by the billing layer. Most query
 * methods answer at once with empty, null or success results, because this service keeps no
 * catalog or inventory. buyItem stores the caller's callback, item and auth code, then opens the
 * SDK's payment screen. The outcome arrives later through handleActivityResult, which parses the
 * SDK's JSON result and reports success or a failure code through that stored callback. The
 * constructor decides sandbox mode once, from the configured web URL.
 */
package com.galvano.platform.billing.pg.mycard;

import android.app.Activity;
import android.content.Intent;

import com.galvano.platform.billing.GoogleExternalPayment;
import com.galvano.platform.billing.IabInventory;
import com.galvano.platform.billing.IabPurchase;
import com.galvano.platform.billing.IabSkuDetails;
import com.galvano.platform.billing.JoypleInAppItem;
import com.galvano.platform.billing.pg.IIabService;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mycard.paymentsdk.MyCardSDK;
import tw.com.mycard.paymentsdk.baseLib.Config;

public class MyCardIabService implements IIabService {

    private static final String TAG = JoypleUtil.GetClassTagName(MyCardIabService.class);
    private static final int REQUEST_CODE_MYCARD_PAYMENT = 9999;
    /**
     * Set only by the constructor and passed to the SDK on every purchase launch.
     */
    private boolean isSandBoxMode = false;

    private JoypleResultCallback<IabPurchase> mPurchaseCallback;
    private JoypleInAppItem mJoypleInAppItem;
    private String mMyCardAuthCode;


    /**
     * Sandbox mode is chosen when the config's "weburl" contains "dev-mycard". A missing "weburl"
     * gives an empty string from optString, so the check fails and production mode stays.
     */
    public MyCardIabService(JSONObject pgConfigJson) {

        String webUrl = pgConfigJson.optString("weburl");

        if (webUrl.contains("dev-mycard")) {
            isSandBoxMode = true;
        }
    }

    @Override
    public void startIabService(JoypleResultCallback<Void> callback) {
        callback.onResult(JoypleResult.getSuccessResult());
    }

    @Override
    public boolean isIabServiceInitialized() {
        return true;
    }

    /**
     * Reports success with an empty list whatever ids are asked for, so callers never see product
     * details from this service.
     */
    @Override
    public void requestItemDetails(boolean isSubscription, List<String> productIds, JoypleResultCallback<List<IabSkuDetails>> callback) {
        callback.onResult(JoypleResult.getSuccessResult(new ArrayList<IabSkuDetails>()));
    }

    @Override
    public void requestPurchase(JoypleResultCallback<IabInventory> callback) {
        // Succeeds with a null inventory, so callers must handle null rather than an empty
        // inventory.
        callback.onResult(JoypleResult.getSuccessResult(null));
    }

    @Override
    public void buyItem(Activity activity, JoypleInAppItem purchaseItem, JSONObject custom, JoypleResultCallback<IabPurchase> callback) {

        // handleActivityResult reads these fields back, so buyItem must run before the result
        // arrives. A second buyItem before then replaces them.
        mPurchaseCallback = callback;
        mJoypleInAppItem = purchaseItem;

        // If custom is null, the auth code from the previous purchase is kept. If custom has no
        // "auth_code", optString yields an empty string.
        if (custom != null) {
            mMyCardAuthCode = custom.optString("auth_code");
        }

        MyCardSDK newSDK = new MyCardSDK(activity);
        newSDK.StartPayActivityForResult(isSandBoxMode, mMyCardAuthCode);
    }

    @Override
    public void consume(IabPurchase iabPurchase, JoypleResultCallback<Void> callback) {

    }

    /**
     * Returns true for the MyCard request code even when nothing is reported, and false for any
     * other code so other handlers can take it.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        JoypleLogger.d(TAG + "MY CARD --- handleActivityResult!!!");
        boolean ret = true;
        switch (requestCode) {
            case REQUEST_CODE_MYCARD_PAYMENT:
                if (Activity.RESULT_OK == resultCode) {

                    JSONObject resultJson = null;
                    try {
                        resultJson = new JSONObject(data.getStringExtra(Config.PaySDK_Result));

                        final String RETURN_CODE_SUCCESS = "1";
                        final String RETURN_CODE_PAY_COMPLETE = "3";
                        // Success needs both returnCode "1" and payResult "3". For example,
                        // returnCode "1" with payResult "0" takes the failure branch, which
                        // reports code 6 with the SDK's returnMsg.
                        if ((RETURN_CODE_SUCCESS.equals(resultJson.optString("returnCode"))) && (RETURN_CODE_PAY_COMPLETE.equals(resultJson.optString("payResult")))) {

                            IabPurchase purchase = new IabPurchase();
                            // The purchase is built from the raw SDK result together with the item
                            // and auth code stored by buyItem.
                            purchase.setMyCard(resultJson, mJoypleInAppItem, mMyCardAuthCode);

                            // 결제 성공 콜백
                            mPurchaseCallback.onResult(JoypleResult.getSuccessResult(purchase));

                        } else {
                            // 결제 실패
                            mPurchaseCallback.onResult(JoypleResult.getFailResult(6, resultJson.optString("returnMsg")));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Malformed result JSON is reported to the caller as failure code 4
                        // instead of being thrown.
                        mPurchaseCallback.onResult(JoypleResult.getFailResult(4, "Json parsing Error"));
                    }

                }else if (resultCode == Activity.RESULT_CANCELED) {
                    // 결제 캔슬
                    mPurchaseCallback.onResult(JoypleResult.getFailResult(1, "User Canceld"));
                }

                // Result codes other than OK and CANCELED reach this point without any callback
                // being invoked.
                JoypleLogger.d("mycardsdksample onActivityResult", "End");

                break;
            default:
                ret = false;
        }
        return ret;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void stopIabService() {

    }

    /**
     * External payment is not offered here, so both external-payment methods always fail with code
     * -500.
     */
    @Override
    public void getExternalPaymentItems(JoypleResultCallback<List<GoogleExternalPayment>> callback) {
        callback.onResult(JoypleResult.getFailResult(-500, "Not Supported AP"));
    }

    @Override
    public void buyItemWithExternalPayment( String productId, String userKey, String developerPayload, JoypleResultCallback<IabPurchase> callback) {
        callback.onResult(JoypleResult.getFailResult(-500, "Not Supported AP"));
    }
}
