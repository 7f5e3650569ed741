/*
 * Wraps the JSON object that a Unity call sends as one string. Parsing never throws, and every
 * getter has a fixed result for a missing key, so callers need no error handling.
 */
package com.galvano.platform.unity;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON object a Unity call passes as one string argument. Bad JSON reads as an empty object.
 */
public class UnityParams {
    private static final String TAG = JoypleUtil.GetClassTagName(UnityParams.class);

    private final JSONObject mJson;

    private UnityParams(JSONObject json) {
        mJson = json;
    }

    public static UnityParams parse(String json) {
        try {
            return new UnityParams(new JSONObject(json));
        } catch (JSONException | NullPointerException e) {
            JoypleLogger.d(TAG + "parse failed : %s", json);
            return new UnityParams(new JSONObject());
        }
    }

    public boolean has(String key) {
        return mJson.has(key);
    }

    /** null when the key is absent. */
    public String getString(String key) {
        // has() is checked first because optString alone would return "" for a missing key, and
        // this method returns null for that case.
        return mJson.has(key) ? mJson.optString(key) : null;
    }

    /** An empty array when the key is absent or not an array. */
    public String[] getStringArray(String key) {
        JSONArray array = mJson.optJSONArray(key);
        // A missing key or a non-array value gives length 0, so the loop never touches a null
        // array.
        String[] values = new String[array == null ? 0 : array.length()];
        for (int i = 0; i < values.length; i++) {
            // Each element is converted to text, so [1, true] gives "1" and "true".
            values[i] = array.optString(i);
        }
        return values;
    }

    public boolean getBoolean(String key) {
        // Returns false when the key is missing or does not hold a boolean.
        return mJson.optBoolean(key);
    }
}
