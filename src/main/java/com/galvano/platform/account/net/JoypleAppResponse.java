/*
 * Caller-side callbacks; onComplete may throw JSONException, and the request then reports it to
 * onError as JSON_PARSE_ERROR.
 */
package com.galvano.platform.account.net;

import org.json.JSONException;
import org.json.JSONObject;

/** Result of a JoypleAppRequest: the reply's JSON on success, the raw Response on error. */
public interface JoypleAppResponse {

    void onComplete(JSONObject json, Response response) throws JSONException;

    void onError(Response response);
}
