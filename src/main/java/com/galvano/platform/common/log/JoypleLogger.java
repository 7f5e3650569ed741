/*
 * Thin static wrapper over android.util.Log that puts one fixed tag on every message and drops
 * output unless setLogLevel was last called with DEBUG. Variants that take a format run
 * String.format with Locale.US, so numbers do not follow the device locale. eWithForce is the one
 * method that ignores the switch.
 */
package com.galvano.platform.common.log;

import android.util.Log;

import java.util.Locale;

public class JoypleLogger {
    private static String TAG = "[JoypleLog]";
    private static LogLevel LOG_LEVEL = LogLevel.RELEASE;

    /**
     * Starts true, so nothing is logged until setLogLevel(DEBUG). It is volatile so that a change
     * made on one thread is seen by logging calls on other threads.
     */
    private static volatile boolean DISABLED = true;

    /**
     * Only DEBUG turns output on; RELEASE, and also null, turns it off.
     */
    public static void setLogLevel(LogLevel level) {
        LOG_LEVEL = level;
        if (LOG_LEVEL == LogLevel.DEBUG) {
            DISABLED = false;
        } else {
            DISABLED = true;
        }
    }

    public static LogLevel getLogLevel() {
        return LOG_LEVEL;
    }

    public static void v(String format, Object... args) {
        if (DISABLED) {
            return;
        }
        // The format string is parsed even when args is empty, so a literal % in a message passed
        // to v or i needs escaping.
        Log.v(TAG, String.format(Locale.US, format, args));
    }

    public static void w(String msg) {
        if (DISABLED) {
            return;
        }
        Log.w(TAG, msg);
    }

    public static void w(String format, Object... args) {
        if (DISABLED) {
            return;
        }
        Log.w(TAG, String.format(Locale.US, format, args));
    }

    public static void d(String msg) {
        if (DISABLED) {
            return;
        }
        Log.d(TAG, msg);
    }

    public static void d(String format, Object... args) {
        if (DISABLED) {
            return;
        }
        Log.d(TAG, String.format(Locale.US, format, args));
    }

    public static void i(String format, Object... args) {
        if (DISABLED) {
            return;
        }
        Log.i(TAG, String.format(Locale.US, format, args));
    }

    public static void e(String msg) {
        if (DISABLED) {
            return;
        }
        Log.e(TAG, msg);
    }

    public static void e(String format, Object... args) {
        if (DISABLED) {
            return;
        }
        Log.e(TAG, String.format(Locale.US, format, args));
    }

    public static void e(Throwable t, String format, Object... args) {
        if (DISABLED) {
            return;
        }
        Log.e(TAG, String.format(Locale.US, format, args), t);
    }

    /**
     * Skips the DISABLED check, so this message reaches Log.e at any log level.
     */
    public static void eWithForce(String msg) {
        Log.e(TAG, msg);
    }
}
