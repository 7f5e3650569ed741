/*
 * Sends POST requests to the billing server for market info, payment tokens, failed-payment
 * restore, subscription checks and receipt saving. Every request carries the client secret and
 * market code from GameInfoManager, and most pass the server's JSON to a
 * JoypleServerResponseHandler that reports to the caller's callback. Receipt saving branches by
 * market. Google and ONE store first ask the store service for the product's details, so they can
 * add price and purchase data. Alipay runs a blocking request with retries on a worker thread and
 * posts the outcome back through a Handler. Every other market sends the receipt directly.
 */
package com.galvano.platform.billing;

import android.os.Handler;

import com.galvano.platform.account.api.Profile;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.Market;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Joyple iab api.
 */
public class JoypleIabAPI {

    private static final String TAG = JoypleUtil.GetClassTagName(JoypleIabAPI.class);
    /**
     * These URLs are concatenated once, when the class is initialized. JoypleServer must already
     * hold the bill server URL before any method here first runs, and a later change to that URL
     * is not seen.
     */
    private static final String GALVANO_BILL_MARKETINFO_API = JoypleServer.getInstance().getBillServerUrl() + "/pay/init";
    private static final String GALVANO_BILL_TOKEN_API = JoypleServer.getInstance().getBillServerUrl() + "/pay/key";
    private static final String GALVANO_BILL_RESTORE_API = JoypleServer.getInstance().getBillServerUrl() + "/pay/fail/restore";
    private static final String GALVANO_BILL_SUBSCRIPTION_CHECK_API = JoypleServer.getInstance().getBillServerUrl() + "/pay/subscription/check";
    private static final String GALVANO_BILL_SUBSCRIPTION_EXPIRES_CHECK_API = JoypleServer.getInstance().getBillServerUrl() + "/pay/subscription/check-expires";
    private static final String GALVANO_BILL_RECEIPT_API = JoypleServer.getInstance().getBillServerUrl() + "/pay/receipt";

    private static final String PRODUCT_ID_KEY = "product_id";
    private static final String CLIENT_SECRET_PARAMETER_KEY = "client_secret";
    private static final String MERKET_CODE_KEY = "market_code";
    private static final String USERKEY_PARAMETER_KEY = "userkey";


    /**
     * Server error code that makes the Alipay receipt loop wait and try again instead of failing
     * at once.
     */
    private static final int DELAY_RECEIPT_CALLBACK = -117;
    /**
     * Base wait in milliseconds; the wait before the next attempt grows linearly with the attempt
     * number: 1000, 2000, then 3000.
     */
    private static final int RETRY_PAY_RECEIPT_CALL_THREAD_TIME = 1000;

    /**
     * Request payment market info.
     *
     * @param responseCallback the response callback
     */
    static void requestPaymentMarketInfo(final JoypleResultCallback<JSONObject> responseCallback) {
        // Sends only the client secret and the market code; the caller gets the server's JSON
        // through the response handler.
        AbstractRequest.Builder abstractRequestBuilder = new AbstractRequest.Builder(GALVANO_BILL_MARKETINFO_API)
                .method(HttpMethod.POST)
                .addParameters(CLIENT_SECRET_PARAMETER_KEY, GameInfoManager.GetInstance().GetClientSecret())
                .addParameters(MERKET_CODE_KEY, GameInfoManager.GetInstance().GetMarket().GetMarketCode(true));

        JSONRequestRunner jsonRequestRunner = new JSONRequestRunner(abstractRequestBuilder);
        jsonRequestRunner.call(new JoypleServerResponseHandler(TAG + "requestPaymentMarketInfo", responseCallback));
    }

    /**
     * Request payment fail restore.
     *
     * @param userKey          the user key
     * @param responseCallback the response callback
     */
    static void requestPaymentFailRestore(String userKey, final JoypleResultCallback<JSONObject> responseCallback) {
        // Unlike the token request, the user key here is passed in by the caller rather than read
        // from an item.
        AbstractRequest.Builder abstractRequestBuilder = new AbstractRequest.Builder(GALVANO_BILL_RESTORE_API)
                .method(HttpMethod.POST)
                .addParameters(CLIENT_SECRET_PARAMETER_KEY, GameInfoManager.GetInstance().GetClientSecret())
                .addParameters(USERKEY_PARAMETER_KEY, userKey)
                .addParameters(MERKET_CODE_KEY, GameInfoManager.GetInstance().GetMarket().GetMarketCode(true));

        JSONRequestRunner jsonRequestRunner = new JSONRequestRunner(abstractRequestBuilder);
        jsonRequestRunner.call(new JoypleServerResponseHandler(TAG + "requestPaymentFailRestore", responseCallback));
    }

