package com.galvano.test;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galvano.platform.unity.JoypleUnityActivity;
import com.galvano.platform.unity.plugin.CommonPlugin;
import com.galvano.stub.server.PlatformServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Shared by the tests: the platform-server stand-in, the Unity host and the reply capture. */
public final class Host {
    public static final String SECRET = "test-secret";
    public static final int GAME_CODE = 1234;
    /** Every onComplete reply not yet taken by reply(). */
    public static final List<JSONObject> replies = new ArrayList<>();

    private Host() {
    }

    public static PlatformServer server() {
        return PlatformServer.get();
    }

    /** Builds and resumes JoypleUnityActivity as the Unity host does, capturing every reply. */
    public static JoypleUnityActivity start() {
        synchronized (replies) {
            replies.clear();
        }
        UnityPlayer.listener = (object, method, message) -> {
            try {
                synchronized (replies) {
                    replies.add(new JSONObject(message));
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
        return Robolectric.buildActivity(JoypleUnityActivity.class).setup().get();
    }

    /** start(), then Init with the given market code and the branch request to the stand-in. */
    public static JoypleUnityActivity startAndInit(int market) {
        JoypleUnityActivity activity = start();
        CommonPlugin.Init(SECRET, GAME_CODE, market, 2);
        CommonPlugin.RequestJoypleServiceURL("branch", server().branchUrl());
        reply("branch");
        return activity;
    }

    /** Idles the main looper until the reply for callbackId arrives (10 s at most), and takes it. */
    public static JSONObject reply(String callbackId) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (replies) {
                for (Iterator<JSONObject> it = replies.iterator(); it.hasNext(); ) {
                    JSONObject reply = it.next();
                    if (callbackId.equals(reply.optString("callback_id"))) {
                        it.remove();
                        return reply;
                    }
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no reply for " + callbackId);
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
