package com.galvano.platform.billing;

import android.text.TextUtils;

import com.galvano.platform.common.GameInfoManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Joyple in app item.
 */
public abstract class JoypleInAppItem {
    /**
     * The enum Money type.
     */
    public enum MoneyType {
        /**
         * Values skip 2, so from NTD onward getValue() differs from ordinal(). Read the code
         * through getValue().
         */
        NONE(-1),
        USD(0),
        KRW(1),
        NTD(3),
        CNY(4),
        CNY_P(5);

        int value;

        MoneyType(int value) {
            this.value = value;
        }

        /**
         * Gets value.
         *
         * @return the value
         */
        public int getValue() {
            return value;
        }
    }

    /**
     * The type In app item result.
     */
    public class InAppItemResult {
        private int response = -1;
        private String message;

        /**
         * Instantiates a new In app item result.
         *
         * @param response the response
         * @param message  the message
         */
        public InAppItemResult(int response, String message) {
            this.response = response;
            this.message = message;
        }

        /**
         * Gets response.
         *
         * @return the response
         */
        public int getResponse() {
            return response;
        }

        /**
         * Gets message.
         *
         * @return the message
         */
        public String getMessage() {
            return message;
        }

        /**
         * Is success boolean.
         *
         * @return the boolean
         */
        public boolean isSuccess() {
            // Only response 0 counts as success.
            return response == 0;
        }
    }

    static final String INAPP_ITEM_ID = "product_id";
    static final String INAPP_ITEM_NAME = "product_name";
    static final String INAPP_ITEM_PRICE = "product_price";
    /**
     * Key under which toExtraJSONString adds the game payload.
     */
    static final String INAPP_DEVELOP_PAYLOAD = "developer_payload";
    static final String INAPP_ITEM_MONEY_TYPE = "money_type";

    private String mUserKey;
    private String mPaymentKey;
    private String mProductId;
    private String mName;
    private int mPrice;
    private String mItemType;
    private String mGameDeveloperPayload;
    protected String mPgDeveloperPayload;

    /**
     * Gets money type.
     *
     * @return the money type
     */
    abstract MoneyType getMoneyType();

    /**
     * Gets create result.
     *
     * @return the create result
     */
    abstract InAppItemResult getCreateResult();

    /**
     * To extra json json object.
     *
     * @return the json object
     * @throws JSONException the json exception
     */
    abstract JSONObject toExtraJSON() throws JSONException;

    /**
     * Gets pg developer payload.
     *
     * @return the pg developer payload
     */
    public abstract String getPGDeveloperPayload();

    /**
     * Create joyple in app item joyple in app item.
     *
     * @param userKey              the user key
     * @param itemType             the item type
     * @param productId            the product id
     * @param name                 the name
     * @param price                the price
     * @param gameDeveloperPayload the game developer payload
     * @return the joyple in app item
     */
    public static JoypleInAppItem createJoypleInAppItem(String userKey, String itemType, String productId, String name, int price, String gameDeveloperPayload) {
        JoypleInAppItem inAppItem = null;

        // GOOGLE and ONESTORE items drop the given name and store an empty one, while the other
        // listed markets keep it. Any unlisted market falls back to a GoogleInAppItem that keeps
        // the name.
        switch (GameInfoManager.GetInstance().GetMarket()) {
            case GOOGLE:
                inAppItem = new GoogleInAppItem(userKey, itemType, productId, "", price, gameDeveloperPayload);
                break;
            case ONESTORE:
                inAppItem = new OneStoreInAppItem(userKey, itemType, productId, "", price, gameDeveloperPayload);
                break;
            case MYCARD:
                inAppItem = new MyCardInAppItem(userKey, itemType, productId, name, price, gameDeveloperPayload);
                break;
            case ALIPAY:
                inAppItem = new AlipayInAppItem(userKey, itemType, productId, name, price, gameDeveloperPayload);
                break;
            case AMAZON:
                inAppItem = new AmazonInAppItem(userKey, itemType, productId, name, price, gameDeveloperPayload);
                break;
            default:
                inAppItem = new GoogleInAppItem(userKey, itemType, productId, name, price, gameDeveloperPayload);
                break;
        }

        return inAppItem;
    }

