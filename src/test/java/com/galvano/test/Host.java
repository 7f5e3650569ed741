/*
 * Starts the SDK's Unity host activity under Robolectric and turns every message given to
 * UnityPlayer.listener into a JSON reply in a shared list, which reply() searches by callback_id.
 * Waiting goes through await, which polls a condition while idling the main looper, so replies
 * posted there and from background threads both get through. startAndInit and startFresh build on
 * start, and data and errorCode unpack a reply's result.
 */
package com.galvano.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.galvano.platform.unity.JoypleUnityActivity;
import com.galvano.platform.unity.plugin.CommonPlugin;
import com.galvano.stub.server.CommonApi;
import com.galvano.stub.server.PlatformServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/** Shared by the tests: the platform-server stand-in, the Unity host and the reply capture. */
public final class Host {
    public static final String SECRET = "test-secret";
    public static final int GAME_CODE = 1234;
    /** Every onComplete reply not yet taken by reply(). */
    public static final List<JSONObject> replies = new ArrayList<>();
    /**
     * email() appends this counter, so two calls within the same nanoTime reading still differ.
     */
    private static int count;

    private Host() {
    }

    public static PlatformServer server() {
        return PlatformServer.get();
    }

    /** The Unity host's JoypleUnityActivity, not yet created; every reply is captured from here on. */
    public static ActivityController<JoypleUnityActivity> host() {
        // Replies left by an earlier host are dropped, so reply() cannot match a stale one.
        synchronized (replies) {
            replies.clear();
        }
        // Messages may come from any thread, hence the lock; a message that is not JSON throws
        // AssertionError on the sending thread.
        UnityPlayer.listener = (object, method, message) -> {
            try {
                synchronized (replies) {
                    replies.add(new JSONObject(message));
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
        return Robolectric.buildActivity(JoypleUnityActivity.class);
    }

    /** Builds and resumes JoypleUnityActivity as the Unity host does, capturing every reply. */
    public static JoypleUnityActivity start() {
        return host().setup().get();
    }

    /** start(), then Init with the given market code and the branch request to the stand-in. */
    public static JoypleUnityActivity startAndInit(int market) {
        JoypleUnityActivity activity = start();
        CommonPlugin.Init(SECRET, GAME_CODE, market, 2);
        CommonPlugin.RequestJoypleServiceURL("branch", server().branchUrl());
        reply("branch");
        return activity;
    }

    /** startAndInit(1) with the common services' stand-in (notices, maintenance, policies, logs) as new. */
    public static JoypleUnityActivity startFresh() {
        server();
        CommonApi.reset();
        return startAndInit(1);
    }

    /** Idles the main looper until the reply for callbackId arrives, and takes it. */
    public static JSONObject reply(String callbackId) {
        final JSONObject[] reply = new JSONObject[1];
        // Takes the oldest queued reply whose callback_id matches and leaves the others. reply[0]
        // is overwritten by each reply looked at, but it is read only after a match.
        await(() -> {
            synchronized (replies) {
                for (Iterator<JSONObject> it = replies.iterator(); it.hasNext(); ) {
                    reply[0] = it.next();
                    if (callbackId.equals(reply[0].optString("callback_id"))) {
                        it.remove();
                        return true;
                    }
                }
            }
            return false;
        });
        return reply[0];
    }

    /** Idles the main looper until the condition holds (20 s at most); a check that throws counts as false. */
    public static void await(Callable<Boolean> condition) {
        // The condition is tested before any idling, so one that is already true returns at once.
        // Otherwise each round idles and sleeps 10 ms, giving at most about 2000 rounds in the 20
        // 000 ms limit.
        for (long end = System.currentTimeMillis() + 20000; !holds(condition); ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The sleep lets background threads move on between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static boolean holds(Callable<Boolean> condition) {
        try {
            return condition.call();
        } catch (Exception e) {
            // A check that throws, e.g. on a reply not yet there, is retried rather than failing;
            // if it keeps throwing, await ends with "condition not met".
            return false;
        }
    }

    /** The next activity that from started for a result, once it has started one. */
    public static ShadowActivity.IntentForResult started(Activity from) {
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // getNextStartedActivityForResult consumes the intent it returns, so a later call waits
        // for the next one.
        await(() -> (started[0] = shadowOf(from).getNextStartedActivityForResult()) != null);
        return started[0];
    }

    /** An e-mail address no account has yet. */
    public static String email() {
        return "u" + System.nanoTime() + (count++) + "@example.com";
    }

    /** The reply's result.data object. */
    public static JSONObject data(JSONObject reply) {
        return reply.optJSONObject("result").optJSONObject("data");
    }

    /** The reply's result.error.error_code, or 0 when there is none. */
    public static int errorCode(JSONObject reply) {
        return reply.optJSONObject("result").optJSONObject("error").optInt("error_code");
    }
}
