/*
 * Collects a URL, parameters and encoding options. On get or post it builds a Request for the
 * active session, sends it on a RequestAsyncTask and converts the result for a JoypleAppResponse.
 * Success hands over a copy of the reply JSON, and a failure reaches onError always with an API
 * error set, either from the server or from a template chosen by the response state. Subclasses
 * can adjust the Request in prepare just before it is sent.
 */
package com.galvano.platform.account.net;

import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.core.ResponseCallback;
import com.galvano.platform.account.exception.JoypleException;

import org.json.JSONException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON request that answers with the reply's JSON object. It does not go through the
 * expired-token retry of JoypleAccountAPI.
 */
public class JoypleAppRequest {

    private final String url;
    /**
     * Insertion order is kept, so form fields are encoded in the order they were added.
     */
    private final Map<String, Object> params = new LinkedHashMap<>();
    /**
     * By default the request is API-typed, so it carries the bearer token, and it is form encoded.
     */
    private Request.RequestType requestType = Request.RequestType.API;
    private Request.BodyType bodyType = Request.BodyType.FORM;
    private Request.ContentType contentType = Request.ContentType.FORM;

    public JoypleAppRequest(String url) {
        this.url = url;
    }

    public void setRequestType(Request.RequestType requestType) {
        this.requestType = requestType;
    }

    /**
     * Replaces all parameters; null only clears them.
     */
    public void setParameter(Map<String, Object> parameter) {
        params.clear();
        if (parameter != null) params.putAll(parameter);
    }

    public void addParameter(String key, Object value) {
        params.put(key, value);
    }

    public void setBodyType(Request.BodyType bodyType) {
        this.bodyType = bodyType;
    }

    public void setContentType(Request.ContentType contentType) {
        this.contentType = contentType;
    }

    public void get(JoypleAppResponse response) {
        send(Request.Method.GET, response);
    }

    public void post(JoypleAppResponse response) {
        send(Request.Method.POST, response);
    }

    /**
     * Package-private hook with no body here; it runs after the options are copied onto the
     * Request and before it is sent.
     */
    void prepare(Request request) {
    }

    private void send(Request.Method method, final JoypleAppResponse appResponse) {
        Request request = new Request(method, JoypleSession.getActiveSession(), url, new ResponseCallback() {
            @Override
            public void onComplete(Response response) {
                try {
                    // A JSONException thrown by the caller's onComplete becomes a -500
                    // JSON_PARSE_ERROR reported through onError, so one response can reach both
                    // callbacks.
                    appResponse.onComplete(response.getJoypleObject().getInnerJSONObject(), response);
                } catch (JSONException e) {
                    response.setAPIError(JoypleException.getApiErrorJoypleObject(-500, "JSON_PARSE_ERROR"));
                    appResponse.onError(response);
                }
            }

            @Override
            public void onError(Response response) {
                // Keeps an error the server sent; otherwise NETWORK_ERROR gives -400 and any other
                // state gives -500.
                if (response.getAPIError() == null) {
                    response.setAPIError(JoypleException.getApiErrorTemplateJoypleObject(response.getState()));
                }
                appResponse.onError(response);
            }
        });
        request.setRequestType(requestType);
        request.bodyType = bodyType;
        request.contentType = contentType;
        // Request copies the map, so parameters added after sending do not change this request.
        request.setParams(params);
        prepare(request);
        new RequestAsyncTask(request).execute();
    }
}
