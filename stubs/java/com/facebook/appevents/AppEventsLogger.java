/* Stand-in for the Facebook SDK's AppEventsLogger (the SDK is not here): events are only logged to the console. */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
        System.out.println("AppEventsLogger activateApp");
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /**
     * Prints the event to standard output; the SDK queues events and uploads them to Facebook.
     */
    public void logEvent(String eventName, Bundle parameters) {
        System.out.println("AppEventsLogger " + eventName + " " + parameters);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        System.out.println("AppEventsLogger " + eventName + " " + valueToSum + " " + parameters);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        System.out.println("AppEventsLogger purchase " + purchaseAmount + " " + currency + " " + parameters);
    }
}
