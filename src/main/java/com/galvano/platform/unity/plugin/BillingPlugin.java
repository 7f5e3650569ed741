/*
 * Bridges Unity game code to in-app billing: each public static method takes a callback id from
 * the caller, forwards the request to the shared GalvanoIabService singleton, and turns the
 * asynchronous result into a UnitySendObject that carries that same id back. Every reply sets
 * result code 1 for success and 0 for failure, and fills in an error code and message only on
 * failure. The market read from GameInfoManager changes how purchases are typed and how product
 * details are flattened to JSON. Activity results and service shutdown are also forwarded to the
 * same singleton.
 */
package com.galvano.platform.unity.plugin;

import android.content.Intent;

import com.galvano.platform.billing.GoogleExternalPayment;
import com.galvano.platform.billing.IabPurchase;
import com.galvano.platform.billing.IabResult;
import com.galvano.platform.billing.IabSkuDetails;
import com.galvano.platform.billing.GalvanoIabService;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.Market;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.unity.UnityCommon;
import com.galvano.platform.unity.UnitySendObject;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless adapter: all state lives in the GalvanoIabService and GameInfoManager singletons, so
 * these methods can be called from any entry point without instantiating the class.
 */
public class BillingPlugin extends UnityCommon {

    /**
     * Prefixes verbose and debug log lines here and is also handed to every reply builder through
     * logTag.
     */
    private static final String TAG = JoypleUtil.GetClassTagName(BillingPlugin.class);

    /**
     * Starts the billing service against Unity's current activity and sends a single reply under
     * callbackId once setup finishes, with error details added only when setup fails.
     */
    @SuppressWarnings("unused")
    public static void Init(final String callbackId) {
        JoypleLogger.v(TAG + "Init ( callbackId : %s)", callbackId);

        // Init
        GalvanoIabService.getInstance().init(
                UnityPlayer.currentActivity,
                new JoypleResultCallback<Void>() {
                    @Override
                    public void onResult(JoypleResult<Void> result) {
                        // Replies use 1 and 0 rather than a boolean so the Unity side can read a
                        // plain integer result code.
                        int resultCode = result.isSuccess() ? 1 : 0;
                        final UnitySendObject.Builder builder =
                                new UnitySendObject.Builder(callbackId, resultCode);
                        builder.methodName("StartSetup(callbackId, userKey)")
                                .logTag(TAG);
                        if (result.isSuccess() == false) {
                            builder.errorCode(result.getErrorCode())
                                    .errorMessage(result.getErrorMessage());
                        }
                        builder.build().SendUnityMessage();
                    } // onResult
                }
        );
    }

