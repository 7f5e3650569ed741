/*
 * Device entry of a profile's "devices" list; its JSON is reachable only through JoypleObject.
 */
package com.galvano.platform.account.model;

import com.galvano.platform.account.model.common.JoypleObject;

import org.json.JSONObject;

public class JoypleDevice extends JoypleObject {

    public JoypleDevice(JSONObject json) {
        super(json);
    }
}