    /**
     * Request pay subscription expire check.
     *
     * @param inAppItem        the in app item
     * @param responseCallback the response callback
     */
    static void requestPaySubscriptionExpireCheck(final JoypleInAppItem inAppItem, final JoypleResultCallback<JSONObject> responseCallback) {
        // Builds the request from the item's own user key, product id and subscription flag, so
        // the item must already have a user key set.
        AbstractRequest.Builder abstractRequestBuilder = new AbstractRequest.Builder(GALVANO_BILL_SUBSCRIPTION_EXPIRES_CHECK_API)
                .method(HttpMethod.POST)
                .addParameters(CLIENT_SECRET_PARAMETER_KEY, GameInfoManager.GetInstance().GetClientSecret())
                .addParameters(USERKEY_PARAMETER_KEY, inAppItem.getUserKey())
                .addParameters(MERKET_CODE_KEY, GameInfoManager.GetInstance().GetMarket().GetMarketCode(true))
                .addParameters(PRODUCT_ID_KEY, inAppItem.getProductId())
                .addParameters("is_subscription ", inAppItem.isSubscription());

        JSONRequestRunner jsonRequestRunner = new JSONRequestRunner(abstractRequestBuilder);
        jsonRequestRunner.call(new JoypleServerResponseHandler(TAG + "requestPaySubscriptionExpireCheck", responseCallback));
    }

    /**
     * Request payment iab token.
     *
     * @param inAppItem        the in app item
     * @param responseCallback the response callback
     */
    public static void requestPaymentIabToken(final JoypleInAppItem inAppItem, final JoypleResultCallback<JSONObject> responseCallback) {
        // Passes an empty target user key, so "to_userkey" is sent as an empty string.
        requestPaymentIabToken(inAppItem, "", responseCallback);
    }

    /**
     * Request payment iab token.
     *
     * @param inAppItem        the in app item
     * @param subjectUserKey   the subject user key
     * @param responseCallback the response callback
     */
    static void requestPaymentIabToken(final JoypleInAppItem inAppItem, final String subjectUserKey, final JoypleResultCallback<JSONObject> responseCallback) {
        // The "extra_data" field comes from toExtraJSONString. It holds the subclass's extra JSON
        // plus "developer_payload" when the game payload is non-empty, or an empty string if
        // building the JSON failed. The rooted check is sent as 1 or 0.
        AbstractRequest.Builder abstractRequestBuilder = new AbstractRequest.Builder(GALVANO_BILL_TOKEN_API)
                .method(HttpMethod.POST)
                .addParameters(CLIENT_SECRET_PARAMETER_KEY, GameInfoManager.GetInstance().GetClientSecret())
                .addParameters(USERKEY_PARAMETER_KEY, inAppItem.getUserKey())
                .addParameters(MERKET_CODE_KEY, GameInfoManager.GetInstance().GetMarket().GetMarketCode(true))
                .addParameters("to_userkey", subjectUserKey)
                .addParameters("extra_data", inAppItem.toExtraJSONString())
                .addParameters("ip", DeviceUtilsManager.getInstance().getLocalIpAddress())
                .addParameters("rooting", DeviceUtilsManager.getInstance().isRooted() ? 1 : 0);

        JSONRequestRunner jsonRequestRunner = new JSONRequestRunner(abstractRequestBuilder);
        jsonRequestRunner.call(new JoypleServerResponseHandler(TAG + "requestPaymentIabToken", responseCallback));
    }

