/*
 * Describes one call: method, URL, token type, body encoding, parameters, an optional upload file
 * and the callback. It renders headers and body on demand for RequestAsyncTask, and because
 * getHeaders reads TokenManager each time, the same object can be sent again after the tokens
 * change. The body is JSON only for a POST with a JSON body or content type; otherwise, including
 * every GET, it is form encoded, and the sender appends it to the URL for GET.
 */
package com.galvano.platform.account.net;

import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.core.ResponseCallback;
import com.galvano.platform.account.core.TokenManager;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.utils.DeviceUtilsManager;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One platform-server call. Headers are built when the request is sent, so a re-sent request
 * carries the tokens TokenManager holds at that moment:
 * X-Client-Secret and X-Device-Id on every request, "Authorization: Bearer &lt;access token&gt;" for
 * the AUTHORIZATION and API types, X-Refresh-Token for AUTHORIZATION.
 */
public class Request {

    public enum Method { GET, POST }

    /**
     * AUTHORIZATION adds both tokens, API adds only the access token, and COMMON and GUEST add
     * neither.
     */
    public enum RequestType { AUTHORIZATION, COMMON, GUEST, API }

    /**
     * Setting either this or ContentType to JSON switches both the Content-Type header and the
     * body format; see isJsonBody.
     */
    public enum BodyType { FORM, JSON }

    public enum ContentType { FORM, JSON }

    private final Method method;
    private final JoypleSession session;
    private final String uri;
    private ResponseCallback callback;
    private RequestType requestType = RequestType.API;
    /**
     * Package-private so that JoypleAppRequest can set them directly.
     */
    BodyType bodyType = BodyType.FORM;
    ContentType contentType = ContentType.FORM;
    private Map<String, Object> params = new LinkedHashMap<>();
    /**
     * When not null, the request is a multipart upload, and getHeaders leaves Content-Type for the
     * sender to set.
     */
    String filePath;

    public Request(Method method, JoypleSession session, String uri, ResponseCallback callback) {
        this.method = method;
        this.session = session;
        this.uri = uri;
        this.callback = callback;
    }

    public void setRequestType(RequestType requestType) {
        this.requestType = requestType;
    }

    public void setParams(Map<String, Object> params) {
        // Copies the given map, so caller edits after this call do not leak in; null gives an
        // empty map.
        this.params = params == null ? new LinkedHashMap<String, Object>() : new LinkedHashMap<>(params);
    }

    /**
     * Writes into the internal copy, unlike setParams.
     */
    public void appendParam(String key, Object value) {
        params.put(key, value);
    }

    /**
     * Returns the live map, not a copy; changes to it alter the next body built.
     */
    public Map<String, Object> getParams() {
        return params;
    }

    public ResponseCallback getCallbackListener() {
        return callback;
    }

    public void setCallbackListener(ResponseCallback callback) {
        this.callback = callback;
    }

    public String getApiPath() {
        return uri;
    }

    public Method getMethod() {
        return method;
    }

    boolean isJsonBody() {
        return bodyType == BodyType.JSON || contentType == ContentType.JSON;
    }

    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // String.valueOf turns a null secret into the text "null" and does not omit the header.
        headers.put("X-Client-Secret", String.valueOf(GameInfoManager.GetInstance().GetClientSecret()));
        headers.put("X-Device-Id", DeviceUtilsManager.getInstance().getJoypleDeviceId());
        String accessToken = TokenManager.getInstance().getAccessToken();
        // A null token omits the header. Example: after expiresTokens, an API request sends only
        // the secret, the device id and Content-Type.
        if ((requestType == RequestType.AUTHORIZATION || requestType == RequestType.API) && accessToken != null) {
            headers.put("Authorization", "Bearer " + accessToken);
        }
        String refreshToken = TokenManager.getInstance().getRefreshToken();
        if (requestType == RequestType.AUTHORIZATION && refreshToken != null) {
            headers.put("X-Refresh-Token", refreshToken);
        }
        // Skipped for uploads, because RequestAsyncTask sets the multipart boundary header later.
        if (filePath == null) {
            headers.put("Content-Type", isJsonBody() ? "application/json; charset=utf-8" : "application/x-www-form-urlencoded; charset=utf-8");
        }
        return headers;
    }

    /** The form or JSON text of the parameters. */
    public String getRequestBody() {
        try {
            // A JSON-typed GET falls through to form encoding, because GET parameters travel in
            // the query string.
            if (isJsonBody() && method == Method.POST) {
                JSONObject body = new JSONObject();
                // JSONObject.put with a null value removes the key, which matches the form branch
                // skipping null values.
                for (Map.Entry<String, Object> p : params.entrySet()) body.put(p.getKey(), p.getValue());
                return body.toString();
            }
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, Object> p : params.entrySet()) {
                // Example: {a=1, b=null, c="x y"} gives "a=1&c=x+y".
                if (p.getValue() == null) continue;
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(p.getValue()), "UTF-8"));
            }
            return form.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
