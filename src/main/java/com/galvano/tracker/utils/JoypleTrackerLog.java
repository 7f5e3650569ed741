/*
 * Wraps Log.i under the JoypleTracker tag and prints only while the static isVisibleLog flag,
 * false at start, is set.
 */
package com.galvano.tracker.utils;

import android.util.Log;

/** Console log of the tracker, shown only when initialize asks for it. */
public class JoypleTrackerLog {

    public static boolean isVisibleLog = false;

    public static void i(String msg) {
        if (isVisibleLog) {
            Log.i("JoypleTracker", msg);
        }
    }
}
