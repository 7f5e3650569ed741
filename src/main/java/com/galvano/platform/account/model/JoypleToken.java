/*
 * Reads the two token strings of a reply; an absent key reads as an empty string, not null.
 */
package com.galvano.platform.account.model;

import com.galvano.platform.account.model.common.JoypleObject;

import org.json.JSONObject;

/** Token pair of a login, join or reissue reply: "access_token", "refresh_token". */
public class JoypleToken extends JoypleObject {

    public JoypleToken(JSONObject json) {
        super(json);
    }

    public String getAccessToken() {
        return json.optString("access_token");
    }

    public String getRefreshToken() {
        return json.optString("refresh_token");
    }
}
