/*
 * Broadcasts each Status to every registered StatusCallback, in registration order and
 * synchronously on the thread that calls notityStatus. The copy-on-write list lets callbacks be
 * added or removed while a notification is running, even from inside a callback; the running loop
 * keeps seeing the list as it was when it started.
 */
package com.galvano.platform.common.internal;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Broadcasts SDK status changes (policy screens, auth screen, billing events) to every registered
 * callback, on the notifying thread.
 */
public class JoypleStatusManager {
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleStatusManager.class);

    public enum Status {
        JOYPLE_POLICY_START,
        JOYPLE_POLICY_SHOW,
        JOYPLE_POLICY_END,
        JOYPLE_AUTH_SHOW,
        BILLING_GOOGLE_PENDING_SUCCESS,
        BILLING_GOOGLE_EXTERNAL_PAYMENT
    }

    public interface StatusCallback {
        void notityStatus(JoypleStatusManager.Status status);
    }

    private final List<StatusCallback> mCallbacks = new CopyOnWriteArrayList<>();

    public static JoypleStatusManager getInstance() {
        return JoypleStatusManagerHolder.instance;
    }

    private static final class JoypleStatusManagerHolder {
        public static final JoypleStatusManager instance = new JoypleStatusManager();
    }

    private JoypleStatusManager() {
    }

    public void addStatusCallback(StatusCallback callback) {
        // Null and duplicate registrations are dropped, so a callback receives each status once.
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void removeStatusCallback(StatusCallback callback) {
        mCallbacks.remove(callback);
    }

    public void notityStatus(Status status) {
        JoypleLogger.d(TAG + "notityStatus : %s", status);
        // Walks a snapshot of the list; an exception thrown by one callback propagates out and the
        // callbacks after it are not called for that status.
        for (StatusCallback callback : mCallbacks) {
            callback.notityStatus(status);
        }
    }
}
