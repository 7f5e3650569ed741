/*
 * Keeps at most one spinner dialog per activity and lets any thread show or hide it. Both
 * showProgress and hideProgress move their work onto the activity's UI thread, where the dialog
 * map is read and changed. The map holds activities weakly, so an activity that is gone loses its
 * entry without a hide call. A second show while a dialog is up is ignored, and a hide clears the
 * entry whether or not the dialog was still visible.
 */
package com.galvano.platform.common.internal;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.galvano.platform.common.JR;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * One loading dialog per activity; show and hide may be called from any thread.
 */
public class JoypleLoadingManager {
    private final Map<Activity, JoypleLoadingDialog> mDialogs = new WeakHashMap<>();

    public static JoypleLoadingManager getInstance() {
        return JoypleLoadingHolder.INSTANCE;
    }

    public void showProgress(final Activity activity) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A finishing activity cannot host a new window, and skipping a second show keeps
                // one spinner per activity so the mapped dialog is the one a hide will dismiss.
                if (activity.isFinishing() || isLoading(activity)) {
                    return;
                }
                // Built non-cancelable, so back does not close it; hideProgress is the way it goes
                // away.
                JoypleLoadingDialog dialog = createJoypleLoadingDialog(activity, false);
                mDialogs.put(activity, dialog);
                dialog.show();
            }
        });
    }

    public void hideProgress(final Activity activity) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removing before dismissing means a repeated hide finds nothing and does nothing,
                // and a dialog already dismissed elsewhere is still dropped from the map.
                JoypleLoadingDialog dialog = mDialogs.remove(activity);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    public boolean isLoading(Activity activity) {
        JoypleLoadingDialog dialog = mDialogs.get(activity);
        return dialog != null && dialog.isShowing();
    }

    public JoypleLoadingDialog createJoypleLoadingDialog(Activity activity, boolean cancelable) {
        return new JoypleLoadingDialog(activity, cancelable);
    }

    /** A borderless dialog with a spinner. */
    public static class JoypleLoadingDialog extends Dialog {
        JoypleLoadingDialog(Activity activity, boolean cancelable) {
            super(activity);
            // Window features must be requested before setContentView, so this order is required.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(JR.layout("joyple_loading_dialog"));
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setCancelable(cancelable);
        }
    }

    /**
     * The holder class is initialized on the first getInstance call, and class initialization runs
     * once, so one manager is created lazily.
     */
    private static final class JoypleLoadingHolder {
        public static final JoypleLoadingManager INSTANCE = new JoypleLoadingManager();
    }
}
