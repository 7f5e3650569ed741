package com.galvano.platform.billing;

import org.json.JSONException;
import org.json.JSONObject;

class MyCardInAppItem extends JoypleInAppItem {

    MyCardInAppItem(String userKey, String itemType, String productId, String name, int price, String gameDeveloperPayload) {
        super(userKey, itemType, productId, name, price, gameDeveloperPayload);
    }

    MyCardInAppItem(IabPurchase iabPurchase) {
        super(iabPurchase);
    }

    MyCardInAppItem(JSONObject json) {
        super(json);
    }

    @Override
    MoneyType getMoneyType() {
        return MoneyType.NTD;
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