    /**
     * Request pay subscription check.
     *
     * @param transactionId    the transaction id
     * @param responseCallback the response callback
     */
    static void requestPaySubscriptionCheck(String transactionId, final JoypleResultCallback<JSONObject> responseCallback) {
        // The user key is the currently logged-in user from Profile, not one passed by the caller,
        // so this must run after login.
        AbstractRequest.Builder abstractRequestBuilder = new AbstractRequest.Builder(GALVANO_BILL_SUBSCRIPTION_CHECK_API)
                .method(HttpMethod.POST)
                .addParameters(CLIENT_SECRET_PARAMETER_KEY, GameInfoManager.GetInstance().GetClientSecret())
                .addParameters(USERKEY_PARAMETER_KEY, Profile.getLoginUserKey())
                .addParameters(MERKET_CODE_KEY, GameInfoManager.GetInstance().GetMarket().GetMarketCode(true))
                .addParameters("transaction_id", transactionId);

        JSONRequestRunner jsonRequestRunner = new JSONRequestRunner(abstractRequestBuilder);
        jsonRequestRunner.call(new JoypleServerResponseHandler(TAG + "requestPaySubscriptionCheck", responseCallback));

    }

    /**
     * Request save receipt.
     *
     * @param iabPurchase      the iab purchase
     * @param responseCallback the response callback
     */
    public static void requestSaveReceipt(final IabPurchase iabPurchase, final JoypleResultCallback<JSONObject> responseCallback) {
        // Chooses how the receipt is sent from the configured market. ALIPAY retries on a worker
        // thread, GOOGLE and ONESTORE add store price data, and every other market takes the plain
        // request.
        switch (GameInfoManager.GetInstance().GetMarket()) {
            case ALIPAY:
                // Alipay results come back through a Handler built inside that method, so the
                // calling thread must have a Looper.
                requestSaveReceiptWithChina(iabPurchase, responseCallback);
                break;
            case GOOGLE:
            case ONESTORE:
                // A one-item list, because only the purchased product's details are needed for
                // price and currency.
                List<String> _skuList = new ArrayList<>();
                _skuList.add(iabPurchase.getProductId());

                // The query answers through a callback. The receipt request is built and sent only
                // inside it, so nothing reaches the billing server until the store has answered.
                GalvanoIabService.getInstance().queryItemDetails(iabPurchase.isSubscription(), _skuList, new JoypleResultCallback<List<IabSkuDetails>>() {

                    @Override
                    public void onResult(JoypleResult<List<IabSkuDetails>> joypleResult) {

                        if (!joypleResult.isSuccess()) {
                            // A failed store query is passed on with the store's own error code
                            // and message, and no receipt request is made.
                            responseCallback.onResult(JoypleResult.<JSONObject>getFailResult(joypleResult.getErrorCode(), joypleResult.getErrorMessage()));
                            return;
                        }

                        AbstractRequest.Builder abstractRequestBuilder = new AbstractRequest.Builder(GALVANO_BILL_RECEIPT_API)
                                .method(HttpMethod.POST)
                                .addParameters(CLIENT_SECRET_PARAMETER_KEY, GameInfoManager.GetInstance().GetClientSecret())
                                .addParameters(USERKEY_PARAMETER_KEY, iabPurchase.getUserKey())
                                .addParameters(MERKET_CODE_KEY, GameInfoManager.GetInstance().GetMarket().GetMarketCode(true))
                                .addParameters(PRODUCT_ID_KEY, iabPurchase.getProductId())
                                .addParameters("payment_key", iabPurchase.getPaymentKey())
                                .addParameters("order_id", iabPurchase.getOrderId())
                                .addParameters("money_type", iabPurchase.getMoneyType())
                                .addParameters("receipt", iabPurchase.getToken())
                                .addParameters("transaction", iabPurchase.getReceipt())
                                .addParameters("is_subscription", iabPurchase.isSubscription());


                        // ONE store v4 answers its whole catalogue, so the entry of this product
                        // is taken.
                        IabSkuDetails iabSkuDetails = joypleResult.getContent().get(0);
                        // Keeps the last entry whose sku equals the purchased product id. If none
                        // matches, the first entry taken above is used.
                        for (IabSkuDetails d : joypleResult.getContent()) if (iabPurchase.getProductId().equals(d.getSku())) iabSkuDetails = d;

                        // ONE store sends the price from getPrice as given. The other branch turns
                        // micros into units, for example 1990000 micros / 1e6 = 1.99.
                        if (GameInfoManager.GetInstance().GetMarket() == Market.ONESTORE) {
                            abstractRequestBuilder.addParameters("product_price", iabSkuDetails.getPrice());
                        }else {
                            abstractRequestBuilder.addParameters("product_price", (iabSkuDetails.getPriceAmountMicros() / 1e6));
                        }

                        // Extra purchase context sent as one JSON string: currency from the store
                        // details, device locale, purchase time and package name.
                        JSONObject userPurchaseData = new JSONObject();
                        try {

                            userPurchaseData.put("currency", iabSkuDetails.getPriceCurrencyCode());
                            userPurchaseData.put("country", DeviceUtilsManager.getInstance().getLocale());
                            userPurchaseData.put("purchase_time",iabPurchase.getPurchaseTime());
                            userPurchaseData.put("package_name", iabPurchase.getPackageName());

                            // A login type of -1 means none was recorded. Only a Kakao login adds
                            // the Kakao id and the numeric login type.
                            if (iabPurchase.getLoginType() != -1){
                                AuthType authType = AuthType.valueOf(iabPurchase.getLoginType());
                                JoypleLogger.d(TAG + "user_purchase_data authType : " + authType);

                                if (authType == AuthType.KAKAO) {
                                    userPurchaseData.put("uid", iabPurchase.getKakaoId());
                                    userPurchaseData.put("login_type", iabPurchase.getLoginType());
                                }
                            }

                            abstractRequestBuilder.addParameters("user_purchase_data", userPurchaseData.toString());

                        } catch (JSONException e) {
                            // If any put fails, "user_purchase_data" is never added, but the
                            // receipt request below is still sent.
                            JoypleLogger.d(TAG + "JSONException = %s", e.getMessage());
                        }

                        JSONRequestRunner jsonRequestRunner = new JSONRequestRunner(abstractRequestBuilder);
                        jsonRequestRunner.call(new JoypleServerResponseHandler(TAG + "requestSaveReceipt", responseCallback));
                    }
                });
                break;
            default:
                // Covers every market not listed above. It sends the receipt without product_price
                // or user_purchase_data and does not query the store first.
                AbstractRequest.Builder abstractRequestBuilder = new AbstractRequest.Builder(GALVANO_BILL_RECEIPT_API)
                        .method(HttpMethod.POST)
                        .addParameters(CLIENT_SECRET_PARAMETER_KEY, GameInfoManager.GetInstance().GetClientSecret())
                        .addParameters(USERKEY_PARAMETER_KEY, iabPurchase.getUserKey())
                        .addParameters(MERKET_CODE_KEY, GameInfoManager.GetInstance().GetMarket().GetMarketCode(true))
                        .addParameters(PRODUCT_ID_KEY, iabPurchase.getProductId())
                        .addParameters("payment_key", iabPurchase.getPaymentKey())
                        .addParameters("order_id", iabPurchase.getOrderId())
                        .addParameters("money_type", iabPurchase.getMoneyType())
                        .addParameters("receipt", iabPurchase.getToken())
                        .addParameters("transaction", iabPurchase.getReceipt())
                        .addParameters("is_subscription", iabPurchase.isSubscription());

                JSONRequestRunner jsonRequestRunner = new JSONRequestRunner(abstractRequestBuilder);
                jsonRequestRunner.call(new JoypleServerResponseHandler(TAG + "requestSaveReceipt", responseCallback));
                break;
        }
    }

