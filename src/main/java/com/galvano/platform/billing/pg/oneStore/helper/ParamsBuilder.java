/*
 * Appends pairs in call order with '&' before all but the first, and encodes nothing:
 * put("a","1").put("b","x y") gives "a=1&b=x y".
 */
package com.galvano.platform.billing.pg.oneStore.helper;

/** Builds "key=value&key=value" payment parameters. */
public class ParamsBuilder {
    private final StringBuilder mParams = new StringBuilder();

    public ParamsBuilder put(String key, String value) {
        if (mParams.length() > 0) {
            mParams.append('&');
        }
        mParams.append(key).append('=').append(value);
        return this;
    }

    public String build() {
        return mParams.toString();
    }
}
