/*
 * Routes in-app billing for the logged-in user through one market-specific IIabService, chosen at
 * init time from the configured market and the app's manifest metadata. init fetches market info
 * from the server, then builds and starts that service and stores it in a static field. Every
 * other call checks that field first, so init must succeed before buying, querying, restoring or
 * forwarding lifecycle and activity results; stopService clears it. A purchase goes from a server
 * token to the market purchase flow, then to a server receipt save, and ends with a consume for
 * one-time items or a local order record for subscriptions. Restore asks the market for owned
 * purchases, resaves or consumes them on a worker thread, then asks the server which payment keys
 * to return.
 */
package com.galvano.platform.billing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.galvano.platform.account.api.Profile;
import com.galvano.platform.billing.internal.BillingUtils;
import com.galvano.platform.billing.internal.LocalPayInfo;
import com.galvano.platform.billing.pg.IIabService;
import com.galvano.platform.billing.pg.alipay.AlipayIabService;
import com.galvano.platform.billing.pg.amazon.AmazonIabService;
import com.galvano.platform.billing.pg.google.GoogleIabService_v1;
import com.galvano.platform.billing.pg.google.GoogleIabService_v2;
import com.galvano.platform.billing.pg.mycard.MyCardIabService;
import com.galvano.platform.billing.pg.oneStore.OneStoreIabService_v4;
import com.galvano.platform.billing.pg.oneStore.OneStoreIabService_v5;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.JoypleThreadManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.log.collection.ExtraLogInfo;
import com.galvano.platform.common.log.collection.JoypleLogManager;
import com.galvano.platform.common.log.collection.LogCode;
import com.galvano.platform.common.log.collection.LogInfo;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class GalvanoIabService {

    /**
     * Prefix for debug log lines; it is concatenated directly with the message text, with no
     * separator.
     */
    private static final String TAG = JoypleUtil.GetClassTagName(GalvanoIabService.class);
    /**
     * Activity from the latest init call. It is used to build market services, launch the purchase
     * flow and read or write local pay info, and it is null until init has run.
     */
    private Activity mActivity;
    /**
     * Static and shared by the single instance. Null means not initialized or stopped, and each
     * public operation tests it before use. It is set in init's market-info callback and cleared
     * on start failure or by stopService.
     */
    private static IIabService mBillingService;

    /**
     * The holder class is loaded only on the first getInstance call, so the singleton is created
     * lazily and JVM class initialization guarantees it is created once.
     */
    private static class GalvanoIabHolder {
        public static final  GalvanoIabService INSTANCE = new GalvanoIabService();
    }

    public static GalvanoIabService getInstance() {
        return GalvanoIabHolder.INSTANCE;
    }

    public interface OnIabSetupFinishedListener {
        public void onIabSetupFinished(IabResult result);
    }

    /**
     * Legacy wrapper over the callback-based init. Failures become an IabResult with the same code
     * and message; success becomes code 0 with an empty message.
     */
    @Deprecated
    public void init(Activity activity, final OnIabSetupFinishedListener listener) {
        init(activity, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if (!result.isSuccess()) {
                    listener.onIabSetupFinished(new IabResult(result.getErrorCode(), result.getErrorMessage()));
                    return;
                }

                listener.onIabSetupFinished(new IabResult(0, ""));
            }
        });
    }

    /**
     * Checks run in this order: a missing login user key fails with -3600 and is logged; an
     * existing market service succeeds at once without re-fetching; otherwise market info is
     * fetched and the service is built and started. The activity is stored first, so
     * createIabService and later purchases use it even when this call fails.
     */
    public void init(final Activity activity, final JoypleResultCallback<Void> callback) {
        mActivity = activity;

        if(TextUtils.isEmpty(Profile.getLoginUserKey())) {

            JoypleResult<Void> result = JoypleResult.getFailResult(
                    -3600,
                    "BILLING_ERROR_INITIALIZE_NOT_USERKEY"
            );

            callback.onResult(result);
            JoypleLogManager.getInstance().sendErrorLog(LogInfo.LogSubType.JOYPLE, LogCode.JOYPLE_LOG_PAY_INITIALIZE_ERROR_NOT_USERKEY, result);
            return;
        }

        // Makes repeat calls cheap. The field is assigned before startIabService completes, so a
        // call arriving while the service is still starting also gets immediate success.
        if(null != mBillingService) {
            callback.onResult(JoypleResult.<Void>getSuccessResult());
            return;
        }

        JoypleIabAPI.requestPaymentMarketInfo(new JoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                if (!result.isSuccess()) {
                    callback.onResult(JoypleResult.<Void>getFailResult(result));
                    JoypleLogManager.getInstance().sendErrorLog(LogInfo.LogSubType.JOYPLE, LogCode.JOYPLE_LOG_PAY_INITIALIZE_ERROR_MARKET_INFO, result);
                    return;
                }

                // optJSONObject yields null when market_info is absent or not an object, and that
                // null is passed on to the market services that take it.
                JSONObject marketInfo = result.getContent().optJSONObject("market_info");

                mBillingService = createIabService(activity, marketInfo);
                // createIabService returns null for an unknown market, or for a ONESTORE build
                // whose iap:api_version is neither 4 nor 5.
                if (null == mBillingService) {
                    callback.onResult(JoypleResult.<Void>getFailResult(3, "Not exist iap:api_version meta data."));
                    return;
                }

                mBillingService.startIabService(new JoypleResultCallback<Void>() {
                    @Override
                    public void onResult(JoypleResult<Void> result) {
                        if (!result.isSuccess()) {
                            // Cleared so that a later init retries the whole setup instead of
                            // returning early with a service that never started.
                            mBillingService = null;
                            callback.onResult(result);
                            JoypleLogManager.getInstance().sendErrorLog(LogInfo.LogSubType.SYSTEM, LogCode.JOYPLE_LOG_PAY_INITIALIZE_ERROR_MARKET_SERVICE, result);
                            return;
                        }

                        callback.onResult(JoypleResult.<Void>getSuccessResult());
                    }
                });
            }
        });
    }

    /**
     * Stops the market service and clears the field. After this, every operation reports not
     * initialized until init runs again.
     */
    public void stopService() {
        if(null != mBillingService) {
            mBillingService.stopIabService();
            mBillingService = null;
        }
    }

    public interface OnQueryInventoryFinishedListener {
        public void onQueryInventoryFinished(IabResult result, IabInventory inventory);
    }

    /**
     * Legacy form of queryItemDetails that packs the returned details into a new IabInventory with
     * code 0 and message "success". On failure the inventory is null.
     */
    @Deprecated
    public void queryInventoryItems(boolean isSubscription, ArrayList<String> jsonList, final OnQueryInventoryFinishedListener listener) {

        queryItemDetails(isSubscription, jsonList, new JoypleResultCallback<List<IabSkuDetails>>() {
            @Override
            public void onResult(JoypleResult<List<IabSkuDetails>> result) {
                if (!result.isSuccess()) {
                    listener.onQueryInventoryFinished(new IabResult(result.getErrorCode(), result.getErrorMessage()), null);
                    return;
                }

                IabInventory inventory = new IabInventory();
                List<IabSkuDetails> skuDetailsList = result.getContent();

                for (IabSkuDetails skuDetails : skuDetailsList) {
                    inventory.addSkuDetails(skuDetails);
                }

                listener.onQueryInventoryFinished(new IabResult(0, "success"), inventory);

            }
        });
    }

    /**
     * Fails fast with -3600 when there is no login user key, or with code 15 when there is no
     * started service; neither case is logged. Otherwise the market service's result is passed
     * through unchanged, and only failures are logged, with the subscription flag and the
     * requested ids.
     */
    public void queryItemDetails(final boolean isSubscription, final List<String> itemIds, final JoypleResultCallback<List<IabSkuDetails>> callback) {

        if(TextUtils.isEmpty(Profile.getLoginUserKey())) {
            callback.onResult(
                    JoypleResult.<List<IabSkuDetails>>getFailResult(
                            -3600,
                            "BILLING_ERROR_INITIALIZE_NOT_USERKEY"
                    )
            );

            return;
        }

        if (null == mBillingService) {
            callback.onResult(
                    JoypleResult.<List<IabSkuDetails>>getFailResult(
                            15,
                            "Cannot stop in-app purchase Service during async process. Will be stopped when async operation is finished."
                    )
            );

            return;
        }
        mBillingService.requestItemDetails(isSubscription, itemIds, new JoypleResultCallback<List<IabSkuDetails>>() {
            @Override
            public void onResult(JoypleResult<List<IabSkuDetails>> result) {
                if (!result.isSuccess()) {
                    JoypleLogger.d(TAG + "failed Query Inventory");
                    callback.onResult(result);
                    JoypleLogManager.getInstance().sendErrorLog(LogInfo.LogSubType.SYSTEM, LogCode.JOYPLE_LOG_PAY_GET_ITME_INFO_ERROR, result
                                    , new ExtraLogInfo("isSubscription", Boolean.valueOf(isSubscription))
                                    , new ExtraLogInfo("items", itemIds.toString())
                    );
                    return;
                }
                JoypleLogger.d(TAG + "success Query Inventory");
                callback.onResult(result);
            }
        });

    }

    /**
     * The purchase argument is null on every failure path in this class.
     */
    public interface OnIabPurchaseFinishedListener {
        public void onIabPurchaseFinished(IabResult result, IabPurchase info);
    }

    /**
     * Shortest overload: passes empty strings for both developerPayload and payload, and relays
     * the result to the caller's listener.
     */
    public void buyItem(String sku, int itemAmount, String itemName, final OnIabPurchaseFinishedListener listener) {
        buyItem(sku, itemAmount, itemName, "", "", new OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, IabPurchase info) {
                listener.onIabPurchaseFinished(result, info);
            }
        });
    }

    public void buyItem(String sku, int itemAmount, String itemName, String developerPayload, final OnIabPurchaseFinishedListener listener) {
        buyItem(sku, itemAmount, itemName, developerPayload, "", listener);
    }

    /**
     * Builds the in-app item from the current login user key, passing itemName in both name slots,
     * plus sku, amount and payload. Creation problems are not thrown; they are recorded in the
     * item and checked in the private buyItem.
     */
    public void buyItem(String sku, int itemAmount, String itemName, String developerPayload, String payload, final OnIabPurchaseFinishedListener listener) {

        final JoypleInAppItem item = JoypleInAppItem.createJoypleInAppItem(Profile.getLoginUserKey(), itemName, sku, itemName, itemAmount, payload);

        buyItem(item, developerPayload, new OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, IabPurchase purchase) {
                listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }

    /**
     * Validation order: the service must be present (code 15), the item's user key must be
     * non-empty (-3600), and item creation must have succeeded (its own code). Each failure
     * reports a null purchase and sends an error log before returning. Only a success carries the
     * purchase from launchBuyItem.
     */
    private void buyItem(final JoypleInAppItem item, String developerPayload, final OnIabPurchaseFinishedListener listener) {
        if (null == mBillingService) {
            IabResult result = new IabResult(15, "Market initialization failed. Please call after Market initialization.");

            listener.onIabPurchaseFinished(result, null);
            JoypleLogManager.getInstance().sendErrorLog(LogInfo.LogSubType.JOYPLE, LogCode.JOYPLE_LOG_PAY_PURCHASE_ERROR_INITIALIZE, result.getResponse(), result.getMessage());
            return;
        }

        // Checks the key captured in the item when it was created, not the current profile.
        if(TextUtils.isEmpty(item.getUserKey())) {
            listener.onIabPurchaseFinished(
                    new IabResult(
                            -3600,
                            "BILLING_ERROR_INITIALIZE_NOT_USERKEY"
                    ),
                    null
            );

            JoypleLogManager.getInstance().sendErrorLog(LogInfo.LogSubType.JOYPLE, LogCode.JOYPLE_LOG_PAY_PURCHASE_ERROR_NOT_USERKEY, -3600, "BILLING_ERROR_INITIALIZE_NOT_USERKEY");
            return;
        }

        JoypleInAppItem.InAppItemResult inAppItemResult = item.getCreateResult();
        if(!inAppItemResult.isSuccess()) {
            listener.onIabPurchaseFinished(new IabResult(inAppItemResult.getResponse(), inAppItemResult.getMessage()), null);
            JoypleLogManager.getInstance().sendErrorLog(LogInfo.LogSubType.JOYPLE, LogCode.JOYPLE_LOG_PAY_PURCHASE_ERROR_CREATE_INAPP, inAppItemResult.getResponse(), inAppItemResult.getMessage());
            return;
        }

        launchBuyItem(developerPayload, item, new JoypleResultCallback<IabPurchase>() {
            @Override
            public void onResult(JoypleResult<IabPurchase> result) {
                if (!result.isSuccess()) {
                    listener.onIabPurchaseFinished(new IabResult(result.getErrorCode(), result.getErrorMessage()), null);
                    ExtraLogInfo extraLogInfo = new ExtraLogInfo("items", item.getInfoWithJson());
                    JoypleLogManager.getInstance().sendErrorLog(LogInfo.LogSubType.SYSTEM, LogCode.JOYPLE_LOG_PAY_PURCHASE_ERROR_FAIL, result, extraLogInfo);

                    return;
                }

                listener.onIabPurchaseFinished(new IabResult(0, "Setup successful."), result.getContent());
            }
        });

    }

    /**
     * Chains three asynchronous steps through callbacks, and any failure ends the chain. First the
     * server issues a payment token for the item. Then the market runs the purchase on mActivity
     * with that token response. Finally the server saves the receipt. The caller sees success only
     * after the receipt is saved.
     */
    private void launchBuyItem(String developerPayload, final JoypleInAppItem item, final JoypleResultCallback<IabPurchase> callback) {

        JoypleIabAPI.requestPaymentIabToken(item, developerPayload, new JoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                if (!result.isSuccess()) {
                    callback.onResult(JoypleResult.<IabPurchase>getFailResult(result));
                    return;
                }

                // optString returns an empty string when payment_key is missing. The item takes
                // that value either way, and the whole response object goes to the market service.
                String paymentKey = result.getContent().optString("payment_key");
                item.setPaymentKey(paymentKey);

                JoypleLogger.d(TAG + "requestPaymentIabToken onSuccess, payment_key : " + paymentKey);
                JoypleLogger.d(TAG + "launchPurchaseFlow!!!");

                // mBillingService is read when the token response arrives, not when buyItem was
                // called.
                mBillingService.buyItem(mActivity, item, result.getContent(), new JoypleResultCallback<IabPurchase>() {

                    @Override
                    public void onResult(JoypleResult<IabPurchase> result) {
                        if (!result.isSuccess()) {
                            callback.onResult(result);
                            return;
                        }

                        final IabPurchase purchase = result.getContent();

                        JoypleIabAPI.requestSaveReceipt(purchase, new JoypleResultCallback<JSONObject>() {
                            @Override
                            public void onResult(JoypleResult<JSONObject> result) {
                                if (!result.isSuccess()) {
                                    callback.onResult(JoypleResult.<IabPurchase>getFailResult(result));
                                    return;
                                }

                                // 소모성 처리 (Consume)
                                if (purchase.getItemType().equals("inapp")) {
                                    // Consuming only after the receipt is saved means a failed
                                    // save leaves the purchase unconsumed with the market. Any
                                    // item type other than "inapp" takes the subscription branch.
                                    consumePurchaseItem(purchase);
                                } else {// 구독형
                                    // 중복구독 처리를 위한 로컬 값 저장
                                    BillingUtils.saveLocalPayInfo(mActivity, purchase.getPaymentKey(), purchase.getOrderId());
                                }
                                // Success is reported as soon as the consume has been started or
                                // the local info saved, without waiting for the consume's outcome.
                                callback.onResult(JoypleResult.<IabPurchase>getSuccessResult(purchase));
                            }

                        });

                    }
                });
            }
        });
    }

    /**
     * Checks the login key (-3600), then the service (15), then relays the market service's result
     * unchanged.
     */
    public void getExternalPaymentItems(final JoypleResultCallback<List<GoogleExternalPayment>> callback) {

        if(TextUtils.isEmpty(Profile.getLoginUserKey())) {
            callback.onResult(JoypleResult.<List<GoogleExternalPayment>>getFailResult(
                    -3600,
                    "BILLING_ERROR_INITIALIZE_NOT_USERKEY"
            ));
            return;
        }

        if (null == mBillingService) {
            callback.onResult(
                    JoypleResult.<List<GoogleExternalPayment>>getFailResult(
                            15,
                            "Cannot stop in-app purchase Service during async process. Will be stopped when async operation is finished."));
            return;
        }

        mBillingService.getExternalPaymentItems(new JoypleResultCallback<List<GoogleExternalPayment>>() {
            @Override
            public void onResult(JoypleResult<List<GoogleExternalPayment>> result) {
                callback.onResult(result);
            }
        });

    }

    /**
     * Unlike buyItem, this checks the userKey argument rather than the login profile, uses code
     * -3601, and does so before the service check. The market result is relayed as is; no receipt
     * save or consume is done here.
     */
    public void buyItemWithExternalPayment(String itemId, String userKey, String developerPayload, final JoypleResultCallback<IabPurchase> callback) {

        if(TextUtils.isEmpty(userKey)) {
            callback.onResult(JoypleResult.<IabPurchase>getFailResult(
                    -3601,
                    "BILLING_ERROR_NOT_USERKEY"
            ));
            return;
        }

        if (null == mBillingService) {
            callback.onResult(
                    JoypleResult.<IabPurchase>getFailResult(
                            15,
                            "Cannot stop in-app purchase Service during async process. Will be stopped when async operation is finished."
                    )
            );
            return;
        }

        mBillingService.buyItemWithExternalPayment(itemId, userKey, developerPayload, new JoypleResultCallback<IabPurchase>() {
            @Override
            public void onResult(JoypleResult<IabPurchase> result) {
                callback.onResult(result);
            }
        });

    }

    /**
     * purchaseArray is null on failures and an empty list for server code -109.
     */
    public static interface OnRestoreItemsFinishedListener {
        public void onRestoreItemsFinished(IabResult result, List<String> purchaseArray);
    }

    /**
     * Checks the service first (15), then the login key (-3600), logging either failure. The
     * listener is always answered from the server's fail-restore response: directly after a failed
     * market query, and after a successful query once restoreItemsAsync has processed the owned
     * purchases.
     */
    public void restoreItems(final OnRestoreItemsFinishedListener listener) {
        if (null == mBillingService) {
            IabResult result = new IabResult(15, "Market initialization failed. Please call after Market initialization.");

            listener.onRestoreItemsFinished(result, null);
            JoypleLogManager.getInstance().sendErrorLog(LogInfo.LogSubType.JOYPLE, LogCode.JOYPLE_LOG_PAY_RESTORE_ERROR_INITIALIZE, result.getResponse(), result.getMessage());
            return;
        }

        if(TextUtils.isEmpty(Profile.getLoginUserKey())) {
            listener.onRestoreItemsFinished(
                    new IabResult(
                            -3600,
                            "BILLING_ERROR_INITIALIZE_NOT_USERKEY"
                    )
                    , null
            );
            JoypleLogManager.getInstance().sendErrorLog(LogInfo.LogSubType.JOYPLE, LogCode.JOYPLE_LOG_PAY_RESTORE_ERROR_NOT_USERKEY, -3600, "BILLING_ERROR_INITIALIZE_NOT_USERKEY");
            return;
        }

        mBillingService.requestPurchase(new JoypleResultCallback<IabInventory>() {
            @Override
            public void onResult(JoypleResult<IabInventory> result) {
                if (!result.isSuccess()) {
                    JoypleLogManager.getInstance().sendErrorLog(LogInfo.LogSubType.SYSTEM, LogCode.JOYPLE_LOG_PAY_RESTORE_ERROR_MARKEY, result);

                    // A failed market query is logged but still falls through to the server
                    // restore request, so the listener gets the server's answer rather than the
                    // market error.
                    JoypleIabAPI.requestPaymentFailRestore(Profile.getLoginUserKey(), new JoypleResultCallback<JSONObject>() {
                        @Override
                        public void onResult(JoypleResult<JSONObject> result) {
                            requestPaymentFailRestoreResult(result, listener);
                        }
                    });

                    return;
                }

                // When there are purchases, restoreItemsAsync calls back from its worker thread
                // after its latch is released, so the server request and the listener run only
                // then.
                restoreItemsAsync(result.getContent(), new JoypleResultCallback<Void>() {
                    @Override
                    public void onResult(JoypleResult<Void> result) {

                        if (!result.isSuccess()) {
                            JoypleLogManager.getInstance().sendErrorLog(LogInfo.LogSubType.JOYPLE, LogCode.JOYPLE_LOG_PAY_RESTORE_ERROR_CONSUME, result.getErrorCode(), result.getErrorMessage());
                        }

                        // Sent whether or not restoreItemsAsync reported a failure; that outcome
                        // only adds an error log.
                        JoypleIabAPI.requestPaymentFailRestore(Profile.getLoginUserKey(), new JoypleResultCallback<JSONObject>() {
                            @Override
                            public void onResult(JoypleResult<JSONObject> result) {
                                requestPaymentFailRestoreResult(result, listener);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Maps the server response to the listener. Code -109 becomes success with an empty, non-null
     * list and no log. Other failures report a null list and are logged. Success parses
     * payment_key into a list of keys.
     */
    private void requestPaymentFailRestoreResult(JoypleResult<JSONObject> result, OnRestoreItemsFinishedListener listener) {
        if (!result.isSuccess()) {

            //구매 목록 조회시 구매건이 없는 경우 성공으로 처리
            if (result.getErrorCode() == -109) {
                List<String> purchaseArray = new LinkedList<String>();
                listener.onRestoreItemsFinished(new IabResult(0, ""), purchaseArray);
            } else {
                listener.onRestoreItemsFinished(new IabResult(result.getErrorCode(), result.getErrorMessage()), null);
                JoypleLogManager.getInstance().sendErrorLog(LogInfo.LogSubType.JOYPLE, LogCode.JOYPLE_LOG_PAY_RESTORE_ERROR_JOYPLE, result);
            }
            return;
        }

        JoypleLogger.d(TAG + "restoreItems onSuccess!");

        JSONObject content = result.getContent();
        String paymentKey = content.optString("payment_key");

        List<String> purchaseArray = getPaymentKeys(paymentKey);
        listener.onRestoreItemsFinished(new IabResult(0, ""), purchaseArray);
    }

    // 조회되는 아이템을 소비 또는 중복패턴 처리
    private void restoreItemsAsync(final IabInventory inventory, final JoypleResultCallback<Void> callback) {
        // With nothing to process, success is reported on the calling thread without starting a
        // worker.
        if (null == inventory || null == inventory.getAllPurchases() || inventory.getAllPurchases().size() == 0) {
            callback.onResult(JoypleResult.<Void>getSuccessResult());
            return;
        }

        // Runs on a JoypleThreadManager thread because latch.await blocks until every purchase is
        // handled. The final callback is made from that thread.
        JoypleThreadManager.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // One count per purchase. Each loop path counts down once: immediately for a
                    // subscription already stored locally, or inside the receipt callback. await
                    // therefore returns only after every receipt response has arrived, and it does
                    // not return if a receipt callback never fires.
                    final CountDownLatch latch = new CountDownLatch(inventory.getAllPurchases().size());

                    for (Iterator<IabPurchase> iterator = inventory.getAllPurchases().iterator(); iterator.hasNext();) {
                        final IabPurchase purchase = iterator.next();

                        //Local에 저장된 결제 정보가 있을 경우 Restore API call을 하지 않고 subscription 검증 후 복원
                        LocalPayInfo localPayInfo = BillingUtils.getLocalPayInfo(mActivity, purchase.getPaymentKey());
                        // A subscription already recorded locally skips the receipt save. When the
                        // market order id differs from the stored one, the new order id is stored
                        // and a subscription check is sent with no callback, so it is not awaited.
                        if(purchase.getItemType().equals("subs") && null != localPayInfo) {
                            if (!localPayInfo.getOrderId().equals(purchase.getOrderId())) {
                                BillingUtils.saveLocalPayInfo(mActivity, purchase.getPaymentKey(), purchase.getOrderId());
                                JoypleIabAPI.requestPaySubscriptionCheck(purchase.getToken(), null);
                            }
                            latch.countDown();
                            continue;
                        }

                        // Reached by one-time items and by subscriptions that have no local
                        // record.
                        JoypleIabAPI.requestSaveReceipt(purchase, new JoypleResultCallback<JSONObject>() {
                            @Override
                            public void onResult(JoypleResult<JSONObject> result) {
                                if (purchase.getItemType().equals("inapp")) {//소모성
                                    // For codes -4, -5 and -30 the item is left unconsumed. Any
                                    // other code, success included, leads to a consume that is not
                                    // awaited.
                                    if(result.getErrorCode() == -4 ||
                                            result.getErrorCode() == -5 ||
                                            result.getErrorCode() == -30) {
                                        //do nothing
                                    } else {
                                        JoypleLogger.d(TAG + "finished consume, errorCode : "+result.getErrorCode());
                                        consumePurchaseItem(purchase);
                                    }
                                } else {//구독형
                                    // A subscription is recorded locally only on success or code
                                    // -419. Other failures leave no record, so the next restore
                                    // finds no local info and tries the receipt save again.
                                    if (result.isSuccess()) {//성공
                                        BillingUtils.saveLocalPayInfo(mActivity, purchase.getPaymentKey(), purchase.getOrderId());
                                    } else {
                                        if (result.getErrorCode() == -419) {//중복결제(신규 중복 패턴)
                                            //중복 Receipt에 대한 저장 및 유효성 검증 작업
                                            BillingUtils.saveLocalPayInfo(mActivity, purchase.getPaymentKey(), purchase.getOrderId());
                                            JoypleIabAPI.requestPaySubscriptionCheck(purchase.getToken(), null);
                                        }
                                    }
                                }
                                latch.countDown();
                            }

                        });
                    }

                    latch.await();

                } catch (Exception e) {
                }

                // Reached after await, or after an exception in the loop is caught, so the
                // callback always receives success. Individual receipt failures are not reported
                // here.
                callback.onResult(JoypleResult.<Void>getSuccessResult());
            }

        });
    }

    /**
     * Purchase 항목 소비처리 함수
     */
    private void consumePurchaseItem(final IabPurchase purchase) {
        // Does nothing once the service is stopped, and the consume outcome is ignored, so callers
        // cannot learn whether the consume succeeded.
        if (null == mBillingService) {
            return;
        }

        mBillingService.consume(purchase, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
            }
        });
    }

    /**
     * Returns false when there is no service, so the host activity can treat the intent as not
     * handled by billing; otherwise the market service decides.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (null == mBillingService) {
            return false;
        }

        return mBillingService.handleActivityResult(requestCode, resultCode, data);
    }


    /**
     * Lifecycle forwards that do nothing before init or after stopService.
     */
    public void onResume() {
        if (null != mBillingService) {
            mBillingService.onResume();
        }
    }

    public void onPause() {
        if (null != mBillingService) {
            mBillingService.onPause();
        }
    }

    /**
     * Splits the comma-separated payment_key and cuts a 20-character key from each piece. The
     * first piece skips two leading characters (indices 2 to 21) and each later piece skips one
     * (indices 1 to 20). The first piece must be at least 22 characters and each later piece at
     * least 21, or substring throws StringIndexOutOfBoundsException.
     */
    private List<String> getPaymentKeys(String paymentKey) {
        List<String> keys = new LinkedList<String>();

        String parts[] = paymentKey.split(",");
        for(int i=0; i<parts.length; i++) {
            keys.add((0 == i) ? parts[i].substring(2, 22) : parts[i].substring(1, 21));
        }

        return keys;
    }

    /**
     * Chooses the implementation from the configured market. GOOGLE picks v2 only when the
     * metadata version is exactly 2, otherwise v1. ONESTORE requires iap:api_version 4 or 5 and
     * otherwise breaks out to return null. MYCARD, ALIPAY and AMAZON map directly, and other
     * markets give null. Constructors receive mActivity, which init set to this same activity.
     */
    private IIabService createIabService(Activity activity, JSONObject marketInfo) {
        switch( GameInfoManager.GetInstance().GetMarket() ) {
            case GOOGLE:
                if (getGoogleBillingVersion(activity) == 2) {
                    return new GoogleIabService_v2(mActivity);
                } else {
                    return new GoogleIabService_v1(mActivity);
                }
            case ONESTORE:
                int apiVersion = getOneStoreClientApiVersion(activity);
                if (apiVersion == 4) {
                    return new OneStoreIabService_v4(mActivity, marketInfo, apiVersion);
                } else if (apiVersion == 5) {
                    return new OneStoreIabService_v5(mActivity, marketInfo, apiVersion);
                }
                break;
            case MYCARD:
                return new MyCardIabService(marketInfo);
            case ALIPAY:
                return new AlipayIabService(mActivity, marketInfo);
            case AMAZON:
                return new AmazonIabService(mActivity);
            default:
                return null;
        }
        return null;
    }

    /**
     * Starts at 1, but Bundle.getInt returns 0 when the key is missing or not an int, so metadata
     * without iap:google_billing_version yields 0. createIabService treats every value other than
     * 2 as v1, so 0 and 1 behave the same. The value stays 1 only when the app has no metadata
     * bundle or the package lookup fails.
     */
    private int getGoogleBillingVersion(Activity activity) {
        int apiVersion = 1; // Default api version.
        try {
            ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            if (metaData != null) {
                apiVersion = metaData.getInt("iap:google_billing_version");
            }
        } catch (PackageManager.NameNotFoundException ex) {
            JoypleLogger.d(TAG + " Could not get package name " + ex);
        }
        return apiVersion;
    }

    /**
     * Yields -1 when there is no metadata bundle or the lookup fails, and 0 when the key is
     * missing. createIabService accepts only 4 or 5, so any of these leads to a null service and
     * init's code 3 failure.
     */
    private int getOneStoreClientApiVersion(Activity activity) {
        int interfaceVersion = -1; // Default api version.
        try {
            ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            if (metaData != null) {
                interfaceVersion = metaData.getInt("iap:api_version");
            }
        } catch (PackageManager.NameNotFoundException ex) {
            JoypleLogger.d(TAG + " Could not get package name " + ex);
        }
        return interfaceVersion;
    }

}
