/*
 * Callback pair for request outcomes; the event names which request finished.
 */
package com.galvano.platform.account.api;

import org.json.JSONObject;

/** Receives the outcome of a profile, account or friends request. */
public interface JoypleEventReceiver {
    void onSuccessEvent(JoypleEvent event, JSONObject response);

    void onFailedEvent(JoypleEvent event, int errorCode, String errorMessage);
}
