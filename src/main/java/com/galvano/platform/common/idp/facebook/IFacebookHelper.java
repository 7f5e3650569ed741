/*
 * Contract the core uses to drive a Facebook module that it loads by class name, without referring
 * to that module's own types. It covers init and login, token and user getters, forwarding of
 * activity results from the host, and app-event and purchase logging. Asynchronous steps report
 * through JoypleResultCallback, while the getters return their values directly.
 */
package com.galvano.platform.common.idp.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvano.platform.common.JoypleResultCallback;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * What JoypleFacebookService needs from the Facebook implementation it loads by name.
 */
public interface IFacebookHelper {
    void init(Activity activity, JoypleResultCallback<Void> callback);

    void autoLogin(Activity activity, JoypleResultCallback<Void> callback);

    void login(Activity activity, JoypleResultCallback<Void> callback);

    void expires();

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    String getfacebookUserID();

    String getFacebookAccessToken();

    String getFacebookEmail();

    void setIsDebugEnabled(boolean isDebug);

    void activateApp(Activity activity, String applicationId);

    void logEventWithType(Activity activity, String eventType, Double valueToSum, Bundle parameters);

    void logPurchaseWithType(Activity activity, BigDecimal purchaseAmount, Currency currency, Bundle parameters);
}