    /**
     * Create joyple in app item joyple in app item.
     *
     * @param iabPurchase the iab purchase
     * @return the joyple in app item
     */
    public static JoypleInAppItem createJoypleInAppItem(IabPurchase iabPurchase) {
        JoypleInAppItem inAppItem = null;

        // The subclass is picked by the current market, not by anything in the purchase. Unlisted
        // markets get a GoogleInAppItem.
        switch (GameInfoManager.GetInstance().GetMarket()) {
            case GOOGLE:
                inAppItem = new GoogleInAppItem(iabPurchase);
                break;
            case ONESTORE:
                inAppItem = new OneStoreInAppItem(iabPurchase);
                break;
            case MYCARD:
                inAppItem = new MyCardInAppItem(iabPurchase);
                break;
            case ALIPAY:
                inAppItem = new AlipayInAppItem(iabPurchase);
                break;
            case AMAZON:
                inAppItem = new AmazonInAppItem(iabPurchase);
                break;
            default:
                inAppItem = new GoogleInAppItem(iabPurchase);
                break;
        }

        return inAppItem;
    }

    /**
     * Create joyple in app item with json joyple in app item.
     *
     * @param json the json
     * @return the joyple in app item
     */
    public static JoypleInAppItem createJoypleInAppItemWithJson(JSONObject json) {
        JoypleInAppItem inAppItem = null;

        // Reads back what getInfoWithJson writes. The subclass is again chosen by the current
        // market.
        switch (GameInfoManager.GetInstance().GetMarket()) {
            case GOOGLE:
                inAppItem = new GoogleInAppItem(json);
                break;
            case ONESTORE:
                inAppItem = new OneStoreInAppItem(json);
                break;
            case MYCARD:
                inAppItem = new MyCardInAppItem(json);
                break;
            case ALIPAY:
                inAppItem = new AlipayInAppItem(json);
                break;
            case AMAZON:
                inAppItem = new AmazonInAppItem(json);
                break;
            default:
                inAppItem = new GoogleInAppItem(json);
                break;
        }

        return inAppItem;
    }

    /**
     * Instantiates a new Joyple in app item.
     *
     * @param userKey              the user key
     * @param itemType             the item type
     * @param productId            the product id
     * @param name                 the name
     * @param price                the price
     * @param gameDeveloperPayload the game developer payload
     */
    protected JoypleInAppItem(String userKey, String itemType, String productId, String name, int price, String gameDeveloperPayload) {
        mUserKey = userKey;
        mProductId = productId;
        mName = name;
        mPrice = price;
        mItemType = itemType;
        mGameDeveloperPayload = gameDeveloperPayload;
    }

    /**
     * Instantiates a new Joyple in app item.
     *
     * @param iabPurchase the iab purchase
     */
    protected JoypleInAppItem(IabPurchase iabPurchase) {
        // The payment key is not set here and stays null until setPaymentKey is called. The name
        // and the game payload start empty.
        mUserKey = iabPurchase.getUserKey();
        mProductId = iabPurchase.getProductId();
        mName = "";
        try {
            // The price must be a whole-number string. Anything else, such as "1.99" or null,
            // becomes 0.
            mPrice = Integer.parseInt(iabPurchase.getPrice());
        } catch (NumberFormatException e) {
            mPrice = 0;
        }
        mItemType = iabPurchase.getItemType();
        mGameDeveloperPayload = "";
    }

