/*
 * Lazily created singleton that writes each LogInfo, with the activity's class name when given, to
 * the tracker log.
 */
package com.galvano.tracker.log;

import android.app.Activity;

import com.galvano.tracker.utils.JoypleTrackerLog;

/** Writes each API-call record to the tracker's console log; the context may be null. */
public class LogManager {

    private static LogManager INSTANCE = null;

    public static synchronized LogManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LogManager();
        }

        return INSTANCE;
    }

    public void sendLog(Activity context, LogInfo info) {
        // Uses LogInfo.toString. A null context just omits the activity part.
        JoypleTrackerLog.i("sendLog::" + info + (context == null ? "" : " activity=" + context.getLocalClassName()));
    }
}
