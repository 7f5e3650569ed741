/*
 * Reads the nested profile object on demand. Each getter builds new models over the stored JSON,
 * so nothing is cached and repeated calls return new instances sharing that JSON.
 */
package com.galvano.platform.account.model;

import com.galvano.platform.account.model.annotation.InnerObject;
import com.galvano.platform.account.model.common.JoypleObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The "profile" object of the profile reply, with the scopes "user_info", "services", "devices", "games". */
@InnerObject("profile")
public class JoypleProfile extends JoypleObject {

    public JoypleProfile(JSONObject json) {
        super(json);
    }

    /**
     * A missing "user_info" gives a user over an empty object, whose getUserKey then returns an
     * empty string.
     */
    public JoypleUser getUserInfo() {
        return new JoypleUser(json.optJSONObject("user_info"));
    }

    public List<JoypleService> getServices() {
        return list("services", JoypleService.class);
    }

    public List<JoypleDevice> getDevices() {
        return list("devices", JoypleDevice.class);
    }

    public List<JoypleGame> getGames() {
        return list("games", JoypleGame.class);
    }

    /**
     * Each element is wrapped and cast through the class's JSONObject constructor. A missing key
     * gives an empty list, and an element that is not an object becomes a model over an empty
     * object.
     */
    private <T extends JoypleObject> List<T> list(String key, Class<T> cls) {
        List<T> items = new ArrayList<>();
        JSONArray array = json.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(new JoypleObject(array.optJSONObject(i)).cast(cls));
        }
        return items;
    }
}
