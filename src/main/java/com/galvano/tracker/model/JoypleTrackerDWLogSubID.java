/*
 * Lists DW record sub ids and builds each record as a copy of JoypleTrackerProperties with log_id,
 * log_sub_id and the event data written over it.
 */
package com.galvano.tracker.model;

import com.galvano.tracker.JoypleTrackerProperties;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Sub ids of DW records. A record is the tracker properties plus log_id, log_sub_id and the
 * event's data at the top level. NONE stands for an undefined sub id and gives no record.
 */
public enum JoypleTrackerDWLogSubID {
    NONE(0),
    FUNNEL(1),
    ACCESS(2);

    private final int logSubID;

    JoypleTrackerDWLogSubID(int logSubID) {
        this.logSubID = logSubID;
    }

    public int getLogSubID() {
        return logSubID;
    }

    public static JoypleTrackerDWLogSubID valueOf(int logSubID) {
        for (JoypleTrackerDWLogSubID subID : values()) {
            // NONE is skipped, so 0 reaches NONE only through the fallback. 2 gives ACCESS and 7
            // gives NONE.
            if (subID != NONE && subID.logSubID == logSubID) {
                return subID;
            }
        }

        return NONE;
    }

    /**
     * data must not be null, because it is iterated without a check.
     */
    public JSONObject getTrackerLog(int logId, Map<Object, Object> data) throws JSONException {
        if (this == NONE) {
            return null;
        }

        // A fresh copy on each call, so adding fields here never changes the shared properties.
        JSONObject log = JoypleTrackerProperties.getInstance().toJSONObject();
        log.put("log_id", logId);
        log.put("log_sub_id", logSubID);
        // Data is written last, so it overrides properties and the ids. For example, a "log_id"
        // key of 9 replaces logId. Keys become text with String.valueOf.
        for (Map.Entry<Object, Object> entry : data.entrySet()) {
            log.put(String.valueOf(entry.getKey()), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
        }

        return log;
    }
}