    /**
     * Looks up store details for a comma-separated SKU list and replies with one JSON object whose
     * count field gives the number of items and whose keys item0, item1 and onward hold each
     * product.
     */
    @SuppressWarnings("unused")
    public static void QueryInventoryItemInfo(final String callbackId, final boolean isRealServer, final String sku_array) {
        JoypleLogger.v(TAG + "QueryInventoryItemInfo ( callbackId : %s, sku_array : %s )", callbackId, sku_array);
        // String.split drops trailing empty strings, so an input of only commas gives a
        // zero-length array, while an empty input gives one empty element rather than none.
        String[] skus = sku_array.split(",");

        // Only Amazon rejects an empty SKU list up front, with error -4001; on every other market
        // an empty list still goes to queryItemDetails.
        if (GameInfoManager.GetInstance().GetMarket() == Market.AMAZON && (skus == null || skus.length == 0)) {
            final UnitySendObject.Builder builder = new UnitySendObject.Builder(callbackId, 0);
            builder.methodName("QueryInventoryItemInfo(callbackId, skus)")
                    .logTag(TAG).errorCode(-4001)
                    .errorMessage("AMAZON_ERROR_GETPRODUCTDATA_EMPTY_SKUS");
            builder.build().SendUnityMessage();
            return;
        }

        // Arrays.asList returns a fixed-size view, so it is copied into an ArrayList to match the
        // parameter type the service takes.
        ArrayList<String> productArray = new ArrayList<String>(Arrays.asList(skus));
        GalvanoIabService.getInstance().queryItemDetails(
                isRealServer,
                productArray,
                new JoypleResultCallback<List<IabSkuDetails>>() {
                    @Override
                    public void onResult(JoypleResult<List<IabSkuDetails>> result) {
                        int resultCode = result.isSuccess() ? 1 : 0;
                        final UnitySendObject.Builder builder =
                                new UnitySendObject.Builder(callbackId, resultCode);
                        builder.methodName("QueryInventoryItemInfo(callbackId, skus)")
                                .logTag(TAG);

                        // On failure the reply is sent at once and the method returns, so no count
                        // or item data is attached.
                        if (result.isSuccess() == false) {
                            builder.errorCode(result.getErrorCode())
                                    .errorMessage(result.getErrorMessage());
                            builder.build().SendUnityMessage();
                            return;
                        }

                        List<IabSkuDetails> details = result.getContent();
                        int size = details.size();
                        try {
                            JSONObject rootJson = new JSONObject();
                            rootJson.put("count", size);

                            // With zero details only count 0 is sent, giving the Unity side an
                            // empty but well-formed object.
                            if (size > 0) {
                                int i = 0;
                                for (IabSkuDetails detail : details) {
                                    JSONObject itemJson = new JSONObject();
                                    // The market is read again for each item; OneStore items get
                                    // their own field set, including type, item_type and validity,
                                    // and carry no description, original price or icon.
                                    if (GameInfoManager.GetInstance().GetMarket() == Market.ONESTORE) {
                                        itemJson.put("title", detail.getTitle());
                                        itemJson.put("product_id", detail.getSku());
                                        // For OneStore the price string is passed through
                                        // unchanged, and the currency is fixed to KRW with the won
                                        // sign rather than taken from the detail.
                                        itemJson.put("price", detail.getPrice());
                                        itemJson.put("currency_symbol", "₩");
                                        itemJson.put("currency", "KRW");

                                        // [OneStore] 원스토어 사용을 위한 extra 정보
                                        itemJson.put("type", detail.getType());
                                        itemJson.put("item_type", detail.getItemType());
                                        itemJson.put("validity", detail.getmValidity());
                                    } else {
                                        itemJson.put("title", detail.getTitle());
                                        itemJson.put("description", detail.getDescription());
                                        itemJson.put("product_id", detail.getSku());
                                        // Micro-units are divided by one million as a double, so
                                        // 1990000 micros becomes 1.99.
                                        itemJson.put("price", detail.getPriceAmountMicros() / 1000000d);
                                        // The symbol is pulled out of the formatted price string,
                                        // so a price shown as US$4.99 yields US$ while the ISO
                                        // code goes in the separate currency field.
                                        itemJson.put("currency_symbol", getCurrency(detail.getPrice()));
                                        itemJson.put("currency", detail.getPriceCurrencyCode());
                                        itemJson.put("original_price", detail.getOriginalPriceAmountMicros() / 1000000d);
                                        itemJson.put("product_icon_url", detail.getProductIconUrl());
                                    }

                                    JoypleLogger.d(TAG + " item json : " + itemJson.toString());
                                    // The running index i matches the loop order of the details
                                    // list, so item0 is the first product the service returned.
                                    rootJson.put("item" + i, itemJson);
                                    ++i;
                                }
                            }

                            builder.responseData(rootJson);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        builder.build().SendUnityMessage();
                    } // onResult
                }
        );
    }

    /**
     * Starts a purchase and replies with the payment key on success or the store's response code
     * and message on failure; productPrice is handed to the service as given.
     */
    @SuppressWarnings("unused")
    public static void BuyItem(
            final String callbackId,
            final String productId,
            final int productPrice,
            final String productName,
            final String developPayload,
            final boolean isSubscription) {
        JoypleLogger.v(TAG + "BuyItem ( callbackId : %s, productId : %s, productPrice : %d, productName : %s, devlopePayload : %s, isSubscription : %s )", callbackId, productId, productPrice, productName, developPayload, isSubscription);
        // The item type defaults to subs for subscriptions and inapp otherwise.
        String itemType = isSubscription ? "subs" : "inapp";
        Market market = GameInfoManager.GetInstance().GetMarket();
        // On MyCard and Alipay the productName argument is sent in the item-type slot in place of
        // subs or inapp.
        if (market == Market.MYCARD || market == Market.ALIPAY) {
            itemType = productName;
        }
        GalvanoIabService.getInstance().buyItem(
                productId,
                productPrice,
                itemType,
                "",
                developPayload,
                new GalvanoIabService.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabResult result, IabPurchase purchase) {
                        int resultCode = result.isSuccess() ? 1 : 0;
                        final UnitySendObject.Builder builder =
                                new UnitySendObject.Builder(callbackId, resultCode);
                        builder.methodName("BuyItem(callbackId, itemInfo)").logTag(TAG);

                        // Only the payment key is returned to Unity; the rest of the purchase
                        // object stays on the Java side.
                        if (result.isSuccess()) {
                            Map<String, Object> data = new HashMap<String, Object>();
                            data.put("payment_key", purchase.getPaymentKey());
                            builder.responseData(data);
                        } else {
                            // This listener gets an IabResult, so the error comes from getResponse
                            // and getMessage, unlike the JoypleResult callbacks that use
                            // getErrorCode and getErrorMessage.
                            builder.errorCode(result.getResponse())
                                    .errorMessage(result.getMessage());
                        }
                        builder.build().SendUnityMessage();
                    }
                }
        ); // onIabPurchaseFinished
    }

    /**
     * Buys an external-payment item by id with a promotion id and payload, replying with the
     * payment key on success in the same shape BuyItem uses.
     */
    @SuppressWarnings("unused")
    public static void BuyItemWithExternalPayment(final String callbackId, final String extPaymentItemId, final String promotionId, final String payload) {
        JoypleLogger.v(TAG + "BuyItemWithExternalPayment ( callbackId : %s, productId : %s, userKey : %s, devlopePayload : %s )", callbackId, extPaymentItemId, promotionId, payload);
        GalvanoIabService.getInstance().buyItemWithExternalPayment(
                extPaymentItemId,
                promotionId,
                payload,
                new JoypleResultCallback<IabPurchase>() {
                    @Override
                    public void onResult(JoypleResult<IabPurchase> result) {
                        int resultCode = result.isSuccess() ? 1 : 0;
                        final UnitySendObject.Builder builder =
                                new UnitySendObject.Builder(callbackId, resultCode);
                        builder.methodName("BuyItemWithExternalPayment(callbackId, itemInfo)")
                                .logTag(TAG);

                        if (result.isSuccess()) {
                            IabPurchase purchase = result.getContent();
                            Map<String, Object> data = new HashMap<String, Object>();
                            data.put("payment_key", purchase.getPaymentKey());
                            builder.responseData(data);
                        } else {
                            builder.errorCode(result.getErrorCode())
                                    .errorMessage(result.getErrorMessage());
                        }
                        builder.build().SendUnityMessage();
                    } // onResult
                }
        );
    }

    /**
     * Fetches the list of external payment items and replies with their JSON under
     * external_payment_list; unlike the other entry points it writes no verbose log on entry.
     */
    @SuppressWarnings("unused")
    public static void GetExternalPaymentItems(final String callbackId) {
        GalvanoIabService.getInstance().getExternalPaymentItems(
                new JoypleResultCallback<List<GoogleExternalPayment>>() {
                    @Override
                    public void onResult(JoypleResult<List<GoogleExternalPayment>> result) {
                        int resultCode = result.isSuccess() ? 1 : 0;
                        UnitySendObject.Builder builder =
                                new UnitySendObject.Builder(callbackId, resultCode);
                        builder.methodName("GetExternalPaymentItems(callbackId)")
                                .logTag(TAG);
                        if (result.isSuccess() == false) {
                            builder.errorCode(result.getErrorCode()).errorMessage(result.getErrorMessage());
                            builder.build().SendUnityMessage();
                            return;
                        }
                        JSONObject jsonObject = new JSONObject();
                        JSONArray jsonMembers = new JSONArray();

                        List<GoogleExternalPayment> list = result.getContent();
                        for (GoogleExternalPayment info : list) {
                            // Each entry's getInfoJson result is appended as one array element in
                            // the list order the service returned.
                            jsonMembers.put(info.getInfoJson());
                        }
                        // A JSONException here is swallowed, so the reply still goes out as a
                        // success, just without response data.
                        try {
                            jsonObject.put("external_payment_list", jsonMembers);
                            builder.responseData(jsonObject);
                        } catch (JSONException e) {
                        }
                        builder.build().SendUnityMessage();
                    } // onResult
                }
        );
    }

    /**
     * Asks the service to restore earlier purchases and replies with their payload strings joined
     * by commas under restore_keys.
     */
    @SuppressWarnings("unused")
    public static void RestoreItems(final String callbackId) {
        JoypleLogger.v(TAG + "RestoreItems ( callbackId : %s )", callbackId);
        GalvanoIabService.getInstance().restoreItems(
                new GalvanoIabService.OnRestoreItemsFinishedListener() {
                    @Override
                    public void onRestoreItemsFinished(IabResult result, List<String> restoreItems) {
                        int resultCode = result.isSuccess() ? 1 : 0;
                        UnitySendObject.Builder builder =
                                new UnitySendObject.Builder(callbackId, resultCode);
                        builder.methodName("RestoreItems(callbackId)").logTag(TAG);
                        if (result.isSuccess() == false) {
                            builder.errorCode(result.getResponse()).errorMessage(result.getMessage());
                            builder.build().SendUnityMessage();
                            return;
                        }
                        // A null list gives a success reply with no restore_keys at all, while an
                        // empty list gives restore_keys set to an empty string.
                        if (restoreItems != null) {
                            StringBuilder payloads = new StringBuilder("");
                            int i = 0;
                            int size = restoreItems.size();
                            // The comma is added after every element except the last: for a, b and
                            // c, i goes 0, 1, 2 and the loop writes a,b,c with no trailing comma.
                            for (String payload : restoreItems) {
                                payloads.append(payload);
                                if (i != size - 1) {
                                    payloads.append(',');
                                    ++i;
                                }
                            }
                            Map<String, Object> data = new HashMap<String, Object>();
                            data.put("restore_keys", payloads.toString());
                            builder.responseData(data);
                        }
                        builder.build().SendUnityMessage();
                    }
                });
    }

    /**
     * Forwards shutdown to the shared service; no reply is sent to Unity.
     */
    @SuppressWarnings("unused")
    public static void stopService() {
        JoypleLogger.v(TAG + "stopService()");
        GalvanoIabService.getInstance().stopService();
    }

    /**
     * Passes the host activity's result straight to the billing service and returns the service's
     * boolean unchanged to the caller.
     */
    @SuppressWarnings("unused")
    public static boolean onActivityResult(int requestCode, int responseCode, Intent data) {
        return GalvanoIabService.getInstance().handleActivityResult(
                requestCode, responseCode, data);
    }

    // 숫자, 공백, '.', ',' 이 아닌 것을 통화로 판단...
    private static String getCurrency(String priceStr) {
        StringBuilder builder = new StringBuilder("");
        // The class excludes digits, whitespace, periods and commas, so every other character is
        // kept in order: a price shown as US$4.99 gives US$, and a price string made only of
        // digits and separators gives an empty string.
        String regexp = "[^0-9\\s.,]";
        Pattern pattern = Pattern.compile(regexp);
        Matcher matcher = pattern.matcher(priceStr);
        // find walks left to right through non-overlapping single-character matches, so symbols on
        // both sides of the number are joined, as in a price written with a prefix and a suffix.
        while (matcher.find()) {
            builder.append(matcher.group());
        }

        return builder.toString();
    }
}
