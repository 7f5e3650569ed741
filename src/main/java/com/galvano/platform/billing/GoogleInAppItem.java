package com.galvano.platform.billing;

import android.text.TextUtils;

import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleSharedPreferenceManager;

import org.json.JSONObject;

class GoogleInAppItem extends JoypleInAppItem {

    GoogleInAppItem(String userKey, String itemType, String productId, String name, int price, String gameDeveloperPayload) {
        super(userKey, itemType, productId, name, price, gameDeveloperPayload);
    }

    GoogleInAppItem(IabPurchase iabPurchase) {
        super(iabPurchase);
    }

    GoogleInAppItem(JSONObject json) {
        super(json);
    }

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

    /** Same layout as OneStoreInAppItem: paymentKey#userKey#productId[#loginType#kakaoPlayerId]. */
    @Override
    public String getPGDeveloperPayload() {
        if (!TextUtils.isEmpty(mPgDeveloperPayload)) {
            return mPgDeveloperPayload;
        }
        StringBuilder payload = new StringBuilder(getPaymentKey());
        payload.append("#").append(getUserKey()).append("#").append(getProductId());
        String loginType = JoypleSharedPreferenceManager.getLoginType(GameInfoManager.GetInstance().GetMainContext());
        if (!TextUtils.isEmpty(loginType) && AuthType.valueOf(loginType) == AuthType.KAKAO) {
            payload.append("#").append(AuthType.KAKAO.getLoginType());
            payload.append("#").append(GameInfoManager.GetInstance().GetKakaoPlayerId());
        }
        return payload.toString();
    }
}
