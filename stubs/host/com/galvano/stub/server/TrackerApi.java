/*
 * Tracker log collection (stand-in for the two tracker hosts that JoypleTrackerLib names). When
 * the stand-in starts it points the tracker at itself through the system properties the tracker
 * reads: tracker.live.uri -> /log/collect/v2/logs, tracker.qa.uri -> /log/qa/collect/v2/logs.
 * Each DW record (a JSON body: the tracker properties, log_id, log_sub_id and the event's data) is
 * kept in memory, in arrival order, under "tracker.live" or "tracker.qa" in the shared map.
 */
package com.galvano.stub.server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TrackerApi {
    private TrackerApi() {
    }

    public static void register(PlatformServer s) {
        collect(s, "live", "/log/collect/v2/logs");
        collect(s, "qa", "/log/qa/collect/v2/logs");
    }

    private static void collect(PlatformServer s, String server, String path) {
        List<JSONObject> records = Collections.synchronizedList(new ArrayList<JSONObject>());
        s.shared.put("tracker." + server, records);
        System.setProperty("tracker." + server + ".uri", s.url() + path);
        s.route(path, call -> {
            if (call.json == null || call.json.optInt("log_id") <= 0 || call.json.optInt("log_sub_id") <= 0) {
                return PlatformServer.fail(-1, "INVALID_LOG");
            }
            records.add(call.json);
            return PlatformServer.ok();
        });
    }

    /** The records received so far from the "live" or "qa" tracker server setting. */
    @SuppressWarnings("unchecked")
    public static List<JSONObject> records(PlatformServer s, String server) {
        return (List<JSONObject>) s.shared.get("tracker." + server);
    }
}
