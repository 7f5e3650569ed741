/*
 * Callback pair for account requests: success carries the event and its JSON data, and failure
 * carries an error code and message.
 */
package com.galvano.platform.common;

import org.json.JSONObject;

/**
 * Receives the outcome of an account request.
 */
public interface GalvanoEventReceiver {
    void onSuccessEvent(GalvanoEvent event, JSONObject jData);

    void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage);
}
