/*
 * Holds the push state shared by the whole SDK: a ResultReceiver that stores the FCM token as a
 * RegistrationID, a foreground flag driven by activity lifecycle callbacks, and the Application
 * those callbacks are registered on. initialize must run first, because getReceiver returns null
 * until then and the token stays null until the receiver gets a result. Server calls go through
 * request and call, which add the push host URL and game code and turn key/value varargs into
 * parameters. Each local push pairs an AlarmManager broadcast keyed by eventID with an id saved in
 * shared preferences.
 */
package com.galvano.platform.push;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.JoypleSharedPreferenceManager;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.JoypleUtil;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.json.JSONObject;

/**
 * Push messages: the FCM token (through getReceiver), its registration and on/off status on the
 * push host, messages to other users and local pushes scheduled with AlarmManager.
 * Push host paths: POST /token/register, POST /status/update, GET /status/info, POST /message/send.
 */
public class JoyplePushService {
    private static final String TAG = JoypleUtil.GetClassTagName(JoyplePushService.class);

    public enum PUSH_STATUS {
        /**
         * The int is what /status/update sends as push_status and what requestPushStatus maps
         * back.
         */
        PUSH_OFF(0), PUSH_ON(1);

        private final int value;

        PUSH_STATUS(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Its results arrive through a main-looper Handler, so mRegistrationID is written on the main
     * thread.
     */
    private ResultReceiver mReceiver;
    private RegistrationID mRegistrationID;
    private Application mApplication;
    private boolean mForeground;

    /**
     * The JVM loads this holder once, on the first getInstance call, which makes creation lazy and
     * thread-safe.
     */
    private static final class JoyplePushServiceHolder {
        static final JoyplePushService instance = new JoyplePushService();
    }

    public static JoyplePushService getInstance() {
        return JoyplePushServiceHolder.instance;
    }

    /** Creates the token receiver, follows the app's activities for IsForeground and starts Firebase. */
    public void initialize(Activity activity, JoypleResultCallback<Void> callback) {
        if (activity == null) {
            if (callback != null) callback.onResult(JoypleResult.<Void>getFailResult(-500, "ACTIVTY_IS_NULL"));
            return;
        }
        if (mReceiver == null) {
            mReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    JoypleLogger.d(TAG + "onReceiveResult ( resultCode : %d )", resultCode);
                    // Only RESULT_OK with a bundle stores a token. Any other result clears it to
                    // null.
                    mRegistrationID = resultCode == Activity.RESULT_OK && resultData != null
                            ? new RegistrationID(RegistrationID.TYPE_FCM, resultData.getString("registration_id")) : null;
                }
            };
        }
        // Registering only when the Application changes keeps repeated initialize calls from
        // adding duplicate callbacks.
        if (mApplication != activity.getApplication()) {
            mApplication = activity.getApplication();
            mApplication.registerActivityLifecycleCallbacks(new ForegroundCallbacks());
        }
        // initialize is called from a live activity, so the app counts as in front before any
        // resume arrives.
        mForeground = true;
        FirebaseApp.initializeApp(activity);
        if (callback != null) callback.onResult(JoypleResult.getSuccessResult());
    }

    /** Starts Firebase with this sender id when the app's resources did not configure it. */
    public void setFcmSenderId(Activity activity, String fcmSenderId) {
        // Does nothing once any FirebaseApp exists, whether it came from resources or an earlier
        // call.
        if (FirebaseApp.getApps(activity).isEmpty()) {
            FirebaseApp.initializeApp(activity, new FirebaseOptions.Builder()
                    .setGcmSenderId(fcmSenderId).setApplicationId(activity.getPackageName()).build());
        }
    }

    public void setNotificationIconStyle(Activity activity, String smallIcon, String largeIcon) {
        JoypleSharedPreferenceManager.setNotificationIconName(activity, smallIcon, largeIcon);
    }

    /** null until Firebase has handed a token to JoypleFcmService. */
    public RegistrationID getRegistrationID() {
        return mRegistrationID;
    }

    public ResultReceiver getReceiver() {
        return mReceiver;
    }

    public boolean IsForeground() {
        return mForeground;
    }

    /** Registers the current token (null pushToken) for userKey. */
    public void requestRegisterPushToken(String userKey, JoypleResultCallback<Void> callback) {
        // With no token yet this passes null. The overload then fails with PUSH_TOKEN_IS_NULL
        // without contacting the server.
        requestRegisterPushToken(userKey, mRegistrationID == null ? null : mRegistrationID.getRegistrationID(), callback);
    }

    public void requestRegisterPushToken(String userKey, String pushToken, JoypleResultCallback<Void> callback) {
        if (pushToken == null || pushToken.isEmpty()) {
            if (callback != null) callback.onResult(JoypleResult.<Void>getFailResult(-500, "PUSH_TOKEN_IS_NULL"));
            return;
        }
        // push_type falls back to FCM when no RegistrationID is stored, such as for a token
        // supplied by the caller.
        request(HttpMethod.POST, "/token/register", callback, "userkey", userKey, "push_token", pushToken,
                "push_type", mRegistrationID == null ? RegistrationID.TYPE_FCM : mRegistrationID.getType());
    }

