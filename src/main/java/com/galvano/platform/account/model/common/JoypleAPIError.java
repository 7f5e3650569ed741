/*
 * Wraps the error object of a reply, or builds one locally from a code and type so that client
 * failures read like server errors.
 */
package com.galvano.platform.account.model.common;

import org.json.JSONObject;

/**
 * The "error" object of a failed reply: {"errorCode": int, "errorType": String}.
 */
public class JoypleAPIError extends JoypleObject {

    public JoypleAPIError(JSONObject json) {
        super(json);
    }

    /**
     * Starts from an empty object and sets both keys, so getErrorCode returns the given code and
     * not optInt's default of 0.
     */
    public JoypleAPIError(int errorCode, String errorType) {
        super(new JSONObject());
        try {
            json.put("errorCode", errorCode).put("errorType", errorType);
        } catch (Exception ignored) {
            // keys are plain strings
        }
    }

    public int getErrorCode() {
        return json.optInt("errorCode");
    }

    public String getErrorType() {
        return json.optString("errorType");
    }
}
