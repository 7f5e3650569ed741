/*
 * Shows a toast or an OK-only alert dialog from any thread. Both go through runOnMain, which runs
 * the work at once on the main thread and otherwise posts it to the main looper. Callers on the UI
 * thread therefore see the message shown synchronously.
 */
package com.galvano.platform.common.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows final (already localised) text to the user; safe to call from any thread.
 */
public final class MessageUtils {

    private MessageUtils() {
    }

    public static void toast(final Context context, final String message) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void alert(final Activity activity, final String message) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // The activity may have started finishing while the post was queued. A dialog
                // cannot be attached to a finishing activity's window, so the alert is dropped
                // instead.
                if (activity.isFinishing()) {
                    return;
                }
                new AlertDialog.Builder(activity).setMessage(message)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        });
    }

    private static void runOnMain(Runnable runnable) {
        // Comparing loopers detects the main thread without a Handler. Running inline here keeps
        // the order of calls made on the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            // A new Handler on the main looper is created for each post. Off-thread calls return
            // before the message appears.
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
