/*
 * Shared store of the common tracker fields, held in one JSONObject behind the instance lock. set
 * writes fields, getters read single values, and toJSONObject copies the whole object as the base
 * of a record.
 */
package com.galvano.tracker;

import com.galvano.tracker.utils.JoypleTrackerLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The common fields of every tracker record. A null value is kept as JSONObject.NULL, and an absent
 * key reads as JSONObject.NULL. Written from the UI, timer and advertising-id threads.
 */
public class JoypleTrackerProperties {

    /**
     * Created lazily under the class lock in getInstance and never replaced.
     */
    private static JoypleTrackerProperties INSTANCE = null;

    private final JSONObject properties = new JSONObject();

    public static synchronized JoypleTrackerProperties getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new JoypleTrackerProperties();
        }

        return INSTANCE;
    }

    public synchronized void set(String key, Object value) {
        try {
            // JSONObject.NULL stands in for null so the key stays present and appears as null in
            // the JSON.
            properties.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            JoypleTrackerLog.i("set::JSONException=" + e.toString());
        }
    }

    public synchronized boolean getBoolean(String key) {
        return properties.optBoolean(key);
    }

    public synchronized boolean isNull(String key) {
        return properties.isNull(key);
    }

    public synchronized Object getObject(String key) {
        // isNull is true for both a missing key and a stored NULL, so callers get JSONObject.NULL
        // in either case and never null.
        return properties.isNull(key) ? JSONObject.NULL : properties.opt(key);
    }

    /** A copy of every property, the base of one record. */
    public synchronized JSONObject toJSONObject() throws JSONException {
        // Serializing and reparsing gives an independent object, so later set calls do not alter a
        // record already built.
        return new JSONObject(properties.toString());
    }
}
