/*
 * Calls JoypleTrackerLib's public API as a game would and checks the DW records the platform
 * server receives on its live and qa lists, plus the events handed to the analytics client. setUp
 * clears both lists, fixes the ANDROID_ID and initializes the shared singleton for the live server
 * with Firebase support. Timed behaviour is driven by tick, which advances Robolectric's clock
 * second by second and idles the tracker's own loopers. await waits for an exact number of records
 * and returns them in arrival order.
 */
package com.galvano.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.galvano.stub.server.PlatformServer;
import com.galvano.stub.server.TrackerApi;
import com.galvano.test.Host;
import com.galvano.tracker.JoypleTrackerLib.JOYPLE_TRACKER_LOG_SERVER;
import com.galvano.tracker.JoypleTrackerLib.JOYPLE_TRACKER_SUPPORT;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** JoypleTrackerLib called as a native game calls it; DW records land in the TrackerApi stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JoypleTrackerLibTest {
    private final JoypleTrackerLib tracker = JoypleTrackerLib.getInstance();
    private Activity activity;

    @Before
    public void setUp() {
        PlatformServer.get();
        // Clearing both lists keeps records sent before this test out of await's exact counts.
        records("live").clear();
        records("qa").clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The ANDROID_ID is fixed so the record's device_id can be checked as "android-1".
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
        tracker.initialize(activity, 7, 5, 22, 1234, Collections.singletonList(JOYPLE_TRACKER_SUPPORT.FIREBASE),
                JOYPLE_TRACKER_LOG_SERVER.LIVE, false);
    }

    @Test
    public void recordCarriesInitializeAndSetterProperties() throws Exception {
        // After switching to QA, the record goes to the qa list only, as the empty live list at
        // the end shows; game_id 7 and game code 1234 come from initialize.
        tracker.setLogServer(JOYPLE_TRACKER_LOG_SERVER.QA);
        tracker.setTrackerID("tracker-9");
        tracker.setGameBuildVersion("2.0.1");
        tracker.trackerEventFunnelInstallGame();

        JSONObject record = await("qa", 1).get(0);
        assertEquals(7, record.getInt("game_id"));
        assertEquals(2, record.getInt("market_id"));
        assertEquals(4, record.getInt("auth_method_id"));
        assertEquals(1234, record.getInt("joyple_game_code"));
        assertEquals(activity.getPackageName(), record.getString("package_name"));
        assertEquals("android-1", record.getString("device_id"));
        assertEquals("tracker-9", record.getString("tracker_account_id"));
        assertEquals("2.0.1", record.getString("game_build_version"));
        assertTrue(records("live").isEmpty());
    }

    @Test
    public void eachFunnelEventSendsOneDwRecordWithItsStep() throws Exception {
        tracker.trackerEventFunnelInstallGame();
        tracker.trackerEventFunnelInitializeStart();
        tracker.trackerEventFunnelDownloadStart();
        tracker.trackerEventFunnelDownloadEnd();
        tracker.trackerEventFunnelInitializeEnd();
        tracker.trackerEventFunnelPolicyStart();
        tracker.trackerEventFunnelPolicyShowUI();
        tracker.trackerEventFunnelPolicyEnd();
        tracker.trackerEventFunnelAuthStart();
        tracker.trackerEventFunnelAuthShowUI();
        tracker.trackerEventFunnelAuthEnd();
        tracker.trackerEventFunnelInGame();
        tracker.trackerEventFunnelTutorialStart();
        tracker.trackerEventFunnelTutorialEnd();
        // The KPI call sends the step id and name it is given, here 7100 "shop open"; the list
        // below also shows that records arrive in call order.
        tracker.trackerEventFunnelKpi(7100, "shop open");

        List<String> steps = new ArrayList<>();
        for (JSONObject record : await("live", 15)) {
            steps.add(record.getInt("step_id") + " " + record.getString("step_name"));
        }
        assertEquals("[1000 install game, 2000 initialize start, 2100 download start, 2200 download end, "
                + "3000 initialize end, 3700 policy start, 900000 policy ui show, 3800 policy end, "
                + "3900 auth start, 900001 login ui show, 4000 auth end, 4500 access, 5000 tutorial start, "
                + "6000 tutorial end, 7100 shop open]", steps.toString());
    }

    @Test
    public void playSessionSendsAccessRecordsAndHeartbeats() throws Exception {
        // Trace: play start sends 1:0@1, and after 302 ticks a heartbeat at 300 s has sent
        // 1:300@1. Changing to world 2 closes world 1 with the 2 s since the heartbeat, 1:2@1, and
        // opens 1:0@2. Logout after 3 more seconds sends 1:3@2, and the 5 ticks after logout add
        // nothing, since await demands exactly five.
        tracker.trackerEventChangeUserInfo(1, "s1", 10, "auth-a", "hero", "sub");
        tracker.trackerEventGamePlayStart();
        tick(302);
        tracker.trackerEventChangeUserInfo(2, "s2", 11, "auth-a", "hero", "sub");
        tick(3);
        tracker.trackerEventLogout();
        tick(5);

        List<String> access = new ArrayList<>();
        for (JSONObject record : await("live", 5)) {
            access.add(record.getInt("access_type_id") + ":" + record.getInt("play_seconds") + "@" + record.getInt("world_id"));
        }
        assertEquals("[1:0@1, 1:300@1, 1:2@1, 1:0@2, 1:3@2]", access.toString());
        // Logout also clears world_id from the shared properties.
        assertTrue(JoypleTrackerProperties.getInstance().isNull("world_id"));
    }

    @Test
    public void tickHandledAsPlayEndsStartsNoSecondTimer() throws Exception {
        Field field = JoypleTrackerLib.class.getDeclaredField("mFiveMinTimerHandler");
        field.setAccessible(true);
        // mFiveMinTimerHandler is read by reflection so a tick can be handed to it directly.
        Handler timer = (Handler) field.get(tracker);
        tracker.trackerEventChangeUserInfo(1, "s1", 10, "auth-a", "hero", "sub");
        tracker.trackerEventGamePlayStart();
        tracker.trackerEventGamePlayEnd();
        timer.handleMessage(timer.obtainMessage(0)); // a tick the timer thread took before play ended
        tracker.trackerEventGamePlayStart();
        tick(4);
        tracker.trackerEventGamePlayEnd();
        // The stray tick must not add to the next session: exactly three records are expected, the
        // third with the 4 s of the second session.
        assertEquals(4, await("live", 3).get(2).getInt("play_seconds"));
    }

    @Test
    public void recreatedMainActivityEndsPlayOnPause() throws Exception {
        Field instance = JoypleTrackerLib.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null); // a fresh process: the tracker registers with this Application
        JoypleTrackerLib fresh = JoypleTrackerLib.getInstance();
        // Initializing again with a new activity after the first is destroyed must rebind the
        // tracker, so pausing the recreated one ends play and sends its 2 s.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        fresh.initialize(first.get(), 7, 5, 22, 1234, null, JOYPLE_TRACKER_LOG_SERVER.LIVE, false);
        first.pause().stop().destroy();
        ActivityController<Activity> recreated = Robolectric.buildActivity(Activity.class).setup();
        fresh.initialize(recreated.get(), 7, 5, 22, 1234, null, JOYPLE_TRACKER_LOG_SERVER.LIVE, false);
        fresh.trackerEventChangeUserInfo(1, "s1", 10, "auth-a", "hero", "sub");
        fresh.trackerEventGamePlayStart();
        tick(2);
        recreated.pause();
        assertEquals(2, await("live", 2).get(1).getInt("play_seconds"));
    }

    @Test
    public void trackerEventReachesAnalyticsClients() {
        Map<String, Object> params = new HashMap<>();
        params.put("level", 5);
        tracker.trackerEvent("level_up", params);
        tracker.trackerEvent("tutorial_begin", null);

        List<String> events = new ArrayList<>();
        // Each event shows up as a log line under "FirebaseAnalytics"; the null map arrives as a
        // null Bundle, and the int parameter as the Bundle's value.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) events.add(item.msg);
        assertEquals("[logEvent level_up Bundle[{level=5}], logEvent tutorial_begin null]", events.toString());
    }

    @Test
    public void recordsAreDroppedWithoutNetwork() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the InGame record is dropped, not queued: once the network is
        // back, only the tutorial-end record, step 6000, arrives.
        shadowOf(cm).setActiveNetworkInfo(null);
        tracker.trackerEventFunnelInGame();
        shadowOf(cm).setActiveNetworkInfo(network);
        tracker.trackerEventFunnelTutorialEnd();

        assertEquals(6000, await("live", 1).get(0).getInt("step_id"));
        // The 300 ms pause gives a late record time to show up before the count is checked again.
        Thread.sleep(300);
        assertEquals(1, records("live").size());
    }

    private static List<JSONObject> records(String server) {
        return TrackerApi.records(PlatformServer.get(), server);
    }

    private static List<JSONObject> await(String server, int count) {
        // Waits until at least count records are there, then asserts exactly count, so a surplus
        // record fails the test.
        Host.await(() -> records(server).size() >= count);
        assertEquals(count, records(server).size());
        return records(server);
    }

    /** Advances the clock one second at a time and lets the tracker's timer thread handle each tick. */
    private static void tick(int seconds) {
        for (int i = 0; i < seconds; i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Only live loopers other than the main one are idled, each once per second, so
                // the tracker's timer thread runs messages that have come due; tick(302) makes 302
                // such rounds.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
            }
        }
    }
}
