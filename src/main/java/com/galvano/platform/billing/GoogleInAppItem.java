/*
 * Adds nothing to OneStoreInAppItem: each constructor passes its arguments straight through, so
 * any change to that class changes Google items too.
 */
package com.galvano.platform.billing;

import org.json.JSONObject;

/** Google items carry what ONE store items carry, payload layout included. */
class GoogleInAppItem extends OneStoreInAppItem {

    GoogleInAppItem(String userKey, String itemType, String productId, String name, int price, String gameDeveloperPayload) {
        super(userKey, itemType, productId, name, price, gameDeveloperPayload);
    }

    GoogleInAppItem(IabPurchase iabPurchase) {
        super(iabPurchase);
    }

    GoogleInAppItem(JSONObject json) {
        super(json);
    }
}
