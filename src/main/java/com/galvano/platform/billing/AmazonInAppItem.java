/*
 * Amazon purchase item that reuses the Alipay item's extra JSON, creation result and payload
 * fallback, changing only the currency, which toExtraJSON then reports.
 */
package com.galvano.platform.billing;

import org.json.JSONObject;

/** Amazon items carry what Alipay items carry, in USD. */
class AmazonInAppItem extends AlipayInAppItem {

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
}