    /**
     * Instantiates a new Joyple in app item.
     *
     * @param json the json
     */
    protected JoypleInAppItem(JSONObject json) {
        // Because of optString and optInt, missing keys read as empty strings and a missing price
        // as 0.
        mUserKey = json.optString("user_key");
        mPaymentKey = json.optString("payment_key");
        mProductId = json.optString("product_id");
        mName = json.optString("product_name");
        mPrice = json.optInt("product_price");
        mItemType = json.optString("item_type");
        mGameDeveloperPayload = json.optString("joyple_developer_payload");
        mPgDeveloperPayload = json.optString("pg_developer_payload");
    }

    /**
     * Sets user key.
     *
     * @param userKey the user key
     */
    public void setUserKey(String userKey) {
        this.mUserKey = userKey;
    }

    /**
     * Sets payment key.
     *
     * @param paymentKey the payment key
     */
    public void setPaymentKey(String paymentKey) {
        this.mPaymentKey = paymentKey;
    }

    /**
     * Gets user key.
     *
     * @return the user key
     */
    public String getUserKey() {
        return mUserKey;
    }

    /**
     * Gets product id.
     *
     * @return the product id
     */
    public String getProductId() {
        return mProductId;
    }

    /**
     * Gets name.
     *
     * @return the name
     */
    public String getName() {
        return mName;
    }

    /**
     * Gets price.
     *
     * @return the price
     */
    public int getPrice() {
        return mPrice;
    }

    /**
     * Gets item type.
     *
     * @return the item type
     */
    public String getItemType() {
        return mItemType;
    }

    /**
     * Gets game developer payload.
     *
     * @return the game developer payload
     */
    public String getGameDeveloperPayload() {
        return mGameDeveloperPayload;
    }

    /**
     * Gets payment key.
     *
     * @return the payment key
     */
    public String getPaymentKey() {
        return mPaymentKey;
    }

    /**
     * Is subscription boolean.
     *
     * @return the boolean
     */
    public boolean isSubscription() {
        // Exact, case-sensitive match on "subs". A null type is not a subscription.
        return TextUtils.equals(mItemType, "subs");
    }

    /**
     * To extra json string string.
     *
     * @return the string
     */
    public String toExtraJSONString() {
        String jsonStr = "";
        try {
            // Subclasses may return null. An empty object is used instead, so the payload can
            // still be added.
            JSONObject json = toExtraJSON();
            if (json == null) {
                json = new JSONObject();
            }
            // The game payload is added only when non-empty. On a JSON error the whole result is
            // an empty string.
            if (!TextUtils.isEmpty(mGameDeveloperPayload)) {
                json.put(INAPP_DEVELOP_PAYLOAD, mGameDeveloperPayload);
            }
            jsonStr = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonStr;
    }

    /**
     * Gets info with json.
     *
     * @return the info with json
     */
    public JSONObject getInfoWithJson() {
        // Keys match the JSON constructor, so an item can be rebuilt from this output. A null
        // value leaves its key out, and any exception leaves the object partly filled.
        JSONObject result = new JSONObject();
        try {
            result.put("user_key", mUserKey);
            result.put("payment_key", mPaymentKey);
            result.put("product_id", mProductId);
            result.put("product_name", mName);
            result.put("product_price", mPrice);
            result.put("item_type", mItemType);
            result.put("joyple_developer_payload", mGameDeveloperPayload);
            // Calls into the subclass, which may build the payload rather than return a stored
            // one.
            result.put("pg_developer_payload", getPGDeveloperPayload());
        } catch (Exception e) {
        }

        return result;
    }

    @Override
    public String toString() {
        // The PG developer payload is not included.
        return "[" + "\n"
                + "UserKey : " + mUserKey + "\n"
                + "PaymentKey : " + mPaymentKey + "\n"
                + "ProductId : " + mProductId + "\n"
                + "Name : " + mName + "\n"
                + "Price : " + mPrice + "\n"
                + "ItemType : " + mItemType + "\n"
                + "GameDeveloperPayload : " + mGameDeveloperPayload + "\n"
                + "]";
    }
}
