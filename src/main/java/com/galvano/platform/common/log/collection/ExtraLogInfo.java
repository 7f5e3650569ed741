/*
 * An immutable key and value pair; the value can be any object, and neither field is checked for
 * null.
 */
package com.galvano.platform.common.log.collection;

/**
 * One key and value written under data.error_extra of an error record.
 */
public class ExtraLogInfo {
    private final String mKey;
    private final Object mValue;

    public ExtraLogInfo(String key, Object value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public Object getValue() {
        return mValue;
    }
}