    public void requestUpdatePushStatus(PUSH_STATUS status, JoypleResultCallback<Void> callback) {
        // Sends an empty push_token when no token is stored. PUSH_OFF goes as 0, PUSH_ON as 1.
        request(HttpMethod.POST, "/status/update", callback, "push_token", token(), "push_status", status.getValue());
    }

    public void requestSendMessage(String userKey, String title, String message, JoypleResultCallback<Void> callback) {
        request(HttpMethod.POST, "/message/send", callback, "userkey", userKey, "title", title, "message", message);
    }

    public void requestPushStatus(final JoypleResultCallback<PUSH_STATUS> callback) {
        call(HttpMethod.GET, "/status/info", new JoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                if (!result.isSuccess()) {
                    callback.onResult(JoypleResult.<PUSH_STATUS>getFailResult(result.getErrorCode(), result.getErrorMessage()));
                    return;
                }
                // optInt gives 0 for a missing field, so anything but 1 reads as PUSH_OFF.
                int value = result.getContent().optInt("push_status");
                callback.onResult(JoypleResult.getSuccessResult(value == PUSH_STATUS.PUSH_ON.getValue() ? PUSH_STATUS.PUSH_ON : PUSH_STATUS.PUSH_OFF));
            }
        }, "push_token", token());
    }

    /** Shows title/content after delaySecond through JoypleLocalPushReceiver; eventID also cancels it. */
    public void sendLocalPush(Activity activity, int eventID, boolean alwaysIsShown, long delaySecond, String title, String content) {
        // Values go in as strings because JoyplePushMessage reads every key with getString. A
        // boolean extra would read back as null, which parses to false.
        Intent intent = localPushIntent(activity, eventID)
                .putExtra(JoyplePushMessage.KEY_TITLE, title)
                .putExtra(JoyplePushMessage.KEY_CONTENT, content)
                .putExtra(JoyplePushMessage.KEY_SHOW_FOREGROUND, String.valueOf(alwaysIsShown))
                .putExtra(JoyplePushMessage.KEY_NOTIFICATION_ID, String.valueOf(eventID));
        // The request code and the action both carry eventID. Reusing an id updates the extras,
        // and the alarm below replaces the earlier one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, eventID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // For example, delaySecond 60 fires at now + 60000 ms wall-clock time. RTC_WAKEUP wakes
        // the device for it.
        alarmManager(activity).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delaySecond * 1000L, pendingIntent);
        JoypleSharedPreferenceManager.addLocalPushEventID(activity, eventID);
    }

    public void cancelLocalPush(Activity activity, int eventID) {
        // Matching ignores extras, so the bare intent from localPushIntent finds the scheduled
        // one. FLAG_NO_CREATE returns null when none exists.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, eventID, localPushIntent(activity, eventID),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent != null) {
            alarmManager(activity).cancel(pendingIntent);
            pendingIntent.cancel();
        }
        // The id is dropped from the saved list even when no alarm was found.
        JoypleSharedPreferenceManager.removeLocalPushEventID(activity, eventID);
    }

    public void cancelAlllocalPush(Activity activity) {
        for (int eventID : JoypleSharedPreferenceManager.getLocalPushEventIDs(activity)) {
            cancelLocalPush(activity, eventID);
        }
    }

    private static Intent localPushIntent(Context context, int eventID) {
        // The action ends in eventID, for example the prefix plus "7", so different events never
        // match each other.
        return new Intent(context, JoypleLocalPushReceiver.class).setAction(JoypleLocalPushReceiver.ACTION + eventID);
    }

    private static AlarmManager alarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private String token() {
        // Returns "" rather than null so the push_token parameter always has a value.
        return mRegistrationID == null ? "" : mRegistrationID.getRegistrationID();
    }

    private void request(HttpMethod method, String path, final JoypleResultCallback<Void> callback, Object... params) {
        call(method, path, new JoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                if (callback == null) return;
                // Reduces the JSON result to success, or to the same error code and message. A
                // null callback is skipped.
                callback.onResult(result.isSuccess() ? JoypleResult.getSuccessResult() : JoypleResult.<Void>getFailResult(result.getErrorCode(), result.getErrorMessage()));
            }
        }, params);
    }

    private void call(HttpMethod method, String path, JoypleResultCallback<JSONObject> callback, Object... params) {
        AbstractRequest.Builder builder = new AbstractRequest.Builder(JoypleServer.getInstance().getPushServerUrl() + path)
                .method(method)
                .addParameters("gcode", GameInfoManager.GetInstance().GetGameCode());
        // params must alternate a String key and its value, for example "userkey", key. An odd
        // count reads past the end. gcode always goes first.
        for (int i = 0; i < params.length; i += 2) {
            builder.addParameters((String) params[i], params[i + 1]);
        }
        new JSONRequestRunner(builder).call(new JoypleServerResponseHandler(TAG + path, callback));
    }

    /**
     * Only resume and pause matter. Switching activities pauses one and resumes the next, so the
     * flag ends true while any activity is in front.
     */
    private final class ForegroundCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            mForeground = true;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            mForeground = false;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
