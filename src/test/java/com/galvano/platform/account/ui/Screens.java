/*
 * Helpers that step through hosted screens in Robolectric. open builds the activity that another
 * activity last started for a result, close hands that screen's result back to its starter, and
 * the view lookups prefer the views of the top fragment. A static map links each opened screen to
 * its start intent, so open must come before close for the same screen, and close removes the
 * entry. click and close both idle the main looper, so posted work runs before the test reads
 * state.
 */
package com.galvano.platform.account.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.galvano.platform.common.JR;
import com.galvano.test.Host;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Drives the hosted screens as the host and a user would. */
final class Screens {
    /**
     * An entry lives from open to close. A screen that is opened but never closed stays here for
     * the rest of the run.
     */
    private static final Map<Activity, Intent> intents = new HashMap<>();

    private Screens() {
    }

    /** Launches the activity that {@code from} last started for a result. */
    static <T extends Activity> T open(Activity from, Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        // Fails the test rather than building the wrong class. getNextStartedActivityForResult
        // takes that start off the queue, so each start can be opened only once.
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, started.intent).setup().get();
        intents.put(screen, started.intent);
        return screen;
    }

    /** Waits until {@code screen} finishes, then hands its result back to {@code from}. */
    static void close(Activity from, Activity screen) {
        // Waiting for isFinishing also covers screens that finish from posted work. The stored
        // start intent is passed back so the starter can match the result to its request.
        Host.await(screen::isFinishing);
        ShadowActivity s = shadowOf(screen);
        shadowOf(from).receiveResult(intents.remove(screen), s.getResultCode(), s.getResultIntent());
        idle();
    }

    /** The view in the top fragment, else in the activity (a replaced fragment may still be animating out). */
    static View view(Activity a, String id) {
        if (a instanceof FragmentActivity) {
            List<Fragment> fragments = ((FragmentActivity) a).getSupportFragmentManager().getFragments();
            // Walks from the last fragment backwards and skips fragments with no view. This way a
            // fragment that is being replaced cannot hide a newer view with the same id. If no
            // fragment has the view, the lookup falls back to the activity's own views.
            for (int i = fragments.size() - 1; i >= 0; i--) {
                View root = fragments.get(i).getView();
                View v = root == null ? null : root.findViewById(JR.id(id));
                if (v != null) {
                    return v;
                }
            }
        }
        return a.findViewById(JR.id(id));
    }

    static void type(Activity a, String id, String text) {
        ((TextView) view(a, id)).setText(text);
    }

    static void click(Activity a, String id) {
        view(a, id).performClick();
        idle();
    }

    static String text(Activity a, String id) {
        return ((TextView) view(a, id)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
