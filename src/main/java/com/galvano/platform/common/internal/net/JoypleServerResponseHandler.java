/*
 * Turns the JSON reply from JSONRequestRunner into a JoypleResult and passes it to the caller's
 * callback. Exactly one of three outcomes is produced: network failure for a missing body, success
 * for a nonzero status, or the server's error fields otherwise.
 */
package com.galvano.platform.common.internal.net;

import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.log.JoypleLogger;

import org.json.JSONObject;

/**
 * Reads the platform server's reply envelope: {"status":1,...} is a success carrying the whole
 * body; otherwise the failure is error.errorCode / error.errorType.
 */
public class JoypleServerResponseHandler {
    private static final int NETWORK_ERROR_CODE = -400;

    private final String mLogTag;
    private final JoypleResultCallback<JSONObject> mCallback;

    public JoypleServerResponseHandler(String logTag, JoypleResultCallback<JSONObject> callback) {
        mLogTag = logTag;
        mCallback = callback;
    }

    /** Called by JSONRequestRunner with the parsed reply, or null when none was read. */
    public void onResponse(JSONObject body) {
        JoypleResult<JSONObject> result;
        // A null body covers both a failed request and a reply that was not JSON; both become -400
        // "NETWORK_ERROR".
        if (body == null) {
            result = JoypleResult.getFailResult(NETWORK_ERROR_CODE, "NETWORK_ERROR");
        } else if (body.optInt("status") != 0) {
            result = JoypleResult.getSuccessResult(body);
        } else {
            JSONObject error = body.optJSONObject("error");
            // Example: {"status":0,"error":{"errorCode":1001,"errorType":"X"}} fails with 1001 and
            // "X"; {"status":0} with no error object fails with -400 "INVALID_RESPONSE".
            result = error == null ? JoypleResult.<JSONObject>getFailResult(NETWORK_ERROR_CODE, "INVALID_RESPONSE")
                    : JoypleResult.<JSONObject>getFailResult(error.optInt("errorCode"), error.optString("errorType"));
        }
        JoypleLogger.d(mLogTag + " result : %s", result);
        // The result is logged even when no callback was given.
        if (mCallback != null) {
            mCallback.onResult(result);
        }
    }
}
