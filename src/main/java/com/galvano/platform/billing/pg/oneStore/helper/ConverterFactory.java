/*
 * Returns a new GsonConverter on every call; no instance is cached.
 */
package com.galvano.platform.billing.pg.oneStore.helper;

/** Gives the Gson converter. */
public class ConverterFactory {
    public static Converter getConverter() {
        return new GsonConverter();
    }
}
