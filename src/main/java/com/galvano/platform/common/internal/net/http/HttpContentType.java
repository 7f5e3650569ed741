/*
 * Body types AbstractRequest can send instead of its default form type; each value is the complete
 * Content-Type header.
 */
package com.galvano.platform.common.internal.net.http;

/**
 * Body type of a POST; without one the parameters go as a URL-encoded form.
 */
public enum HttpContentType {
    JSON("application/json; charset=utf-8");

    private final String mValue;

    HttpContentType(String value) {
        mValue = value;
    }

    String getValue() {
        return mValue;
    }
}
