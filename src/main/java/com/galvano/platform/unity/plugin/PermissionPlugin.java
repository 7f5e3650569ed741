/*
 * Static bridge from Unity to JoyplePermissionHelper for Android runtime permissions. The query
 * calls (auto-open flag, granted check, rationale check) return a boolean at once using
 * UnityPlayer.currentActivity. The four request and view calls each pass an anonymous
 * IPermissionCallback. That callback forwards the helper's overall status, per-permission array
 * and exception to the private SendMessage, together with its own method label and the caller's
 * callbackID. SendMessage is the one place that turns those values into a JSON reply with a 1 or 0
 * code, so every permission flow answers in the same shape.
 */
package com.galvano.platform.unity.plugin;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.permission.IPermissionCallback;
import com.galvano.platform.common.permission.JoyplePermissionException;
import com.galvano.platform.common.permission.JoyplePermissionHelper;
import com.galvano.platform.common.permission.PermissionStatus;
import com.galvano.platform.common.permission.RuntimePermissions;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.unity.UnityParams;
import com.galvano.platform.unity.UnitySendObject;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class PermissionPlugin {
    /**
     * Log prefix shared by every method in this class.
     */
    private static String TAG = JoypleUtil.GetClassTagName(PermissionPlugin.class);

    public static void SetAutoOpenPermissionView(boolean autoOpenPermissionView) {
        JoypleLogger.v(TAG + "SetAutoOpenPermissionView ( enabled : %s )", autoOpenPermissionView);
        // The flag is held by JoyplePermissionHelper; IsAutoOpenPermissionView reads the same
        // setting back.
        JoyplePermissionHelper.SetAutoOpenPermissionView(autoOpenPermissionView);
    }

    public static boolean IsAutoOpenPermissionView() {
        JoypleLogger.v(TAG + "IsAutoOpenPermissionView ()");
        return JoyplePermissionHelper.IsAutoOpenPermissionView();
    }

    public static boolean IsPermissionGranted(String permissionsJson) {
        JoypleLogger.v(TAG + "IsPermissionGranted ( " +
                "permissionsJson : %s )", permissionsJson);

        // The permissions argument is a JSON string passed on unchanged; this class does not parse
        // it.
        return JoyplePermissionHelper.IsPermissionGranted(UnityPlayer.currentActivity, permissionsJson);
    }

    public static boolean ShouldShowRequestPermissionRationale(String permission) {
        JoypleLogger.v(TAG + "IsPermissionGranted ( " +
                "permission : %s )", permission);

        return JoyplePermissionHelper.ShouldShowRequestPermissionRationale(UnityPlayer.currentActivity, permission);
    }

    /**
     * Requests a single permission, with enableChoice forwarded as given; the answer comes back
     * through SendMessage labelled "RequestPermission".
     */
    public static void RequestPermission(final String callbackID, String permission, boolean enableChoice) {
        JoypleLogger.v(TAG + "RequestPermission ( " +
                "callbackID : %s, " +
                "permission : %s, " +
                "enableChoiceStr : %s )",
                callbackID,
                permission,
                enableChoice);

        JoyplePermissionHelper.RequestPermission(
                UnityPlayer.currentActivity,
                permission,
                enableChoice,
                new IPermissionCallback() {
                    @Override
                    public void callback(PermissionStatus status, RuntimePermissions[] permissionArray, JoyplePermissionException e) {
                        SendMessage("RequestPermission",
                                callbackID,
                                status,
                                permissionArray,
                                e);
                    }
                }
        );
    }

    public static void ShowDetailPermissionView(final String callbackID, String data) {
        JoypleLogger.v(TAG + "ShowDetailPermissionView ( " +
                "callbackID : %s, " +
                "data : %s )",
                callbackID,
                data);

        // data is a JSON payload: "permissions" supplies the string array to show and
        // "permission_enable_choice" the choice flag.
        UnityParams params = UnityParams.parse(data);
        String[] permissions = params.getStringArray("permissions");
        boolean enableChoice = params.getBoolean("permission_enable_choice");

        JoyplePermissionHelper.ShowDetailPermissionView(
                UnityPlayer.currentActivity,
                permissions,
                enableChoice,
                new IPermissionCallback() {
                    @Override
                    public void callback(PermissionStatus status, RuntimePermissions[] permissionArray, JoyplePermissionException e) {
                        SendMessage("ShowDetailPermissionView",
                                callbackID,
                                status,
                                permissionArray,
                                e);
                    }
                }
        );
    }

    /**
     * Forwards the permission, choice flag and lDuration to the helper's snack view, then replies
     * through SendMessage when the helper calls back.
     */
    public static void ShowPermissionSnack(final String callbackID, String permission, boolean enableChoice, long lDuration) {
        JoypleLogger.v(TAG + "ShowPermissionSnack ( " +
                        "callbackID : %s, " +
                        "permission : %s, " +
                        "enableChoiceStr : %s, " +
                        "lDuration : %d )",
                callbackID,
                permission,
                enableChoice,
                lDuration);

        JoyplePermissionHelper.ShowPermissionSnack(
                UnityPlayer.currentActivity,
                permission,
                enableChoice,
                lDuration,
                new IPermissionCallback() {
                    @Override
                    public void callback(PermissionStatus status, RuntimePermissions[] permissionArray, JoyplePermissionException e) {
                        SendMessage("ShowPermissionSnack",
                                callbackID,
                                status,
                                permissionArray,
                                e);
                    }
                }
        );
    }

    /**
     * Opens the helper's application-detail settings flow for the permission and replies through
     * SendMessage when the helper calls back.
     */
    public static void ShowApplicationDetailSetting(final String callbackID, String permission) {
        JoypleLogger.v(TAG + "ShowApplicationDetailSetting ( " +
                        "callbackID : %s, " +
                        "permission : %s)",
                callbackID,
                permission);

        JoyplePermissionHelper.ShowApplicationDetailSetting(
                UnityPlayer.currentActivity,
                permission,
                new IPermissionCallback() {
                    @Override
                    public void callback(PermissionStatus status, RuntimePermissions[] permissionArray, JoyplePermissionException e) {
                        SendMessage("ShowApplicationDetailSetting",
                                callbackID,
                                status,
                                permissionArray,
                                e);
                    }
                }
        );
    }

    /**
     * Builds the reply for every permission flow: responseData holds a "permissions" object that
     * maps each RuntimePermissions simple name to its status enum name, plus the overall status
     * name. The code starts at 1 and becomes 0 only when an exception object is supplied, so a
     * non-null e marks failure whatever the status says. Example: two permissions and e == null
     * give code 1 with null errorCode and errorMessage.
     */
    private static void SendMessage(String methodName,
                                    String callbackID,
                                    PermissionStatus status,
                                    RuntimePermissions[] permissionArray,
                                    JoyplePermissionException e) {

        JSONObject responseData = new JSONObject();

        // 1 = success, 0 = failure
        int code = 1;
        String errorMessage = null;

        JSONObject permissionStatuses;
        try{
            permissionStatuses = new JSONObject();

            // JSONObject.put replaces the value of an existing key, so two entries with the same
            // simple name leave only the later status.
            for (RuntimePermissions runtimePermissions : permissionArray) {
                permissionStatuses.put(runtimePermissions.getSimplePermissionName(),
                        runtimePermissions.getStatus().name());
            }

            responseData.put("permissions", permissionStatuses);
            responseData.put("permisison_status", status.name());

        }catch (JSONException je){
            // On JSONException the error is only logged and the reply is still sent, with
            // responseData missing whatever had not been added yet.
            JoypleLogger.d(TAG + "JSONException = %s", je.getMessage());
        }

        // Integer rather than int so the success case can pass null, leaving the error code unset
        // in the builder.
        Integer errorCode = null;
        if (e != null) {
            code = 0;
            errorCode = e.getErrorCode();
            errorMessage = e.getErrorMessage();
        }

        UnitySendObject.Builder unitySendObjectBuilder = new UnitySendObject.Builder(callbackID, code);
        unitySendObjectBuilder.methodName(methodName);
        unitySendObjectBuilder.responseData(responseData);
        unitySendObjectBuilder.errorCode(errorCode);
        unitySendObjectBuilder.errorMessage(errorMessage);
        unitySendObjectBuilder.logTag(TAG);

        unitySendObjectBuilder.build().SendUnityMessage();
    }
}
