/*
 * Contract for an analytics backend: init once with an activity, then log named events with
 * optional parameters.
 */
package com.galvano.tracker.analytics;

import android.app.Activity;

import java.util.Map;

/** One analytics client that the tracker forwards named events to. */
public interface IAnalytics {

    void init(Activity activity);

    /** params may be null. */
    void logEvent(String eventName, Map<String, Object> params);
}
