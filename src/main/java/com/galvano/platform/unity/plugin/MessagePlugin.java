/*
 * Static entry points that relay push-notification calls to the JoyplePushService singleton. Calls
 * that only configure or schedule something (sender ID, icon style, local pushes) pass
 * UnityPlayer.currentActivity and return nothing. The server-backed requests take a callbackID and
 * answer later through an anonymous JoypleResultCallback. Each such callback turns the
 * JoypleResult into a UnitySendObject with code 1 on success, or code 0 plus the error code and
 * message on failure. It attaches a fixed method label and TAG, then hands the object to
 * SendUnityMessage. GetPushToken is the only call here that returns data directly, as a JSON
 * string.
 */
package com.galvano.platform.unity.plugin;

import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.push.JoyplePushService;
import com.galvano.platform.push.RegistrationID;
import com.galvano.platform.unity.UnitySendObject;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagePlugin {
    /**
     * Prefix put in front of every log format string in this class, so log lines can be traced to
     * this plugin.
     */
    private static String TAG = JoypleUtil.GetClassTagName(MessagePlugin.class);

    public static void SetFCMSenderID(String fcmSenderID){
        JoypleLogger.v(TAG + "SetFCMSenderID ( %s )", fcmSenderID);
        // The sender ID is forwarded as given with no check here, together with the current Unity
        // activity.
        JoyplePushService.getInstance().setFcmSenderId(UnityPlayer.currentActivity, fcmSenderID);
    }

    public static void SetNotificationIconStyle(String smallIcon, String largeIcon){
        JoypleLogger.v(TAG + "SetNotificationIconStyle ( smallIcon :  %s, largeIcon : %s )", smallIcon, largeIcon);
        JoyplePushService.getInstance().setNotificationIconStyle(UnityPlayer.currentActivity, smallIcon, largeIcon);
    }

    /**
     * Returns the current registration as a JSON string with "type" and "push_token" keys, or an
     * empty string when the service has no registration ID yet; callers must test for the empty
     * string before parsing.
     */
    public static String GetPushToken(){
        JoypleLogger.v(TAG + "GetPushToken ( )");
        RegistrationID registrationID = JoyplePushService.getInstance().getRegistrationID();
        if (registrationID == null)
            return "";

        // If either put throws JSONException, the error is only logged and the object built so far
        // is still returned, so the string may lack one or both keys.
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("type", registrationID.getType());
            jsonObject.put("push_token", registrationID.getRegistrationID());
        }catch (JSONException je){
            JoypleLogger.d(TAG + "JSONException = %s", je.getMessage());
        }

        return jsonObject.toString();
    }

    /**
     * Registers pushToken for userKey with the service; the answer arrives asynchronously and
     * carries callbackID back so the caller can match it to this request.
     */
    public static void RequestRegisterPushToken(final String callbackID, String userKey, String pushToken){
        JoypleLogger.v(TAG + "RequestRegisterPushToken ( callbackID : %s, userKey : %s, pushToken : %s )", callbackID, userKey, pushToken);
        JoyplePushService.getInstance().requestRegisterPushToken(userKey, pushToken, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                UnitySendObject.Builder unitySendObjectBuilder;
                // Success sends code 1 with no error fields; failure sends code 0 plus the
                // result's error code and message.
                if (result.isSuccess()) {
                    unitySendObjectBuilder = new UnitySendObject.Builder(callbackID, 1);
                } else {
                    unitySendObjectBuilder = new UnitySendObject.Builder(callbackID, 0);
                    unitySendObjectBuilder.errorCode(result.getErrorCode());
                    unitySendObjectBuilder.errorMessage(result.getErrorMessage());
                }
                // The method label is a fixed string for this entry point and is not built from
                // the arguments.
                unitySendObjectBuilder.methodName("RequestRegisterPushToken(callbackID, userKey, pushToken)");
                unitySendObjectBuilder.logTag(TAG);

                unitySendObjectBuilder.build().SendUnityMessage();
            }
        });
    }

    public static void SetPushEnabled(final String callbackID, boolean isEnable){
        JoypleLogger.v(TAG + "SetPushEnabled ( callbackID : %s, isEnable : %s )", callbackID, isEnable);
        // Maps the flag onto the service's enum, e.g. isEnable=false sends PUSH_OFF and true sends
        // PUSH_ON.
        JoyplePushService.PUSH_STATUS pushStatus = (isEnable ? JoyplePushService.PUSH_STATUS.PUSH_ON : JoyplePushService.PUSH_STATUS.PUSH_OFF);
        JoyplePushService.getInstance().requestUpdatePushStatus(pushStatus, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                UnitySendObject.Builder unitySendObjectBuilder;
                if (result.isSuccess()) {
                    unitySendObjectBuilder = new UnitySendObject.Builder(callbackID, 1);
                } else {
                    unitySendObjectBuilder = new UnitySendObject.Builder(callbackID, 0);
                    unitySendObjectBuilder.errorCode(result.getErrorCode());
                    unitySendObjectBuilder.errorMessage(result.getErrorMessage());
                }
                unitySendObjectBuilder.methodName("MessageOnOff(callbackID, isEnable)");
                unitySendObjectBuilder.logTag(TAG);
                unitySendObjectBuilder.build().SendUnityMessage();
            }
        });

    }

    /**
     * Asks the service to deliver a message with title and text to userkey; only success or
     * failure comes back, with no response data.
     */
    public static void SendToUser(final String callbackID, String userkey, String title, String message){
        JoypleLogger.v(TAG + "SendToUser ( callbackID : %s, userkey : %s, title : %s, message : %s )", callbackID, userkey, title, message);
        JoyplePushService.getInstance().requestSendMessage(userkey, title, message, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                UnitySendObject.Builder unitySendObjectBuilder;
                if (result.isSuccess()) {
                    unitySendObjectBuilder = new UnitySendObject.Builder(callbackID, 1);
                } else {
                    unitySendObjectBuilder = new UnitySendObject.Builder(callbackID, 0);
                    unitySendObjectBuilder.errorCode(result.getErrorCode());
                    unitySendObjectBuilder.errorMessage(result.getErrorMessage());
                }
                unitySendObjectBuilder.methodName("SendToUser(callbackID, userkey, title, message)");
                unitySendObjectBuilder.logTag(TAG);

                unitySendObjectBuilder.build().SendUnityMessage();
            }
        });
    }

    /**
     * Queries the current push status; on success the reply carries responseData {"status":
     * value}, where value is getValue() of the returned PUSH_STATUS, and on failure only the error
     * code and message.
     */
    public static void RequestPushStatus(final String callbackID) {
        JoypleLogger.v(TAG + "RequestPushStatus ( callbackID : %s )", callbackID);
        JoyplePushService.getInstance().requestPushStatus(new JoypleResultCallback<JoyplePushService.PUSH_STATUS>() {
            @Override
            public void onResult(JoypleResult<JoyplePushService.PUSH_STATUS> pushStatusJoypleResult) {
                UnitySendObject.Builder unitySendObjectBuilder;
                if (pushStatusJoypleResult.isSuccess()) {
                    unitySendObjectBuilder = new UnitySendObject.Builder(callbackID, 1);

                    Map<String, Object> map = new HashMap<String, Object>();
                    // getContent() is read only on the success branch, where the result holds a
                    // status.
                    map.put("status", pushStatusJoypleResult.getContent().getValue());

                    unitySendObjectBuilder.responseData(map);
                } else {
                    unitySendObjectBuilder = new UnitySendObject.Builder(callbackID, 0);
                    unitySendObjectBuilder.errorCode(pushStatusJoypleResult.getErrorCode());
                    unitySendObjectBuilder.errorMessage(pushStatusJoypleResult.getErrorMessage());
                }
                unitySendObjectBuilder.methodName("RequestPushStatus(callbackID)");
                unitySendObjectBuilder.logTag(TAG);

                unitySendObjectBuilder.build().SendUnityMessage();

            }
        });
    }

    /**
     * Schedules a local notification through the service with eventID, a delay in seconds and the
     * text; no value is returned and no callback is sent. CancelLocalPush takes the same eventID.
     */
    public static void SendLocalPush(int eventID, boolean alwaysIsShown, long delaySecond, String title, String content) {
        JoypleLogger.v(TAG + "SendLocalPush ( " +
                "eventID : %d, " +
                "alwaysIsShown : %s, " +
                "delaySecond : %d, " +
                "title : %s, " +
                "content : %s )",
                eventID,
                alwaysIsShown,
                delaySecond,
                title,
                content);

        JoyplePushService.getInstance().sendLocalPush(UnityPlayer.currentActivity, eventID, alwaysIsShown, delaySecond, title, content);
    }

    public static void CancelLocalPush(int eventID) {
        JoypleLogger.v(TAG + "CancelLocalPush ( eventID : %d )", eventID);
        // Cancels, through the service, the local push registered under eventID.
        JoyplePushService.getInstance().cancelLocalPush(UnityPlayer.currentActivity, eventID);
    }

    public static void CancelAllLocalPush() {
        JoypleLogger.v(TAG + "CancelAllLocalPush ()");
        // Cancels every local push through the service's cancel-all call; it takes no event ID.
        JoyplePushService.getInstance().cancelAlllocalPush(UnityPlayer.currentActivity);
    }

}
