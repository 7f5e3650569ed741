/*
 * Game entry of a profile's "games" list; its JSON is reachable only through JoypleObject.
 */
package com.galvano.platform.account.model;

import com.galvano.platform.account.model.common.JoypleObject;

import org.json.JSONObject;

public class JoypleGame extends JoypleObject {

    public JoypleGame(JSONObject json) {
        super(json);
    }
}
