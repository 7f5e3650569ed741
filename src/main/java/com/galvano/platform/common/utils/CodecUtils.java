/*
 * Turns parameter maps into form-encoded strings for request query strings and bodies.
 */
package com.galvano.platform.common.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * URL form encoding of request parameters.
 */
public final class CodecUtils {

    private CodecUtils() {
    }

    /** "k1=v1&k2=v2" with UTF-8 URL encoding; null values become "". */
    public static String encodeURLParameters(Map<String, Object> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        // A null map gives "", the same as an empty one.
        if (params == null) {
            return "";
        }
        // Keeps the map's iteration order; {"a":"x y","b":null} gives "a=x+y&b=".
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            Object value = entry.getValue();
            // Keys and values are both encoded, so "&" or "=" inside them cannot split a pair;
            // non-strings pass through String.valueOf.
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8"));
        }
        return sb.toString();
    }
}
