/*
 * Converts tracker event parameters into a Bundle by value type and logs them through Firebase
 * Analytics.
 */
package com.galvano.tracker.analytics.firebase;

import android.app.Activity;
import android.os.Bundle;

import com.galvano.tracker.analytics.IAnalytics;
import com.galvano.tracker.utils.JoypleTrackerLog;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

/** Forwards tracker events to Firebase Analytics; whole numbers go as long, other numbers as double. */
public class TrackerFirebaseAnalytics implements IAnalytics {

    /**
     * Set by init, so init must run before logEvent.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void init(Activity activity) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }

    @Override
    public void logEvent(String eventName, Map<String, Object> params) {
        JoypleTrackerLog.i("TrackerFirebaseAnalytics::logEvent=" + eventName);

        // Null params stay a null Bundle, so the event is logged without parameters.
        Bundle bundle = null;
        if (params != null) {
            bundle = new Bundle();
            for (Map.Entry<String, Object> param : params.entrySet()) {
                Object value = param.getValue();
                // Integer 5 becomes long 5. Float 2.5f or Double goes as double 2.5, and anything
                // else, including null, goes as text, where null gives "null".
                if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
                    bundle.putLong(param.getKey(), ((Number) value).longValue());
                } else if (value instanceof Number) {
                    bundle.putDouble(param.getKey(), ((Number) value).doubleValue());
                } else {
                    bundle.putString(param.getKey(), String.valueOf(value));
                }
            }
        }

        mFirebaseAnalytics.logEvent(eventName, bundle);
    }
}
