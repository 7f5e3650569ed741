/*
 * Holds one request built through Builder and tells JSONRequestRunner how to send it: the URL,
 * with parameters appended for a GET, the content type, and the POST body. Parameters from
 * addParameters and a whole-body JSON object from params may both be set; getBody merges them, and
 * an added parameter wins on a key clash. The Builder defaults to GET with a form body.
 */
package com.galvano.platform.common.internal.net.http;

import com.galvano.platform.common.utils.CodecUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One platform-server request: URL, method, parameters and body type, made through its Builder.
 */
public class AbstractRequest {
    private static final String FORM_TYPE = "application/x-www-form-urlencoded; charset=utf-8";

    private final String mUrl;
    private final HttpMethod mMethod;
    private final Map<String, Object> mParameters;
    private final JSONObject mJsonParams;
    private final HttpContentType mContentType;

    private AbstractRequest(Builder builder) {
        mUrl = builder.mUrl;
        mMethod = builder.mMethod;
        // The parameter map is copied in insertion order, so later Builder calls do not change a
        // built request; the JSON object is kept by reference.
        mParameters = new LinkedHashMap<>(builder.mParameters);
        mJsonParams = builder.mJsonParams;
        mContentType = builder.mContentType;
    }

    HttpMethod getMethod() {
        return mMethod;
    }

    /** The URL, with the parameters in the query string for a GET. */
    String getUrl() throws UnsupportedEncodingException {
        // A POST, or a GET without added parameters, uses the URL unchanged; the JSON object never
        // goes into a query string.
        if (mMethod != HttpMethod.GET || mParameters.isEmpty()) {
            return mUrl;
        }
        // Joins with "&" when the URL already has a query; "/p?a=1" with b = "x y" gives
        // "/p?a=1&b=x+y".
        return mUrl + (mUrl.contains("?") ? "&" : "?") + CodecUtils.encodeURLParameters(mParameters);
    }

    String getContentType() {
        // Without a content type the body is sent as a URL-encoded form.
        return mContentType == null ? FORM_TYPE : mContentType.getValue();
    }

    /** The POST body: the JSON object (plus added parameters) for JSON, else the encoded form. */
    String getBody() throws UnsupportedEncodingException, JSONException {
        if (mContentType == HttpContentType.JSON) {
            // The JSON object is re-parsed into a copy so adding parameters never changes the
            // caller's object; {"a":1} plus b = 2 gives {"a":1,"b":2}.
            JSONObject json = mJsonParams == null ? new JSONObject() : new JSONObject(mJsonParams.toString());
            for (Map.Entry<String, Object> entry : mParameters.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
            return json.toString();
        }
        // JSON keys go in first, then putAll lets an added parameter replace a JSON key of the
        // same name: {"a":1} with a = 2 encodes as "a=2".
        Map<String, Object> form = new LinkedHashMap<>();
        if (mJsonParams != null) {
            for (java.util.Iterator<String> keys = mJsonParams.keys(); keys.hasNext(); ) {
                String key = keys.next();
                form.put(key, mJsonParams.opt(key));
            }
        }
        form.putAll(mParameters);
        return CodecUtils.encodeURLParameters(form);
    }

    @Override
    public String toString() {
        return mMethod + " " + mUrl + " " + mParameters + (mJsonParams == null ? "" : " " + mJsonParams);
    }

    public static class Builder {
        private final String mUrl;
        private HttpMethod mMethod = HttpMethod.GET;
        private final Map<String, Object> mParameters = new LinkedHashMap<>();
        private JSONObject mJsonParams;
        private HttpContentType mContentType;

        public Builder(String url) {
            mUrl = url;
        }

        public Builder method(HttpMethod method) {
            mMethod = method;
            return this;
        }

        /**
         * A repeated key replaces the earlier value but keeps the key's first position in the
         * order.
         */
        public Builder addParameters(String key, Object value) {
            mParameters.put(key, value);
            return this;
        }

        /** The whole body as one JSON object. */
        public Builder params(JSONObject params) {
            mJsonParams = params;
            return this;
        }

        public Builder contentType(HttpContentType contentType) {
            mContentType = contentType;
            return this;
        }

        /**
         * Package-private, so only code in this package, such as JSONRequestRunner's constructor,
         * turns a Builder into a request.
         */
        AbstractRequest build() {
            return new AbstractRequest(this);
        }
    }
}
