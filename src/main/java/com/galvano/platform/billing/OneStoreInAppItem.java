package com.galvano.platform.billing;

import android.text.TextUtils;

import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleSharedPreferenceManager;
import com.galvano.platform.common.log.JoypleLogger;

import org.json.JSONObject;

class OneStoreInAppItem extends JoypleInAppItem {

    /**
     * Instantiates a new One store in app item.
     *
     * @param userKey              the user key
     * @param itemType             the item type
     * @param productId            the product id
     * @param name                 the name
     * @param price                the price
     * @param gameDeveloperPayload the game developer payload
     */
    OneStoreInAppItem(String userKey, String itemType, String productId, String name, int price, String gameDeveloperPayload) {
        super(userKey, itemType, productId, name, price, gameDeveloperPayload);
    }

    /**
     * Instantiates a new One store in app item.
     *
     * @param iabPurchase the iab purchase
     */
    OneStoreInAppItem(IabPurchase iabPurchase) {
        super(iabPurchase);
    }

    /**
     * Instantiates a new One store in app item.
     *
     * @param json the json
     */
    OneStoreInAppItem(JSONObject json) {
        super(json);
    }

    /**
     * This market carries no money type and no extra JSON, and creation always reports success.
     */
    @Override
    MoneyType getMoneyType() {
        return MoneyType.NONE;
    }

    @Override
    JSONObject toExtraJSON() {
        return null;
    }

    @Override
    InAppItemResult getCreateResult() {
        return new InAppItemResult(0, "");
    }

    @Override
    public String getPGDeveloperPayload() {
        // A payload read back from JSON takes precedence. Otherwise one is built from the current
        // keys.
        if (!TextUtils.isEmpty(mPgDeveloperPayload)) {
            return mPgDeveloperPayload;
        }

        // The layout is paymentKey#userKey#productId, e.g. pk#uk#p1. Login type and Kakao player
        // id are appended only for a KAKAO login.
        StringBuilder pgDeveloperPayload = new StringBuilder(getPaymentKey());
        pgDeveloperPayload.append("#").append(getUserKey());
        pgDeveloperPayload.append("#").append(getProductId());

        // The login type is read from stored preferences at call time, so a built payload follows
        // the current login.
        String loginType = JoypleSharedPreferenceManager.getLoginType(GameInfoManager.GetInstance().GetMainContext());
        if (!TextUtils.isEmpty(loginType)) {
            AuthType authType = AuthType.valueOf(loginType);
            JoypleLogger.d("user_purchase_data authType : " + authType);

            if (authType == AuthType.KAKAO) {
                pgDeveloperPayload.append("#").append(authType.getLoginType());
                pgDeveloperPayload.append("#").append(GameInfoManager.GetInstance().GetKakaoPlayerId());
            }
        }

        return pgDeveloperPayload.toString();
    }
}