    /**
     * Request save receipt with china.
     *
     * @param iabPurchase      the iab purchase
     * @param responseCallback the response callback
     */
    static void requestSaveReceiptWithChina(final IabPurchase iabPurchase, final JoypleResultCallback<JSONObject> responseCallback) {
        // The no-argument Handler binds to the calling thread's Looper. The result callback
        // therefore runs on whichever thread called this method, and that thread must have a
        // Looper or construction throws.
        final Handler uiThreadHandler = new android.os.Handler();

        // The receipt request is synchronous, so it and any retry waits run on a separate thread
        // to keep the caller unblocked.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject result = null;
                boolean isResult = false;
                int errorCode = 0;
                String errorMsg = "";

                // Up to three attempts. A null response stops the loop with error code 5, and a
                // non-zero status stops it as success. Status 0 reads the server error: -117 waits
                // and tries again, any other code stops with failure. Three -117 answers in a row
                // wait 1000 + 2000 + 3000 ms and end in failure with code -117.
                for (int i = 0; i < 3; i++) {
                    result = requestSaveReceiptInternal(iabPurchase);
                    if (result == null){
                        isResult = false;
                        errorCode = 5;
                        break;
                    }
                    else if (result.optInt("status") != 0) {
                        isResult = true;
                        break;
                    }
                    else {
                        errorCode = result.optJSONObject("error").optInt("errorCode");
                        errorMsg = result.optJSONObject("error").optString("errorType");

                        if (errorCode == DELAY_RECEIPT_CALLBACK) {
                            String log = String.format(Locale.US, "Save Receipt (%d) : Retry Count %d", errorCode, i + 1);
                            JoypleLogger.d(TAG + log);

                            // With i counted from 0, the first retry waits 1000 ms, the second
                            // 2000 ms and the third 3000 ms.
                            int delayTime = (i + 1) *  RETRY_PAY_RECEIPT_CALL_THREAD_TIME;

                            try {
                                JoypleLogger.d(TAG + "Save Receipt " + errorCode + " : Retry count " + i + " delayTime : " + delayTime);
                                Thread.sleep(delayTime);
                            } catch (InterruptedException e) {
                                // An interrupt only cuts the wait short; the loop still goes on to
                                // the next attempt.
                                e.printStackTrace();
                            }

                            isResult =  false;
                        } else {
                            isResult =  false;
                            break;
                        }
                    }
                }

                // With a null callback the request and retries still happen, but the outcome is
                // dropped.
                if (responseCallback != null) {
                    // Copies into final locals so the anonymous Runnable can capture the loop's
                    // last values.
                    final JSONObject apiResult = result;
                    final boolean isResultTemp = isResult;
                    final int errorCodeTemp = errorCode;
                    final String errorMsgTemp = errorMsg;
                    uiThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isResultTemp) {
                                // On success the caller receives the full server response object,
                                // not only its status.
                                responseCallback.onResult(JoypleResult.getSuccessResult(apiResult));
                            } else {
                                // The failure code is 5 for no response, or the server's
                                // errorCode; the message is the server's errorType, or empty when
                                // there was no response.
                                responseCallback.onResult(JoypleResult.<JSONObject>getFailResult(errorCodeTemp, errorMsgTemp));
                            }
                        }
                    });
                }
            }
        });

        thread.start();
    }

    /**
     * Request save receipt internal json object.
     *
     * @param iabPurchase the iab purchase
     * @return the json object
     */
    private static JSONObject requestSaveReceiptInternal(IabPurchase iabPurchase) {
        // Carries the same fields as the direct receipt request, plus "product_price" taken from
        // the purchase itself rather than from a store query.
        AbstractRequest.Builder abstractRequestBuilder = new AbstractRequest.Builder(GALVANO_BILL_RECEIPT_API)
                .method(HttpMethod.POST)
                .addParameters(CLIENT_SECRET_PARAMETER_KEY, GameInfoManager.GetInstance().GetClientSecret())
                .addParameters(USERKEY_PARAMETER_KEY, iabPurchase.getUserKey())
                .addParameters(MERKET_CODE_KEY, GameInfoManager.GetInstance().GetMarket().GetMarketCode(true))
                .addParameters(PRODUCT_ID_KEY, iabPurchase.getProductId())
                .addParameters("payment_key", iabPurchase.getPaymentKey())
                .addParameters("order_id", iabPurchase.getOrderId())
                .addParameters("product_price", iabPurchase.getPrice())
                .addParameters("money_type", iabPurchase.getMoneyType())
                .addParameters("receipt", iabPurchase.getToken())
                .addParameters("transaction", iabPurchase.getReceipt())
                .addParameters("is_subscription", iabPurchase.isSubscription());

        JSONRequestRunner jsonRequestRunner = new JSONRequestRunner(abstractRequestBuilder);
        // Blocks until the server answers. It is called only from the worker thread in
        // requestSaveReceiptWithChina, which treats a null result as error code 5.
        JSONObject result = jsonRequestRunner.get();
        return result;
    }
}
