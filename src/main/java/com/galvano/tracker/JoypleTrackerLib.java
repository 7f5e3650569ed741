/*
 * Collects game analytics for an Android app through a lazily created singleton: initialize stores
 * game and device fields in JoypleTrackerProperties, picks the QA or live log endpoint and sets up
 * the chosen analytics clients such as Firebase. Funnel and user methods build data maps that go
 * out as DW logs over HTTPS via RequestHttpsTask, and some also forward a named event to every
 * registered client. Play start and end drive a one-second tick on a dedicated Looper thread,
 * which sends an access log at start, a heartbeat every 300 seconds and the leftover seconds at
 * end. Activity lifecycle callbacks end play when the main Activity pauses or is destroyed.
 * initialize has to run first, since the other calls use the stored Activity and play start needs
 * the timer Handler that initialize waits for.
 */
package com.galvano.tracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.galvano.tracker.analytics.IAnalytics;
import com.galvano.tracker.analytics.firebase.TrackerFirebaseAnalytics;
import com.galvano.tracker.log.LogInfo;
import com.galvano.tracker.log.LogManager;
import com.galvano.tracker.model.JoypleTrackerAccessType;
import com.galvano.tracker.model.JoypleTrackerAuthType;
import com.galvano.tracker.model.JoypleTrackerDWLogSubID;
import com.galvano.tracker.model.JoypleTrackerLogID;
import com.galvano.tracker.model.JoypleTrackerMarket;
import com.galvano.tracker.net.RequestHttpsTask;
import com.galvano.tracker.utils.DeviceInfoUtils;
import com.galvano.tracker.utils.JoypleTrackerLog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JoypleTrackerLib {

    /**
     * QA endpoint for DW logs, used when setLogServer picked QA or REVIEW, unless the system
     * property tracker.qa.uri replaces it at send time.
     */
    private static final String JOYPLE_TRACKER_QA_SERVER_URI = "https://atom-log-api-qa.sample.example/collect/v2/logs";
    /**
     * Live endpoint, used while isLiveServer is true, unless the system property tracker.live.uri
     * replaces it at send time.
     */
    private static final String JOYPLE_TRACKER_LIVE_SERVER_URI = "https://atom-log-api.sample.example/collect/v2/logs";

    /**
     * Printed by initialize through the platform log directly, so it appears even when console
     * logging is off.
     */
    public static final String JOYPLE_TRACKER_VERSION_CODE = "1.7.2";

    /**
     * Single shared tracker, created on the first getInstance call.
     */
    private static JoypleTrackerLib INSTANCE = null;
    /**
     * Set by initialize and used as the Context for network checks, HTTPS requests, alerts and
     * LogManager calls; before initialize those calls receive null.
     */
    private Activity mainActivity;

    /**
     * At most one client per support kind; the enum key keeps a kind from being set up twice
     * across repeated initialize calls.
     */
    private HashMap<JOYPLE_TRACKER_SUPPORT, IAnalytics> mAnalytics = new HashMap<>();

    /**
     * Chooses the endpoint in the DW send path; true until setLogServer picks QA or REVIEW.
     */
    private boolean isLiveServer = true;
    /**
     * True while the lifecycle callbacks are not registered: at first, and again after the main
     * Activity is destroyed.
     */
    private boolean isAppStartRequest = true;

    /**
     * True while a tick chain is running on the timer thread; changed only under the tracker's
     * lock.
     */
    private boolean isTimerEventStart = false;
    /**
     * True between trackerEventGamePlayStart and trackerEventGamePlayEnd; access start and end do
     * nothing while it is false, so user-info changes outside play send no access logs.
     */
    private boolean isEnableTimerEvent = false;
    /**
     * Created on timeThread and read on the caller's thread, hence volatile, so the wait loop in
     * initialize sees it once it is set.
     */
    private volatile Handler mFiveMinTimerHandler;
    /**
     * Seconds counted since the last access log; reset to 0 at each heartbeat and at play end.
     */
    private int accessTimeSec = 0;

    /**
     * Heartbeat period, counted in ticks of about one second each.
     */
    private static final int INTERVAL_TIME_SEC = 300; //5*60

    /**
     * Local class name of the main Activity, compared in the lifecycle callbacks so only its pause
     * and destroy end play.
     */
    private String mainActivityName;

    /**
     * Lazily creates the one instance; every later call returns the same object.
     */
    public static JoypleTrackerLib getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new JoypleTrackerLib();
        }

        return INSTANCE;
    }

    /**
     * Sets up the tracker for one main Activity. With a null Activity only the console-log flag is
     * applied and nothing else happens. A repeated call keeps the existing analytics clients and
     * does not start the timer thread, nor register lifecycle callbacks again unless the main
     * Activity was destroyed.
     */
    public void initialize(Activity mainActivity,
                           int game_id,
                           int market_id,
                           int auth_method_id,
                           int joyple_game_code,
                           List<JOYPLE_TRACKER_SUPPORT> analytics_support,
                           JOYPLE_TRACKER_LOG_SERVER target_server,
                           boolean is_show_console_log) {

        Log.i("JoypleTracker", "JOYPLE_TRACKER_VERSION_CODE : " + JOYPLE_TRACKER_VERSION_CODE);

        JoypleTrackerLog.isVisibleLog = is_show_console_log;

        this.mainActivity = mainActivity;
        if (this.mainActivity == null) {
            JoypleTrackerLog.i("Game mainActivity is NULL");
            return;
        }

        // Kept for the lifecycle callbacks, which recognize the main Activity by this name rather
        // than by reference.
        mainActivityName = this.mainActivity.getLocalClassName();

        // Runs before any DW send so the endpoint flag and the PowerDebug property are ready;
        // target_server must not be null, because switching on a null enum throws
        // NullPointerException.
        setLogServer(target_server);

        if(analytics_support != null)
        {
            // A kind listed twice still gets one client, since the map already holds it on the
            // second pass.
            for(JOYPLE_TRACKER_SUPPORT support : analytics_support) {
                if(!mAnalytics.containsKey(support)) {
                    IAnalytics client = support.getAnalyticsClient();
                    client.init(mainActivity);
                    mAnalytics.put(support, client);
                }
            }
        }

        // The HTTPS setup and lifecycle registration happen on the first initialize that reaches
        // this point, and again after the main Activity was destroyed.
        if (isAppStartRequest == true) {
            RequestHttpsTask.HttpsDefaultInit();
            this.mainActivity.getApplication().registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
            isAppStartRequest = false;
        }

        // getState is NEW only before the first start, and starting a Thread twice throws
        // IllegalThreadStateException.
        if (timeThread.getState() == Thread.State.NEW) {
            timeThread.start();
        }
        // Waits for the timer thread's Handler, so a play start right after this call finds it.
        while (mFiveMinTimerHandler == null) Thread.yield();

        JoypleTrackerLog.i("initialize::game_id=" + game_id);
        JoypleTrackerLog.i("initialize::market_id=" + market_id);
        JoypleTrackerLog.i("initialize::auth_method_id=" + auth_method_id);
        JoypleTrackerLog.i("initialize::joyple_game_code=" + joyple_game_code);
        JoypleTrackerLog.i("initialize::target_server=" + target_server);
        JoypleTrackerLog.i("initialize::show_console_log=" + is_show_console_log);
        JoypleTrackerLog.i("initialize::show_console_log=" + mainActivity);

        // Stored in JoypleTrackerProperties, where the PowerDebug checks in
        // trackerEventGamePlayStart look for game_id and market_id; market and auth ids are stored
        // after conversion through their enums.
        JoypleTrackerProperties.getInstance().set("package_name", this.mainActivity.getPackageName());
        JoypleTrackerProperties.getInstance().set("game_id", game_id);
        JoypleTrackerProperties.getInstance().set("market_id", JoypleTrackerMarket.valueOf(market_id).getMarketID());
        JoypleTrackerProperties.getInstance().set("auth_method_id", JoypleTrackerAuthType.valueOf(auth_method_id).getAuthTypeID());
        JoypleTrackerProperties.getInstance().set("joyple_game_code", joyple_game_code);
        JoypleTrackerProperties.getInstance().set("device_id", DeviceInfoUtils.getAndroidID(this.mainActivity.getBaseContext()));

        // The advertising id lookup blocks, so it runs in an AsyncTask and ad_id is written only
        // when that task succeeds; without Play services ad_id is set to null instead.
        if (isGooglePlayServicesAvailable(this.mainActivity)) {
            new GoogleAdvertisingInfoAsyncTask(this.mainActivity.getBaseContext()).execute();
        } else {
            JoypleTrackerProperties.getInstance().set("ad_id", null);
        }

        // Call summary for LogManager; it carries the raw market_id argument, not the converted
        // value stored above.
        Map<String, Object> data = new HashMap<>();
        data.put("game_id", game_id);
        data.put("market_id", market_id);
        data.put("joyple_game_code", joyple_game_code);
        data.put("show_console_log", is_show_console_log);
        data.put("application", this.mainActivity.getPackageName());
        data.put("activity", mainActivity.getClass().getName());

        LogInfo.Builder builder = new LogInfo.Builder(100, "initialize").data(data);
        LogManager.getInstance().sendLog(this.mainActivity, builder.build());
    }

    /**
     * Maps the target to the endpoint flag and the PowerDebug property: QA uses the QA endpoint
     * with PowerDebug on, so missing-field alerts can appear; REVIEW uses the QA endpoint with
     * PowerDebug off; LIVE falls to default and uses the live endpoint. It can be called again
     * later to switch.
     */
    public void setLogServer(JOYPLE_TRACKER_LOG_SERVER server) {
        JoypleTrackerLog.i("server : " + server);

        switch (server) {
            case QA:
                isLiveServer = false;
                JoypleTrackerProperties.getInstance().set("PowerDebug", true);
                break;
            case REVIEW:
                isLiveServer = false;
                JoypleTrackerProperties.getInstance().set("PowerDebug", false);
                break;
            default:
                isLiveServer = true;
                JoypleTrackerProperties.getInstance().set("PowerDebug", false);
                break;
        }
        JoypleTrackerLog.i("isLiveServer : " + isLiveServer);

        Map<String, Object> data = new HashMap<>();
        data.put("server", server);
        LogInfo.Builder builder = new LogInfo.Builder(400, "setLogServer").data(data);
        LogManager.getInstance().sendLog(mainActivity, builder.build());
    }

    /**
     * Stores the id as tracker_account_id and reports the call to LogManager; no DW log is sent
     * here.
     */
    public void setTrackerID(String tracker_id) {
        JoypleTrackerLog.i("setTrackerID : " + tracker_id);
        JoypleTrackerProperties.getInstance().set("tracker_account_id", tracker_id);

        Map<String, Object> data = new HashMap<>();
        data.put("tracker_id", tracker_id);
        LogInfo.Builder builder = new LogInfo.Builder(500, "setTrackerID").data(data);
        LogManager.getInstance().sendLog(mainActivity, builder.build());
    }

    /**
     * Stores the build version as a property and reports the call; no DW log is sent here.
     */
    public void setGameBuildVersion(String game_build_version) {
        JoypleTrackerLog.i("setGameBuildVersion : " + game_build_version);
        JoypleTrackerProperties.getInstance().set("game_build_version", game_build_version);

        Map<String, Object> data = new HashMap<>();
        data.put("game_build_version", game_build_version);
        LogInfo.Builder builder = new LogInfo.Builder(600, "setGameBuildVersion").data(data);
        LogManager.getInstance().sendLog(mainActivity, builder.build());
    }

    /**
     * Each fixed funnel method sends one DW FUNNEL log with a fixed step_id and step_name, then
     * reports the call to LogManager without data; this one is step 1000.
     */
    public void trackerEventFunnelInstallGame() {
        JoypleTrackerLog.i("trackerEventFunnelInstallGame");

        Map<Object, Object> data = new HashMap<>();
        data.put("step_id", 1000);
        data.put("step_name", "install game");

        trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), data);

        LogInfo.Builder builder = new LogInfo.Builder(700, "trackerEventFunnelInstallGame");
        LogManager.getInstance().sendLog(mainActivity, builder.build());
    }

    /**
     * Step 2000; like every funnel step it is dropped, not queued, when no network is active.
     */
    public void trackerEventFunnelInitializeStart() {
        JoypleTrackerLog.i("trackerEventFunnelInitializeStart");

        Map<Object, Object> data = new HashMap<>();
        data.put("step_id", 2000);
        data.put("step_name", "initialize start");

        trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), data);

        LogInfo.Builder builder = new LogInfo.Builder(800, "trackerEventFunnelInitializeStart");
        LogManager.getInstance().sendLog(mainActivity, builder.build());
    }

    /**
     * Step 2100, paired with step 2200 sent by trackerEventFunnelDownloadEnd.
     */
    public void trackerEventFunnelDownloadStart() {
        JoypleTrackerLog.i("trackerEventFunnelDownloadStart");

        Map<Object, Object> data = new HashMap<>();
        data.put("step_id", 2100);
        data.put("step_name", "download start");

        trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), data);

        LogInfo.Builder builder = new LogInfo.Builder(900, "trackerEventFunnelDownloadStart");
        LogManager.getInstance().sendLog(mainActivity, builder.build());
    }


    public void trackerEventFunnelDownloadEnd() {
        JoypleTrackerLog.i("trackerEventFunnelDownloadEnd");

        Map<Object, Object> data = new HashMap<>();
        data.put("step_id", 2200);
        data.put("step_name", "download end");

        trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), data);

        LogInfo.Builder builder = new LogInfo.Builder(1000, "trackerEventFunnelDownloadEnd");
        LogManager.getInstance().sendLog(mainActivity, builder.build());
    }

    public void trackerEventFunnelInitializeEnd() {
        JoypleTrackerLog.i("trackerEventFunnelInitializeEnd");

        Map<Object, Object> data = new HashMap<>();
        data.put("step_id", 3000);
        data.put("step_name", "initialize end");

        trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), data);

        LogInfo.Builder builder = new LogInfo.Builder(1100, "trackerEventFunnelInitializeEnd");
        LogManager.getInstance().sendLog(mainActivity, builder.build());
    }

    public void trackerEventFunnelPolicyStart() {
        JoypleTrackerLog.i("trackerEventFunnelPolicyStart");

        Map<Object, Object> data = new HashMap<>();
        data.put("step_id", 3700);
        data.put("step_name", "policy start");

        trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), data);

        LogInfo.Builder builder = new LogInfo.Builder(1200, "trackerEventFunnelPolicyStart");
        LogManager.getInstance().sendLog(mainActivity, builder.build());
    }

    /**
     * Uses step_id 900000, outside the 1000 to 6000 range of the other fixed steps; the login UI
     * step uses 900001.
     */
    public void trackerEventFunnelPolicyShowUI() {
        JoypleTrackerLog.i("trackerEventFunnelPolicyShowUI");

        Map<Object, Object> data = new HashMap<>();
        data.put("step_id", 900000);
        data.put("step_name", "policy ui show");

        trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), data);

        LogInfo.Builder builder = new LogInfo.Builder(1250, "trackerEventFunnelPolicyShowUI");
        LogManager.getInstance().sendLog(mainActivity, builder.build());
    }

    public void trackerEventFunnelPolicyEnd() {
        JoypleTrackerLog.i("trackerEventFunnelPolicyEnd");

        Map<Object, Object> data = new HashMap<>();
        data.put("step_id", 3800);
        data.put("step_name", "policy end");

        trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), data);

        LogInfo.Builder builder = new LogInfo.Builder(1300, "trackerEventFunnelPolicyEnd");
        LogManager.getInstance().sendLog(mainActivity, builder.build());
    }

    public void trackerEventFunnelAuthStart() {
        JoypleTrackerLog.i("trackerEventFunnelAuthStart");

        Map<Object, Object> data = new HashMap<>();
        data.put("step_id", 3900);
        data.put("step_name", "auth start");

        trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), data);

        LogInfo.Builder builder = new LogInfo.Builder(1400, "trackerEventFunnelAuthStart");
        LogManager.getInstance().sendLog(mainActivity, builder.build());
    }

    public void trackerEventFunnelAuthShowUI() {
        JoypleTrackerLog.i("trackerEventFunnelAuthShowUI");

        Map<Object, Object> data = new HashMap<>();
        data.put("step_id", 900001);
        data.put("step_name", "login ui show");

        trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), data);

        LogInfo.Builder builder = new LogInfo.Builder(1450, "trackerEventFunnelAuthShowUI");
        LogManager.getInstance().sendLog(mainActivity, builder.build());
    }

    /**
     * Besides DW step 4000, forwards a login event with null parameters to every registered
     * analytics client.
     */
    public void trackerEventFunnelAuthEnd() {
        JoypleTrackerLog.i("trackerEventFunnelAuthEnd");

        Map<Object, Object> data = new HashMap<>();
        data.put("step_id", 4000);
        data.put("step_name", "auth end");

        trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), data);
        trackerEvent("login", null);

        LogInfo.Builder builder = new LogInfo.Builder(1500, "trackerEventFunnelAuthEnd");
        LogManager.getInstance().sendLog(mainActivity, builder.build());
    }

    public void trackerEventFunnelInGame() {
        JoypleTrackerLog.i("trackerEventFunnelInGame");

        Map<Object, Object> data = new HashMap<>();
        data.put("step_id", 4500);
        data.put("step_name", "access");

        trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), data);

        LogInfo.Builder builder = new LogInfo.Builder(1600, "trackerEventFunnelInGame");
        LogManager.getInstance().sendLog(mainActivity, builder.build());
    }

    /**
     * Also forwards tutorial_begin to the analytics clients; trackerEventFunnelTutorialEnd
     * forwards tutorial_complete the same way.
     */
    public void trackerEventFunnelTutorialStart() {
        JoypleTrackerLog.i("trackerEventFunnelTutorialStart");

        Map<Object, Object> data = new HashMap<>();
        data.put("step_id", 5000);
        data.put("step_name", "tutorial start");

        trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), data);
        trackerEvent("tutorial_begin", null);

        LogInfo.Builder builder = new LogInfo.Builder(1700, "trackerEventFunnelTutorialStart");
        LogManager.getInstance().sendLog(mainActivity, builder.build());
    }

    public void trackerEventFunnelTutorialEnd() {
        JoypleTrackerLog.i("trackerEventFunnelTutorialEnd");

        Map<Object, Object> data = new HashMap<>();
        data.put("step_id", 6000);
        data.put("step_name", "tutorial end");

        trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), data);
        trackerEvent("tutorial_complete", null);

        LogInfo.Builder builder = new LogInfo.Builder(1800, "trackerEventFunnelTutorialEnd");
        LogManager.getInstance().sendLog(mainActivity, builder.build());
    }

    /**
     * Sends a caller-chosen funnel step; step_id and step_name go unchecked into the DW data and,
     * unlike the fixed steps, into the LogManager report as well.
     */
    public void trackerEventFunnelKpi(int step_id, String step_name) {
        JoypleTrackerLog.i("trackerEventFunnelKpi");
        JoypleTrackerLog.i("step_id : + " + step_id);
        JoypleTrackerLog.i("step_name : + " + step_name);

        Map<Object, Object> data = new HashMap<>();
        data.put("step_id", step_id);
        data.put("step_name", step_name);

        trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.FUNNEL.getLogSubID(), data);

        Map<String, Object> logData = new HashMap<>();
        logData.put("step_id", step_id);
        logData.put("step_name", step_name);

        LogInfo.Builder builder = new LogInfo.Builder(1900, "trackerEventFunnelKpi").data(logData);
        LogManager.getInstance().sendLog(mainActivity, builder.build());
    }

    /**
     * During play this splits the session in two: trackerAccessEnd flushes the leftover seconds
     * before the fields change, then trackerAccessStart sends a 0-second access log and restarts
     * the count. Example: a change at 120 s of play sends 120, then 0. Outside play both calls do
     * nothing and only the properties change.
     */
    public void trackerEventChangeUserInfo(int world_id, String server_name, int game_user_level, String auth_account_name, String game_account_name, String game_sub_user_name) {
        JoypleTrackerLog.i("trackerEventChangeUserInfo");

        trackerAccessEnd();

        JoypleTrackerProperties.getInstance().set("world_id", world_id);
        JoypleTrackerProperties.getInstance().set("server_name", server_name);
        JoypleTrackerProperties.getInstance().set("game_user_level", game_user_level);
        JoypleTrackerProperties.getInstance().set("auth_account_name", auth_account_name);
        JoypleTrackerProperties.getInstance().set("game_account_name", game_account_name);
        JoypleTrackerProperties.getInstance().set("game_sub_user_name", game_sub_user_name);

        trackerAccessStart();

        Map<String, Object> data = new HashMap<>();
        data.put("world_id", world_id);
        data.put("server_name", server_name);
        data.put("game_user_level", game_user_level);
        data.put("auth_account_name", auth_account_name);
        data.put("game_account_name", game_account_name);
        data.put("game_sub_user_name", game_sub_user_name);
        LogInfo.Builder builder = new LogInfo.Builder(2000, "trackerEventChangeUserInfo").data(data);
        LogManager.getInstance().sendLog(mainActivity, builder.build());
    }

    /**
     * Ends play before clearing the user fields, so the final access log is sent while they are
     * still set.
     */
    public void trackerEventLogout() {
        JoypleTrackerLog.i("trackerEventLogout");

        trackerEventGamePlayEnd();


        JoypleTrackerProperties.getInstance().set("world_id", null);
        JoypleTrackerProperties.getInstance().set("server_name", null);
        JoypleTrackerProperties.getInstance().set("game_user_level", null);
        JoypleTrackerProperties.getInstance().set("auth_account_name", null);
        JoypleTrackerProperties.getInstance().set("game_account_name", null);
        JoypleTrackerProperties.getInstance().set("game_sub_user_name", null);

        LogInfo.Builder builder = new LogInfo.Builder(2700, "trackerEventLogout");
        LogManager.getInstance().sendLog(mainActivity, builder.build());
    }

    /**
     * Starts a play session; with PowerDebug on it first shows one alert per missing property, but
     * play starts either way.
     */
    public void trackerEventGamePlayStart() {
        JoypleTrackerLog.i("trackerEventGamePlayStart");

        // powerdebug.
        if (JoypleTrackerProperties.getInstance().getBoolean("PowerDebug") == true) {
            if (JoypleTrackerProperties.getInstance().isNull("game_id")) {
                alert(mainActivity, "not found game id. you must call initialize API");
            }

            if (JoypleTrackerProperties.getInstance().isNull("market_id")) {
                alert(mainActivity, "not found market id. you must call initialize API");
            }

            if (JoypleTrackerProperties.getInstance().isNull("world_id")) {
                alert(mainActivity, "not found world id. you must call trackerEventChangeUserInfo API");
            }

            if (JoypleTrackerProperties.getInstance().isNull("server_name")) {
                alert(mainActivity, "not found server name. you must call trackerEventChangeUserInfo API");
            }

            if (JoypleTrackerProperties.getInstance().isNull("game_user_level")) {
                alert(mainActivity, "not found game user level. you must call trackerEventChangeUserInfo API!");
            }

            if (JoypleTrackerProperties.getInstance().isNull("auth_account_name")) {
                alert(mainActivity, "not found auth account name. you must call trackerEventChangeUserInfo API");
            }

            if (JoypleTrackerProperties.getInstance().isNull("game_account_name")) {
                alert(mainActivity, "not found game account name. you must call trackerEventChangeUserInfo API");
            }

            if (JoypleTrackerProperties.getInstance().isNull("game_sub_user_name")) {
                alert(mainActivity, "not found game sub user name. you must call trackerEventChangeUserInfo API");
            }
        }

        // Must be set before trackerAccessStart, which does nothing while it is false.
        isEnableTimerEvent = true;

        trackerAccessStart();

        LogInfo.Builder builder = new LogInfo.Builder(3000, "trackerEventGamePlayStart");
        LogManager.getInstance().sendLog(mainActivity, builder.build());
    }

    /**
     * Flushes the leftover seconds and then disables the timer; the order matters because
     * trackerAccessEnd does nothing once isEnableTimerEvent is false. Called outside play, it
     * sends only the LogManager report.
     */
    public void trackerEventGamePlayEnd() {
        JoypleTrackerLog.i("trackerEventGamePlayEnd");

        trackerAccessEnd();

        isEnableTimerEvent = false;

        LogInfo.Builder builder = new LogInfo.Builder(3100, "trackerEventGamePlayEnd");
        LogManager.getInstance().sendLog(mainActivity, builder.build());
    }

    /**
     * Each device getter reports the call to LogManager before returning its value.
     */
    public String getDeviceOsVersion() {
        LogInfo.Builder builder = new LogInfo.Builder(3200, "getDeviceOsVersion");
        LogManager.getInstance().sendLog(mainActivity, builder.build());
        return DeviceInfoUtils.getDeviceOSVersion();
    }

    public String getDeviceModel() {
        LogInfo.Builder builder = new LogInfo.Builder(3300, "getDeviceModel");
        LogManager.getInstance().sendLog(mainActivity, builder.build());
        return DeviceInfoUtils.getDeviceModel();
    }

    public String getDeviceUDID() {
        LogInfo.Builder builder = new LogInfo.Builder(3400, "getDeviceUDID");
        LogManager.getInstance().sendLog(mainActivity, builder.build());
        // Needs initialize first, since it reads the base context of the main Activity.
        return DeviceInfoUtils.getAndroidID(mainActivity.getBaseContext());
    }

    /**
     * Returns the id stored by the background task, or an empty string when the stored value is
     * null or JSONObject.NULL, since JSONObject.NULL.equals matches both.
     */
    public String getDeviceADID() {
        LogInfo.Builder builder = new LogInfo.Builder(3500, "getDeviceADID");
        LogManager.getInstance().sendLog(mainActivity, builder.build());
        Object adidObject = JoypleTrackerProperties.getInstance().getObject("ad_id");
        if(JSONObject.NULL.equals(adidObject))
            return "";

        return adidObject.toString();
    }

    /**
     * Forwards a named event to every registered analytics client; with none registered nothing
     * happens. params may be null, as the funnel methods pass.
     */
    public void trackerEvent(String eventName, Map<String, Object> params) {
        for(JOYPLE_TRACKER_SUPPORT support : mAnalytics.keySet()) {
            IAnalytics client = mAnalytics.get(support);
            if(client != null) {
                client.logEvent(eventName, params);
            }
        }
    }

    /**
     * Sends one DW log: PowerDebug alerts for non-positive ids only warn, then the call returns
     * without sending when offline, when log_id is not DW, or when the sub id yields no JSON;
     * otherwise RequestHttpsTask posts it to the endpoint chosen by isLiveServer. No retry happens
     * in this method.
     */
    private void trackerEvent(int log_id, int log_sub_id, Map<Object, Object> data) {
        if (JoypleTrackerProperties.getInstance().getBoolean("PowerDebug") == true && mainActivity != null) {
            if (log_id <= 0) {
                alert(mainActivity, "no log_id");
            }

            if (log_sub_id <= 0) {
                alert(mainActivity, "no log_sub_id");
            }
        }

        // A null mainActivity counts as offline, so nothing is sent before initialize.
        if (!isConnectedNetwork(mainActivity)) {
            JoypleTrackerLog.i("isConnectedNetwork False");
            return;
        }

        // DW 외 로그 타입.
        if(log_id != JoypleTrackerLogID.DW.getLogID()) {
            JoypleTrackerLog.i("정의되지 않은 log id 사용.");
            return;
        }

        try {
            // The sub id's enum builds the JSON payload from log_id and data; a null result stops
            // the send.
            JSONObject log = JoypleTrackerDWLogSubID.valueOf(log_sub_id).getTrackerLog(log_id, data);

            if(log == null) {
                JoypleTrackerLog.i("DW에 정의되지 않은 log sub id 사용.");
                return;
            }

            // When the system property is set, its value replaces the built-in endpoint at each
            // send without changing the constants.
            if (isLiveServer)
                RequestHttpsTask.Request(mainActivity, System.getProperty("tracker.live.uri", JOYPLE_TRACKER_LIVE_SERVER_URI), true, log);
            else
                RequestHttpsTask.Request(mainActivity, System.getProperty("tracker.qa.uri", JOYPLE_TRACKER_QA_SERVER_URI), true, log);

        } catch (JSONException e) {
            JoypleTrackerLog.i("extend trackEvent::JSONException=" + e.toString());
        }
    }

    /**
     * Returns true whenever an active network entry exists; a null Context or no active network
     * gives false.
     */
    private boolean isConnectedNetwork(Context context) {
        if (context == null) {
            return false;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = cm.getActiveNetworkInfo();

        if (networkinfo != null) {
            return true;
        }

        return false;
    }

    /**
     * Dedicated Looper thread that owns mFiveMinTimerHandler; initialize starts it once and
     * nothing in this class stops it.
     */
    private Thread timeThread = new Thread(new Runnable() {
        @Override
        public void run() {
            // Looper.prepare must come before creating the Handler, which binds to this thread's
            // Looper.
            Looper.prepare();

            // Each message is one tick of about one second. A tick counts and posts the next one
            // only while isTimerEventStart is set and no newer tick is pending, so a tick handled
            // while play ends or restarts on the UI thread starts no second chain. Ticks hold
            // the tracker's lock, as trackerAccessStart and trackerAccessEnd do.
            mFiveMinTimerHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    synchronized (JoypleTrackerLib.this) {
                        if (!isTimerEventStart || hasMessages(0)) {
                            return;
                        }
                        // Example: the 300th tick sends a heartbeat with play_seconds 300 and
                        // resets to 0, so 650 s of play sends 0, 300, 300, then 50 at play end.
                        accessTimeSec++;
                        if (accessTimeSec == INTERVAL_TIME_SEC) {
                            trackerAccess(accessTimeSec);
                            accessTimeSec = 0;
                        }
                        JoypleTrackerLog.i("ACCESS TIMER::" + accessTimeSec);
                        // Schedules the next tick about a second later; the chain stops when
                        // trackerAccessEnd removes the pending message.
                        mFiveMinTimerHandler.sendEmptyMessageDelayed(0, 1000);
                    }
                }
            };

            // Dispatches ticks until the Looper quits, which nothing here requests.
            Looper.loop();
        }
    });

    /**
     * Sends one DW ACCESS log of type HEARTBEAT with the given seconds: 0 at session start, 300
     * per interval, and the remainder at session end.
     */
    private void trackerAccess(int play_seconds) {

        Map<Object, Object> data = new HashMap<>();
        data.put("access_type_id", JoypleTrackerAccessType.HEARTBEAT.getAccessTypeID());
        data.put("play_seconds", play_seconds);

        trackerEvent(JoypleTrackerLogID.DW.getLogID(), JoypleTrackerDWLogSubID.ACCESS.getLogSubID(), data);
    }

    /**
     * Opens a timer session only during play and only when none is running; the lock is shared
     * with the tick handler. It needs mFiveMinTimerHandler, which initialize waits for.
     */
    private synchronized void trackerAccessStart() {
        if (isEnableTimerEvent && !isTimerEventStart) {
            isTimerEventStart = true;
            trackerAccess(0);

            mFiveMinTimerHandler.sendEmptyMessageDelayed(0, 1000);
        }
    }

    /**
     * Closes the session: removes the pending tick, sends the leftover seconds if any, then resets
     * the counter; a remainder of 0, as right after a heartbeat, sends nothing.
     */
    private synchronized void trackerAccessEnd() {
        if (isEnableTimerEvent && isTimerEventStart) {

            JoypleTrackerLog.i("PlayEnd::accessTimeSec=" + accessTimeSec);
            // Drops the pending tick so the repeating chain stops.
            mFiveMinTimerHandler.removeMessages(0);

            if (accessTimeSec > 0) {
                trackerAccess(accessTimeSec);
            }

            accessTimeSec = 0;
            isTimerEventStart = false;
        }
    }

    /**
     * Shows a non-cancelable dialog with one OK button through runOnUiThread, so it can be called
     * from any thread; a null Activity shows nothing.
     */
    private void alert(final Activity activity, final String message) {
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle("JoypleTracker")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .setCancelable(false)
                        .create();
                dialog.show();
            }
        });
    }

    /**
     * Class.forName checks that the Play services class is present before it is used; a missing
     * class or any status other than SUCCESS gives false.
     */
    private boolean isGooglePlayServicesAvailable(Context context) {
        try {
            Class.forName("com.google.android.gms.common.GoogleApiAvailability");
            int statusCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            if (statusCode == ConnectionResult.SUCCESS) {
                return true;
            }
        } catch (ClassNotFoundException e) {
            return false;
        }

        return false;
    }

    /**
     * Looks up the advertising id off the main thread and stores it as ad_id; the weak reference
     * lets the Context be collected before the task runs.
     */
    private static class GoogleAdvertisingInfoAsyncTask extends AsyncTask<Object, Object, AdvertisingIdClient.Info> {

        private WeakReference<Context> mContext;

        GoogleAdvertisingInfoAsyncTask(Context ctx) {
            this.mContext = new WeakReference<Context>(ctx);
        }

        @Override
        protected AdvertisingIdClient.Info doInBackground(Object... params) {
            AdvertisingIdClient.Info adInfo = null;

            try {
                // A collected Context ends the task without storing anything.
                if (mContext.get() == null) {
                    return null;
                }

                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext.get());
                String adid = adInfo.getId();

                JoypleTrackerProperties.getInstance().set("ad_id", adid);

                JoypleTrackerLog.i("initialize::GoogleAdvertisingInfoAsyncTask adid=" + adid);
            } catch (IOException exception) {
                JoypleTrackerLog.i("initialize::GoogleAdvertisingInfoAsyncTask Exception=" + exception);
            } catch (GooglePlayServicesNotAvailableException exception) {
                JoypleTrackerLog.i("initialize::GoogleAdvertisingInfoAsyncTask Exception=" + exception);
            } catch (GooglePlayServicesRepairableException exception) {
                JoypleTrackerLog.i("initialize::GoogleAdvertisingInfoAsyncTask Exception=" + exception);
            }

            // After any of the caught exceptions ad_id is left unchanged; the returned value is
            // null unless the lookup itself returned before the failure.
            return adInfo;
        }
    }

    /**
     * Registered on the Application in initialize, so it sees every Activity of the app; each
     * callback reports to LogManager with the main Activity as Context, whichever Activity
     * triggered it.
     */
    private Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            JoypleTrackerLog.i("onActivityCreated");
            LogInfo.Builder builder = new LogInfo.Builder(0, "onActivityCreated");
            LogManager.getInstance().sendLog(mainActivity, builder.build());
        }

        @Override
        public void onActivityStarted(Activity activity) {
            JoypleTrackerLog.i("onActivityStarted");
            LogInfo.Builder builder = new LogInfo.Builder(0, "onActivityStarted");
            LogManager.getInstance().sendLog(mainActivity, builder.build());
        }

        @Override
        public void onActivityResumed(Activity activity) {
            JoypleTrackerLog.i("onActivityResumed");
            LogInfo.Builder builder = new LogInfo.Builder(0, "onActivityResumed");
            LogManager.getInstance().sendLog(mainActivity, builder.build());
        }

        @Override
        public void onActivityPaused(Activity activity) {
            JoypleTrackerLog.i("onActivityPaused");
            // Only the main Activity's pause ends play; resuming does not start it again, so the
            // game has to call trackerEventGamePlayStart once more.
            if(activity.getLocalClassName().equals(mainActivityName))
                trackerEventGamePlayEnd();

            LogInfo.Builder builder = new LogInfo.Builder(0, "onActivityPaused");
            LogManager.getInstance().sendLog(mainActivity, builder.build());
        }

        @Override
        public void onActivityStopped(Activity activity) {
            JoypleTrackerLog.i("onActivityStopped");
            LogInfo.Builder builder = new LogInfo.Builder(0, "onActivityStopped");
            LogManager.getInstance().sendLog(mainActivity, builder.build());

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            JoypleTrackerLog.i("onActivitySaveInstanceState");
            LogInfo.Builder builder = new LogInfo.Builder(0, "onActivitySaveInstanceState");
            LogManager.getInstance().sendLog(mainActivity, builder.build());
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            JoypleTrackerLog.i("onActivityDestroyed");
            // Ends play and unregisters only for the main Activity; the destruction of any other
            // Activity is just reported.
            if(activity.getLocalClassName().equals(mainActivityName)) {
                trackerEventGamePlayEnd();
                mainActivity.getApplication().unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
                // The next initialize (the recreated main Activity's) registers them again.
                isAppStartRequest = true;
            }

            LogInfo.Builder builder = new LogInfo.Builder(0, "onActivityDestroyed");
            LogManager.getInstance().sendLog(mainActivity, builder.build());
        }
    };

    /**
     * Returns the Activity from the last initialize, null before it or after a call with null.
     */
    public Activity getMainActivity() {
        return mainActivity;
    }

    /**
     * True until setLogServer selects QA or REVIEW.
     */
    public boolean getIsLive() {
        return  isLiveServer;
    }

    /**
     * Log target passed to initialize or setLogServer; REVIEW shares the QA endpoint but keeps
     * PowerDebug off.
     */
    public enum JOYPLE_TRACKER_LOG_SERVER {
        QA,
        REVIEW,
        LIVE
    }

    /**
     * Analytics backends the game may enable; each constant builds a new client, which initialize
     * then sets up with the main Activity.
     */
    public enum JOYPLE_TRACKER_SUPPORT {
        FIREBASE {
            @Override
            IAnalytics getAnalyticsClient() {
                return new TrackerFirebaseAnalytics();
            }
        };

        /**
         * Every constant has to override this to supply its own client.
         */
        abstract IAnalytics getAnalyticsClient();
    }
}
