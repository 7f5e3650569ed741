/*
 * Base for every model: holds one reply JSON object, never null, and lets the same data be read
 * again as a subclass through reflection or be unwrapped from a nested key.
 */
package com.galvano.platform.account.model.common;

import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.model.annotation.InnerObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model over a JSON object of a platform-server reply.
 */
public class JoypleObject {

    /**
     * cast passes this same object to the new model, so models cast from one another share the
     * JSON.
     */
    protected final JSONObject json;

    public JoypleObject(JSONObject json) {
        this.json = json == null ? new JSONObject() : json;
    }

    /** The same JSON read as another model. */
    public <T extends JoypleObject> T cast(Class<T> cls) {
        try {
            // Needs a public constructor taking a JSONObject; any reflection failure becomes a
            // JoypleRuntimeException, and the original cause is not attached.
            return cls.getConstructor(JSONObject.class).newInstance(json);
        } catch (Exception e) {
            throw new JoypleRuntimeException("Unable cast: " + cls.getName());
        }
    }

    /** The nested object named by the class's InnerObject key, read as that model. */
    public <T extends JoypleObject> T getInnerObject(Class<T> cls) {
        // A missing nested key gives the model over an empty object, not null.
        return new JoypleObject(json.optJSONObject(cls.getAnnotation(InnerObject.class).value())).cast(cls);
    }

    /** A copy of this object's JSON. */
    public JSONObject getInnerJSONObject() {
        try {
            // Round-trips through text, so callers can change the copy without touching this
            // model.
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
