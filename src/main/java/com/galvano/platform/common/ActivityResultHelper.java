/*
 * Routes activity results back to per-call listeners through one static map keyed by request code.
 * startActivityForResult registers the listener before launching, and handleOnActivityResult
 * removes it and calls it, so each listener fires at most once. Both methods lock the map, but the
 * listener itself runs outside the lock.
 */
package com.galvano.platform.common;

import android.app.Activity;
import android.content.Intent;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts activities for a result and hands each result back to the listener registered under its
 * request code. The host activity forwards its onActivityResult to handleOnActivityResult.
 */
public class ActivityResultHelper {
    private static final String TAG = JoypleUtil.GetClassTagName(ActivityResultHelper.class);

    /**
     * One listener per request code: registering again under the same code before the result
     * arrives replaces the earlier listener, which is then never called.
     */
    private static final Map<Integer, ActivityResultListener> sListeners = new HashMap<>();

    public interface ActivityResultListener {
        void onActivityResult(int resultCode, Intent data);
    }

    public static void startActivityForResult(Activity activity, int requestCode, Intent intent, ActivityResultListener listener) {
        JoypleLogger.d(TAG + "startActivityForResult requestCode : %d", requestCode);
        synchronized (sListeners) {
            sListeners.put(requestCode, listener);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /** Returns true when a listener was registered for requestCode (it is removed and called). */
    public static boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultListener listener;
        synchronized (sListeners) {
            if (!sListeners.containsKey(requestCode)) {
                return false;
            }
            // If null was registered, remove returns null; containsKey still found the key, so the
            // result counts as handled and true is returned without any call.
            listener = sListeners.remove(requestCode);
        }
        JoypleLogger.d(TAG + "handleOnActivityResult requestCode : %d resultCode : %d", requestCode, resultCode);
        if (listener != null) {
            // Called after the synchronized block ends, so the map lock is not held while listener
            // code runs.
            listener.onActivityResult(resultCode, data);
        }
        return true;
    }
}
