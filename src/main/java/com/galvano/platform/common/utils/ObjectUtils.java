/*
 * Decides emptiness with one instanceof chain over text, org.json containers, collections and
 * maps.
 */
package com.galvano.platform.common.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Map;

/**
 * Emptiness check over the value types the SDK passes around.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /** True for null, an empty text, JSON object or array, collection or map. */
    public static boolean isEmpty(Object object) {
        if (object == null) {
            return true;
        }
        // CharSequence covers String and StringBuilder. Whitespace counts as content, so " " is
        // not empty.
        if (object instanceof CharSequence) {
            return ((CharSequence) object).length() == 0;
        }
        if (object instanceof JSONObject) {
            return ((JSONObject) object).length() == 0;
        }
        if (object instanceof JSONArray) {
            return ((JSONArray) object).length() == 0;
        }
        if (object instanceof Collection) {
            return ((Collection<?>) object).isEmpty();
        }
        if (object instanceof Map) {
            return ((Map<?, ?>) object).isEmpty();
        }
        // Any other type, such as a Number or Boolean, is never empty. For example, Integer 0
        // gives false.
        return false;
    }
}
