package com.galvano.platform.billing;

import org.json.JSONException;
import org.json.JSONObject;

class AmazonInAppItem extends JoypleInAppItem {

    AmazonInAppItem(String userKey, String itemType, String productId, String name, int price, String gameDeveloperPayload) {
        super(userKey, itemType, productId, name, price, gameDeveloperPayload);
    }

    AmazonInAppItem(IabPurchase iabPurchase) {
        super(iabPurchase);
    }

    AmazonInAppItem(JSONObject json) {
        super(json);
    }

    @Override
    MoneyType getMoneyType() {
        return MoneyType.USD;
    }

    @Override
    JSONObject toExtraJSON() throws JSONException {
        return new JSONObject().put(INAPP_ITEM_NAME, getName()).put(INAPP_ITEM_PRICE, getPrice())
                .put(INAPP_ITEM_MONEY_TYPE, getMoneyType().getValue());
    }

    @Override
    InAppItemResult getCreateResult() {
        return new InAppItemResult(0, "");
    }

    @Override
    public String getPGDeveloperPayload() {
        return mPgDeveloperPayload != null && !mPgDeveloperPayload.isEmpty() ? mPgDeveloperPayload : getPaymentKey();
    }
}
