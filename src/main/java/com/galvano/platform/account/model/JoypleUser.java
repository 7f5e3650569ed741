/*
 * The profile's "user_info" object; getUserKey returns an empty string when "user_key" is absent.
 */
package com.galvano.platform.account.model;

import com.galvano.platform.account.model.common.JoypleObject;

import org.json.JSONObject;

public class JoypleUser extends JoypleObject {

    public JoypleUser(JSONObject json) {
        super(json);
    }

    public String getUserKey() {
        return json.optString("user_key");
    }
}
