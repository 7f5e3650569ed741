/*
 * MyCard purchase item: only the currency differs from AlipayInAppItem, and because toExtraJSON
 * calls getMoneyType virtually, its extra JSON reports NTD.
 */
package com.galvano.platform.billing;

import org.json.JSONObject;

/** MyCard items carry what Alipay items carry, in NTD. */
class MyCardInAppItem extends AlipayInAppItem {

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
}
