/*
 * Two log levels, with an integer mapping where 1 gives DEBUG and any other value falls back to
 * RELEASE.
 */
package com.galvano.platform.common.log;

public enum LogLevel {
    DEBUG,
    RELEASE;

    public static LogLevel valueOf(int intLogLevel) {
        switch (intLogLevel) {
            case 1:
                return DEBUG;

            case 2:
                return RELEASE;
        }

        return RELEASE;
    }
}
