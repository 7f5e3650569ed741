/*
 * Builds one callback message for Unity and delivers it through UnityPlayer.UnitySendMessage to
 * the onComplete method of the JoyplePluginObject game object. A Builder fixes the callback id,
 * status and keep flag and collects the optional fields; build copies them into the object, and
 * SendUnityMessage assembles the JSON. The layout is status, method_name, callback_id,
 * is_keep_callback and result, where result holds data and error, and error holds error_code and
 * error_message. Response data may come as a JSONObject, a Map or both, and the map's entries are
 * merged into the JSON object.
 */
package com.galvano.platform.unity;

import com.galvano.platform.common.log.JoypleLogger;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UnitySendObject {

    /**
     * Unity delivers UnitySendMessage by game object name and method name, so these must match the
     * receiving object in the Unity scene.
     */
    private static final String PLUGIN_NAME = "JoyplePluginObject";
    private static final String CALL_METHOD = "onComplete";

    private String callbackId;
    private Integer status;
    /**
     * Written as is_keep_callback; it stays false unless the three-argument Builder constructor is
     * used.
     */
    private boolean isKeepCallback;
    private String methodName;

    private Integer errorCode;
    private String errorMessage;

    /**
     * Both data sources are used when set: SendUnityMessage writes the map's entries into the JSON
     * object, so on a shared key the map value wins.
     */
    private Map<String, Object> responseDataMap;
    private JSONObject responseDataJSON;

    private String logTag;

//status
//	callback_id
//	is_keep_callback
//	method_name
//	result
//		error
//			error_code
//			error_message
//		data (JSONObject)


    public static class Builder {
        private final String callbackId;
        private final Integer status;
        private final boolean isKeepCallback;
        private String methodName;

        private Integer errorCode;
        private String errorMessage;

        private Map<String, Object> responseDataMap;
        private JSONObject responseDataJSON;

        private String logTag = null;

        /**
         * Only the callback id, status and keep flag are required; every other field stays null
         * unless a setter is called.
         */
        public Builder(String callbackId, Integer status) {
            this.callbackId = callbackId;
            this.status = status;
            this.isKeepCallback = false;
        }

        public Builder(String callbackId, Integer status, boolean isKeepCallback) {
            this.callbackId = callbackId;
            this.status = status;
            this.isKeepCallback = isKeepCallback;
        }

        public Builder methodName(String methodName) {
            this.methodName = methodName;
            return this;
        }

        public Builder errorCode(Integer errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public Builder errorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        /**
         * The map and JSONObject overloads set separate fields, so calling both keeps both, while
         * calling the same one twice keeps only the last value.
         */
        public Builder responseData(Map<String, Object> responseData) {
            this.responseDataMap = responseData;
            return this;
        }

        public Builder responseData(JSONObject responseData) {
            this.responseDataJSON = responseData;
            return this;
        }

        public Builder logTag(String logTag) {
            this.logTag = logTag;
            return this;
        }

        public UnitySendObject build() {
            return new UnitySendObject(this);
        }
    }

    private UnitySendObject(Builder builder) {
        callbackId = builder.callbackId;
        status = builder.status;
        isKeepCallback = builder.isKeepCallback;
        methodName = builder.methodName;
        errorCode = builder.errorCode;

        // A code of 0 counts as no error. With org.json, putting a null value removes the key, so
        // error_code is then omitted from the error object; a null status, method name, callback
        // id or message is omitted the same way.
        if (errorCode != null && errorCode == 0) {
            errorCode = null;
        }

        errorMessage = builder.errorMessage;
        responseDataJSON = builder.responseDataJSON;
        responseDataMap = builder.responseDataMap;

        logTag = builder.logTag;
    }

    public void SendUnityMessage() {
        JSONObject messageJSON = new JSONObject();
        try {
            JSONObject resultJSON = new JSONObject();
            JSONObject errorJSON = new JSONObject();

            // Creating the object here means "data" is always present. Otherwise the merge below
            // writes into the JSONObject passed to the builder, which changes the caller's object.
            if (responseDataJSON == null) {
                responseDataJSON = new JSONObject();
            }

            errorJSON.put("error_code", errorCode);
            errorJSON.put("error_message", errorMessage);

            if (responseDataMap != null)
                mapToJSON(responseDataJSON, responseDataMap);

            resultJSON.put("data", responseDataJSON);
            resultJSON.put("error", errorJSON);

            messageJSON.put("status", status);
            messageJSON.put("method_name", methodName);
            messageJSON.put("callback_id", callbackId);
            messageJSON.put("is_keep_callback", isKeepCallback);
            messageJSON.put("result", resultJSON);
        } catch (JSONException e) {
            // After a failure the message is still sent, holding only the fields put before the
            // exception, possibly none.
            JoypleLogger.d(logTag + " JSONException = %s", e.getMessage());
        }

        JoypleLogger.d(logTag + " " + methodName + " callback + " + messageJSON.toString());

        UnityPlayer.UnitySendMessage(PLUGIN_NAME, CALL_METHOD, messageJSON.toString());
    }

    /**
     * Recursive: a nested Map becomes a nested JSONObject and any other value is put as is. The
     * unchecked cast assumes nested maps use String keys. A JSONException, for example from a NaN
     * double, ends the loop and leaves the keys already written in place.
     */
    private void mapToJSON(JSONObject responseJSON, Map<String, Object> responseDataMap) {
        try {
            for(String key: responseDataMap.keySet()) {
                Object value = responseDataMap.get(key);
                if(value instanceof Map<?, ?>) {
                    JSONObject responseSubJSON = new JSONObject();
                    mapToJSON(responseSubJSON, (Map<String, Object>)value);
                    responseJSON.put(key, responseSubJSON);
                } else {
                    responseJSON.put(key, value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCallbackId() {
        return callbackId;
    }

    public Integer getStatus() {
        return status;
    }

    public String getMethodName() {
        return methodName;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * After SendUnityMessage this returns the merged object, including entries copied from the
     * map; the map itself has no getter.
     */
    public JSONObject getResponseData() {
        return responseDataJSON;
    }

    public String getLogTag() {
        return logTag;
    }
}
