/*
 * Alipay implementation of IIabService. The constructor reads the store config JSON and decrypts
 * the app id and private key with the game's client secret. startIabService creates a main-looper
 * Handler, and a non-null handler is what counts as initialized. buyItem builds a signed order
 * string with AlipayOrderInfo and runs the blocking PayTask.payV2 on a new thread. That thread
 * posts a PayResult to the handler, which calls the caller's callback on the main thread. buyItem
 * therefore needs startIabService to have run first. The catalog, inventory and external-payment
 * methods return fixed empty or unsupported results.
 */
package com.galvano.platform.billing.pg.alipay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.galvano.platform.billing.GoogleExternalPayment;
import com.galvano.platform.billing.IabInventory;
import com.galvano.platform.billing.IabPurchase;
import com.galvano.platform.billing.IabSkuDetails;
import com.galvano.platform.billing.JoypleInAppItem;
import com.galvano.platform.billing.pg.IIabService;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.CryptoUtil;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 알리페이 IAB API 클래스.
 *
 */
public class AlipayIabService implements IIabService
{
    private static final String TAG = JoypleUtil.GetClassTagName(AlipayIabService.class);

    private String mAppId = null;
    private String mPrivateKey = null;
    private String mCallbackUrl = null;
    private Activity mActivity = null;
    /**
     * Copied from "service_status". Only the value 1 changes the SDK environment, in
     * startIabService.
     */
    private int mInAppMode = 0;

    /**
     * Stays null until startIabService runs; isIabServiceInitialized reports exactly this.
     */
    private Handler mHandler = null;

    public AlipayIabService (Activity aActivity, JSONObject aInfoObj) {
        mActivity = aActivity;
        // optInt gives 0 when the key is absent, so a missing status leaves the SDK environment
        // untouched.
        mInAppMode = aInfoObj.optInt("service_status");
        mCallbackUrl = aInfoObj.optString("callbackurl");
        mAppId = aInfoObj.optString("appid");

        mPrivateKey = aInfoObj.optString("appsecret");
        // If a decryption throws, the exception is only logged and both fields keep the values
        // they held at that moment.
        try {
            mAppId = CryptoUtil.deCrypt(mAppId, GameInfoManager.GetInstance().GetClientSecret());
            mPrivateKey = CryptoUtil.deCrypt(mPrivateKey, GameInfoManager.GetInstance().GetClientSecret());
        } catch (Exception e) {
            JoypleLogger.d(TAG + "exception: " +e);
        }

        JoypleLogger.d(TAG + "mAppId : " + mAppId);
        JoypleLogger.d(TAG + "mCallbackUrl : " + mCallbackUrl);
    }

    @Override
    public boolean isIabServiceInitialized() {
        return mHandler != null;
    }

    @Override
    public void startIabService(final JoypleResultCallback<Void> callback) {
        // The environment is switched before the handler exists, so every later buyItem call runs
        // against the sandbox.
        if (mInAppMode == 1) {
            JoypleLogger.d(TAG + "Alipay SandBox Mode");
            // 테스트 환경.
            EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
        }

        // Binding to the main looper makes every purchase callback run on the UI thread, even
        // though payV2 returns on the pay thread.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            @SuppressWarnings("ConstantConditions")
            public void handleMessage(Message msg) {
                // Only the runnable in buyItem posts to this handler, and it always sends a
                // PayResult.
                PayResult resultInfo = (PayResult)msg.obj;

                JoypleLogger.d(TAG + "resultInfo : " + resultInfo.toString());
                // On success the raw result is handed to IabPurchase.setAlipay. Any other status
                // is reported with the Alipay status number as the error code and the memo text as
                // the message.
                if (resultInfo.isSuccess()) {
                    try {
                        IabPurchase purchase = new IabPurchase();
                        purchase.setAlipay(resultInfo);

                        if (resultInfo.getPurchaseCallback() != null) {
                            resultInfo.getPurchaseCallback().onResult(JoypleResult.getSuccessResult(purchase));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    if (resultInfo.getPurchaseCallback() != null) {
                        resultInfo.getPurchaseCallback().onResult(JoypleResult.getFailResult(resultInfo.getResultStatus(), resultInfo.getMemo()));
                    }
                }
            }
        };

        // Initialization is synchronous and always reports success immediately.
        callback.onResult(JoypleResult.getSuccessResult());
    }

    @Override
    public void stopIabService() {

    }

    @Override
    public void requestItemDetails(final boolean isSubscription, final List<String> productIds, final JoypleResultCallback<List<IabSkuDetails>> callback) {
        // No product lookup is made; the caller always receives an empty list.
        callback.onResult(JoypleResult.getSuccessResult(new ArrayList<IabSkuDetails>()));
    }

    @Override
    public void requestPurchase(final JoypleResultCallback<IabInventory> callback) {
        // Reports success with a null inventory, so the caller gets no purchase list from Alipay.
        callback.onResult(JoypleResult.getSuccessResult(null));
    }

    @Override
    public void consume(final IabPurchase purchase, final JoypleResultCallback<Void> callback) {

    }

    @Override
    public void buyItem(final Activity activity, final JoypleInAppItem item, final JSONObject extraParam, final JoypleResultCallback<IabPurchase> callback)
    {
        // The item's payment key becomes the order's trade number, and its name and price become
        // the subject and amount.
        final AlipayOrderInfo info = new AlipayOrderInfo.Builder(mAppId, mCallbackUrl, item.getPaymentKey(), item.getName(), item.getPrice())
                .build();

        final String sendOrderInfo = info.getOrderInfo(mPrivateKey);
        // getOrderInfo returns null only when the decrypted private key is empty, which is
        // reported here as code 4000 without starting a payment.
        if (TextUtils.isEmpty(sendOrderInfo)) {
            callback.onResult(JoypleResult.getFailResult(4000, "privateKey is null or empty"));
            return;
        }

        // payV2 blocks until the user finishes or cancels, so it runs on its own thread.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(mActivity);
                Map<String, String> result = alipay.payV2(sendOrderInfo, true);
                JoypleLogger.d(TAG + "version : " + alipay.getVersion());

                Message msg = new Message();
                // The message carries the item and the callback along with the raw result map, so
                // the handler can route the outcome without any shared state.
                msg.obj = new PayResult(item, result, callback);
                mHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    @Override
    public void getExternalPaymentItems(final JoypleResultCallback<List<GoogleExternalPayment>> callback) {
        // External payments are not offered by this service; both methods fail at once with code
        // -500.
        callback.onResult(JoypleResult.getFailResult(-500, "Not Supported AP"));
    }

    @Override
    public void buyItemWithExternalPayment(final String productId, final String userKey, final String developerPayload, final JoypleResultCallback<IabPurchase> callback) {
        callback.onResult(JoypleResult.getFailResult(-500, "Not Supported AP"));
    }

    @Override
    public boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Returns false for every request code, leaving activity results to other handlers.
        return false;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }
}
