/*
 * Typed getters over one entry of the profile's "services" list; missing keys read as an empty
 * string or as 0.
 */
package com.galvano.platform.account.model;

import com.galvano.platform.account.model.common.JoypleObject;

import org.json.JSONObject;

/** A linked login service: "service_type", "service_id", "connected" (1 = linked). */
public class JoypleService extends JoypleObject {

    public JoypleService(JSONObject json) {
        super(json);
    }

    public String getServiceType() {
        return json.optString("service_type");
    }

    public String getServiceId() {
        return json.optString("service_id");
    }

    /**
     * Returns the raw int, so 0 covers both an unlinked service and a missing flag.
     */
    public int isConnected() {
        return json.optInt("connected");
    }
}
