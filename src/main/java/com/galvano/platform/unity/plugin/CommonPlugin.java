/*
 * Bridges calls from Unity scripts to the Joyple SDK's Common API and sends the results back to
 * Unity. Asynchronous methods take a callbackId from the caller and pass their arguments to
 * Joyple.Common. In the SDK callback they wrap the outcome in a UnitySendObject carrying that
 * callbackId, a status of 1 or 0, optional response data and the error code and message, then
 * deliver it with SendUnityMessage. Synchronous getters and setters return or forward values
 * directly. Within this class the only mutable static state is a one-shot flag that keeps the
 * native status listener from being registered twice, and the lifecycle methods at the end are
 * reached through a lazily built singleton.
 */
package com.galvano.platform.unity.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.galvano.platform.Joyple;
import com.galvano.platform.billing.GalvanoIabService;
import com.galvano.platform.common.JoypleActivityHelper;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.Market;
import com.galvano.platform.common.internal.JoypleStatusManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.log.LogLevel;
import com.galvano.platform.common.notice.JoypleNoticeInfos;
import com.galvano.platform.common.notice.maintenance.MaintenanceInfo;
import com.galvano.platform.common.policy.JoypleCheckUserPolicyResult;
import com.galvano.platform.common.policy.JoyplePolicyInfo;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.webview.JoypleWebViewInfo;
import com.galvano.platform.push.JoyplePushService;
import com.galvano.platform.unity.UnityCommon;
import com.galvano.platform.unity.UnitySendObject;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Unity-facing API is all static and needs no instance; the instance methods are the activity
 * lifecycle hooks at the end of the class.
 */
public class CommonPlugin extends UnityCommon {
    /**
     * Prefix for every verbose log line in this class, joined to the message text by plain string
     * concatenation before the format arguments are applied.
     */
    private static final String TAG = JoypleUtil.GetClassTagName(CommonPlugin.class);
    /**
     * Flips from false to true on the first SetNativeEventReceiver call and is never reset, so the
     * status listener is registered once per process. The callbackId captured by that first call
     * receives every later event, and callbackIds passed in later calls are only logged.
     */
    private static AtomicBoolean statusCallbackAdded = new AtomicBoolean();

    /**
     * Holder class: the JVM initializes it, and so constructs the instance, on the first
     * getInstance call, and class initialization rules guarantee a single instance even when
     * threads race.
     */
    private static final class CommonPluginHolder {
        public static final CommonPlugin instance = new CommonPlugin();
    }

    /**
     * Returns the same CommonPlugin on every call; the lifecycle methods below are invoked through
     * it.
     */
    public static CommonPlugin getInstance() {
        return CommonPluginHolder.instance;
    }

    /********************************************************************************
     * Joyple
     ********************************************************************************/
    public static void Init(String clientSecret, int gameCode, int market, int logLevel) {
        // The integer codes sent from Unity are converted to the SDK's LogLevel and Market types
        // before the call.
        final LogLevel logLevelType = LogLevel.valueOf(logLevel);
        final Market marketType = Market.ValueOf(market);
        // Hands the client secret, game code and converted enums to Joyple.Common together with
        // the activity returned by getActivity().
        Joyple.Common.Init(getActivity(), clientSecret, gameCode, marketType, logLevelType);
    }

    /********************************************************************************
     * JoypleStatusManager 이벤트 수신처리
     ********************************************************************************/
    public static void SetNativeEventReceiver(final String callbackId) {
        JoypleLogger.v(TAG + "SetNativeEventReceiver ( callbackId : %s )"
                , callbackId);
        // compareAndSet performs the check and the set as one atomic step, so even two concurrent
        // first calls add only one listener.
        if (statusCallbackAdded.compareAndSet(false, true)) {
            // The anonymous listener captures callbackId, which is why the parameter is final; it
            // outlives this call and fires whenever the status manager notifies.
            JoypleStatusManager.getInstance().addStatusCallback(new JoypleStatusManager.StatusCallback() {
                @Override
                public void notityStatus(JoypleStatusManager.Status status) {
                    // A fresh map is built per notification, so an event name from one status
                    // never carries over into the next message.
                    Map<String, Object> data = new HashMap<>();
                    // A status not matched by any case leaves the map empty, and the message below
                    // is still sent without an eventName. Example: BILLING_GOOGLE_PENDING_SUCCESS
                    // yields data {eventName: OnGooglePendingSuccess}.
                    switch(status) {
                        case JOYPLE_POLICY_START: {
                            data.put("eventName", "OnPolicyStart");
                            break;
                        }
                        case JOYPLE_POLICY_SHOW: {
                            data.put("eventName", "OnPolicyShow");
                            break;
                        }
                        case JOYPLE_POLICY_END:{
                            data.put("eventName", "OnPolicyEnd");
                            break;
                        }
                        case JOYPLE_AUTH_SHOW: {
                            data.put("eventName", "OnAuthShow");
                            break;
                        }
                        case BILLING_GOOGLE_PENDING_SUCCESS: {
                            data.put("eventName", "OnGooglePendingSuccess");
                            break;
                        }
                        case BILLING_GOOGLE_EXTERNAL_PAYMENT: {
                            data.put("eventName", "OnGoogleExternalPayment");
                            break;
                        }
                    }
                    // Every notification reports status 1; on the Unity side only the eventName in
                    // the data tells the events apart.
                    new UnitySendObject.Builder(callbackId, 1, true)
                            .methodName("SetNativeEventReceiver(callbackId)")
                            .responseData(data)
                            .logTag(TAG)
                            .build()
                            .SendUnityMessage();
                }
            });
        }
    }

    /********************************************************************************
     * ServiceURL API
     ********************************************************************************/
    // Joyple 서비스 URL 갱신요청
    public static void RequestJoypleServiceURL(final String callbackId, String branchUrl) {
        JoypleLogger.v(TAG + "RequestJoypleServiceURL ( callbackId : %s, branchUrl : %s )"
                , callbackId
                , branchUrl);
        // branchUrl is handed to the SDK unchanged. The returned JSON object becomes the message
        // data, or null when the result has none.
        Joyple.Common.RequestJoypleServiceURL(branchUrl, new JoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                // Status 1 marks success and 0 failure; error code and message are attached in
                // both cases, and Unity matches the reply to its request by callbackId.
                new UnitySendObject.Builder(callbackId, result.isSuccess() ? 1 : 0)
                        .methodName("RequestJoypleServiceURL(callbackId, branchUrl)")
                        .responseData(result.getContent())
                        .errorCode(result.getErrorCode())
                        .errorMessage(result.getErrorMessage())
                        .logTag(TAG)
                        .build()
                        .SendUnityMessage();
            }
        });
    }

    // Account Service URL 획득
    public static String GetAccountServiceURL() {
        // Pass-through getters: each returns whatever URL the SDK currently holds, with no logging
        // or network call made from this class.
        return Joyple.Common.GetAccountServiceURL();
    }

    // Conents Service URL 획득
    public static String GetConentsServiceURL() {
        return Joyple.Common. GetConentsServiceURL();
    }

    // Billing Service URL 획득
    public static String GetBillingServiceURL() {
        return Joyple.Common.GetBillingServiceURL();
    }

    // System Service URL 획득
    public static String GetSystemServiceURL() {
        return Joyple.Common.GetSystemServiceURL();
    }

    // Message Service URL 획득
    public static String GetMessageServiceURL() {
        return Joyple.Common.GetMessageServiceURL();
    }

    /********************************************************************************
     * MaintenanceInfo API
     ********************************************************************************/
    // Maintenance info 갱신요청
    public static void RequestMaintenanceInfo(final String callbackId) {
        // Passes the current activity to the SDK and replies to Unity with the maintenance info's
        // raw data.
        Joyple.Common.RequestMaintenanceInfo(getActivity(), new JoypleResultCallback<MaintenanceInfo>() {
            @Override
            public void onResult(JoypleResult<MaintenanceInfo> result) {
                new UnitySendObject.Builder(callbackId, result.isSuccess() ? 1 : 0)
                        .methodName("RequestMaintenanceInfo(callbackId)")
                        .responseData(null != result.getContent() ? result.getContent().getRawData() : null)
                        .errorCode(result.getErrorCode())
                        .errorMessage(result.getErrorMessage())
                        .logTag(TAG)
                        .build()
                        .SendUnityMessage();
            }
        });
    }

    // Maintenance Info 획득
    public static String GetMaintenanceInfo() {
        MaintenanceInfo maintenanceInfo = Joyple.Common.GetMaintenanceInfo();
        // Reads the SDK's current maintenance info synchronously; returns null when the SDK has
        // none, otherwise the raw data serialized with toString().
        if (null == maintenanceInfo) {
            return null;
        } else {
            return maintenanceInfo.getRawData().toString();
        }
    }

    // 게임 내 점검 기본 UI 출력
    public static void ShowMaintenanceInfoByUI(final String callbackId) {
        Joyple.Common.ShowMaintenanceInfoByUi(getActivity(), new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                // The callback type is Void, so only the status and error fields are sent; no
                // response data is set.
                new UnitySendObject.Builder(callbackId, result.isSuccess() ? 1 : 0)
                        .methodName("ShowMaintenanceInfoByUI(callbackId)")
                        .errorCode(result.getErrorCode())
                        .errorMessage(result.getErrorMessage())
                        .logTag(TAG)
                        .build()
                        .SendUnityMessage();
            }
        });
    }

    /********************************************************************************
     * UserPolicy API
     ********************************************************************************/
    // EURA 방침 제외 설정
    public static void SetIgnoreEura(boolean isIgnore) {
        // Setters in this section forward their flag to the SDK unchanged; nothing is stored in
        // this class.
        Joyple.Common.SetIgnoreEura(isIgnore);
    }

    // 신 정책 UI 사용 설정
    public static void SetNewPolicyUI(boolean isEnable) {
        Joyple.Common.SetNewPolicyUi(isEnable);
    }

    // 신 정책 UI 사용 여부
    public static boolean IsEnableNewPolicyUI() {
        return Joyple.Common.IsEnableNewPolicyUI();
    }
    
    // Joyple Policy URL 요청
    public static void RequestPolicyURL(final String callbackId, String language) {
        JoypleLogger.v(TAG + "RequestPolicyURL ( callbackId : %s, language : %s )"
                , callbackId
                , language);
        // language is forwarded as received, with no validation or default applied here, and the
        // resulting JSON object becomes the message data.
        Joyple.Common.RequestPolicyUrl(getActivity(), language, new JoypleResultCallback<JSONObject>() {

            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                new UnitySendObject.Builder(callbackId, result.isSuccess() ? 1 : 0)
                        .methodName("RequestPolicyURL(callbackId, language)")
                        .responseData(result.getContent())
                        .errorCode(result.getErrorCode())
                        .errorMessage(result.getErrorMessage())
                        .logTag(TAG)
                        .build()
                        .SendUnityMessage();
            }
        });
    }

    // Policy 정보 요청
    public static void RequestPolicyInfo(final String callbackId) {
        JoypleLogger.v(TAG + "RequestPolicyInfo ( callbackId : %s )"
                , callbackId);
        Joyple.Common.RequestPolicyInfo(getActivity(), new JoypleResultCallback<List<JoyplePolicyInfo>>() {

            @Override
            public void onResult(JoypleResult<List<JoyplePolicyInfo>> result) {
                // The builder gets its status and error fields first, so the message can be sent
                // whether or not policy data is attached afterwards.
                UnitySendObject.Builder builder = new UnitySendObject.Builder(callbackId, result.isSuccess() ? 1 : 0)
                                        .methodName("RequestPolicyInfo(callbackId)")
                                        .errorCode(result.getErrorCode())
                                        .errorMessage(result.getErrorMessage())
                                        .logTag(TAG);

                if( null != result.getContent() ) {
                    // 정책 정보가 있을 때만 전달
                    try {
                        // Wraps the policy list under an info key: two policies give
                        // {"info":[p1,p2]} and an empty list gives {"info":[]}, each element being
                        // that policy's getJsonData().
                        JSONObject json = new JSONObject();
                        JSONArray jsonArr = new JSONArray();
                        // Array order follows the iteration order of the list the SDK returned.
                        for(JoyplePolicyInfo policyInfo : result.getContent()) {
                            jsonArr.put(policyInfo.getJsonData());
                        }
                        json.put("info", jsonArr);
                        builder.responseData(json);
                    } catch(JSONException e) {
                    }
                }

                // If a JSONException was thrown while building, it was swallowed above, so Unity
                // still receives status and error fields but no data.
                builder.build().SendUnityMessage();
            }
        });
    }

    // 정책 UI 출력
    public static void ShowPolicyUI(final String callbackId) {
        JoypleLogger.v(TAG + "ShowPolicyUI ( callbackId : %s )"
                , callbackId);
        // Shows the policy UI from the current activity and, in the callback, reports the policy
        // list the SDK returns.
        Joyple.Common.ShowPolicyUI(getActivity(), new JoypleResultCallback<List<JoyplePolicyInfo>>() {

            @Override
            public void onResult(JoypleResult<List<JoyplePolicyInfo>> result) {
                // Same packaging as RequestPolicyInfo: status and error fields always, and an info
                // array of policy JSON only when the SDK returned a list.
                UnitySendObject.Builder builder = new UnitySendObject.Builder(callbackId, result.isSuccess() ? 1 : 0)
                                        .methodName("ShowPolicyUI(callbackId)")
                                        .errorCode(result.getErrorCode())
                                        .errorMessage(result.getErrorMessage())
                                        .logTag(TAG);

                if( null != result.getContent() ) {
                    // 정책 정보가 있을 때만 전달
                    try {
                        JSONObject json = new JSONObject();
                        JSONArray jsonArr = new JSONArray();
                        for(JoyplePolicyInfo policyInfo : result.getContent()) {
                            jsonArr.put(policyInfo.getJsonData());
                        }
                        json.put("info", jsonArr);
                        builder.responseData(json);
                    } catch(JSONException e) {
                    }
                }

                // Sent even when building the JSON failed, just without response data.
                builder.build().SendUnityMessage();
            }
        });
    }

    // 동의가 필요한 약관이 있는지 확인
    public static void CheckUserPolicy(final String callbackId) {
        JoypleLogger.v(TAG + "CheckUserPolicy ( callbackId : %s )"
                , callbackId);
        Joyple.Common.CheckUserPolicy(getActivity(), new JoypleResultCallback<JoypleCheckUserPolicyResult>() {

            @Override
            public void onResult(JoypleResult<JoypleCheckUserPolicyResult> result) {
                // The check result's raw data is sent when present; null content gives a message
                // with no data.
                new UnitySendObject.Builder(callbackId, result.isSuccess() ? 1 : 0)
                        .methodName("CheckUserPolicy(callbackId)")
                        .responseData(null != result.getContent() ? result.getContent().getRawData() : null)
                        .errorCode(result.getErrorCode())
                        .errorMessage(result.getErrorMessage())
                        .logTag(TAG)
                        .build()
                        .SendUnityMessage();
            }
        });
    }

    // 동의가 필요한 약관 전송
    public static void UpdateUserPolicy(final String callbackId, String data) {
        JoypleLogger.v(TAG + "UpdateUserPolicy ( callbackId : %s, data : %s )"
                , callbackId
                , data);
        // Starts empty; if data cannot be parsed as a JSON object, the exception is printed and
        // the empty list is still sent to the SDK.
        List<JoyplePolicyInfo> policyList = new ArrayList<>();
        try {
            // Expected shape is {"agreedPolicyList":[{...},{...}]}; each array element becomes one
            // JoyplePolicyInfo, so two elements give a two-item list.
            JSONObject json = new JSONObject(data);
            // optJSONArray returns null for a missing or non-array key, and the null test in the
            // loop condition then skips the loop, leaving the list empty.
            JSONArray jsonArray = json.optJSONArray("agreedPolicyList");
            for(int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                policyList.add(new JoyplePolicyInfo(jsonArray.optJSONObject(i)));
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }

        // The update call is made in every case with whatever list parsing produced, and its Void
        // result is reported with status and error fields only.
        Joyple.Common.UpdateUserPolicy(getActivity(), policyList, new JoypleResultCallback<Void>() {

            @Override
            public void onResult(JoypleResult<Void> result) {
                new UnitySendObject.Builder(callbackId, result.isSuccess() ? 1 : 0)
                        .methodName("UpdateUserPolicy(callbackId)")
                        .errorCode(result.getErrorCode())
                        .errorMessage(result.getErrorMessage())
                        .logTag(TAG)
                        .build()
                        .SendUnityMessage();
            }
        });
    }

    /********************************************************************************
     * JoypleNoticeInfos
     ********************************************************************************/
    // 공지 정보 요청 ( JSON/OBJECT )
    public static void RequestNoticeInfos(final String callbackId) {
        JoypleLogger.v(TAG + "RequestNoticeInfos ( callbackId : %s )"
                , callbackId);
        Joyple.Common.RequestNoticeInfos(getActivity(), new JoypleResultCallback<JoypleNoticeInfos>() {
            @Override
            public void onResult(JoypleResult<JoypleNoticeInfos> result) {
                // getRawDataWithJson supplies the message data; null content yields a message
                // without data.
                new UnitySendObject.Builder(callbackId, result.isSuccess() ? 1 : 0)
                        .methodName("RequestNoticeInfos(callbackId)")
                        .responseData(null != result.getContent() ? result.getContent().getRawDataWithJson() : null)
                        .errorCode(result.getErrorCode())
                        .errorMessage(result.getErrorMessage())
                        .logTag(TAG)
                        .build()
                        .SendUnityMessage();
            }
        });
    }

    // 공지 정보 요청 ( JSON/OBJECT )
    public static void RequestNoticeInfosWithUserData(final String callbackId, int lv, int vip) {
        JoypleLogger.v(TAG + "RequestNoticeInfosWithUserData ( callbackId : %s, lv : %d, vip : %d )"
                , callbackId
                , lv
                , vip);
        // lv and vip are passed through unchanged as integers; no range check happens here.
        Joyple.Common.RequestNoticeInfosWithUserData(getActivity(), lv, vip, new JoypleResultCallback<JoypleNoticeInfos>() {
            @Override
            public void onResult(JoypleResult<JoypleNoticeInfos> result) {
                new UnitySendObject.Builder(callbackId, result.isSuccess() ? 1 : 0)
                        .methodName("RequestNoticeInfosWithUserData(callbackId, lv, vip)")
                        .responseData(null != result.getContent() ? result.getContent().getRawDataWithJson() : null)
                        .errorCode(result.getErrorCode())
                        .errorMessage(result.getErrorMessage())
                        .logTag(TAG)
                        .build()
                        .SendUnityMessage();
            }
        });
    }

    /********************************************************************************
     * JoypleWebView
     ********************************************************************************/
    public static void ShowWebviewByUI(final String callbackId, boolean isShowProgress, String url) {
        JoypleLogger.v(TAG + "ShowWebviewByUI ( callbackId : %s, isEnableLoadingBar : %s, url : %s )"
                , callbackId
                , isShowProgress
                , url);
        // isShowProgress and url go to the SDK unchanged, together with the current activity.
        Joyple.Common.ShowWebview(getActivity(), isShowProgress, url, new JoypleResultCallback<JoypleWebViewInfo>() {
            @Override
            public void onResult(JoypleResult<JoypleWebViewInfo> result) {
                // The callback only signals that the web view flow has returned: status is fixed
                // at 1, no error fields are set, the JoypleWebViewInfo is not forwarded, and the
                // method name reported is ShowWebview.
                new UnitySendObject.Builder(callbackId, 1)
                .methodName("ShowWebview")
                        .logTag(TAG)
                        .build()
                        .SendUnityMessage();
            }
        });
    }

    /********************************************************************************
     * JoypleLanguage
     ********************************************************************************/
    // Joyple 언어 설정
    public static void SetJoypleLanguage(String language) {
        JoypleLogger.v(TAG + "SetJoypleLanguage ( languageCode : %s )"
                , language);
        // The language code string is forwarded without any check; GetJoypleLanguage reads the
        // SDK's value back rather than a copy kept here.
        Joyple.Common.SetJoypleLanguage(language);
    }

    // Joyple 언어값  획득
    public static String GetJoypleLanguage() {
        JoypleLogger.v(TAG + "GetJoypleLanguage ( )");
        return Joyple.Common.GetJoypleLanguage();
    }

    /********************************************************************************
     * ETC API
     ********************************************************************************/
    // 구글 계정 연동 여부 확인
    public static void CheckExistGoogleUser( final String callbackId) {
        JoypleLogger.v(TAG + "CheckExistGoogleUser ( callbackId : %s )"
                , callbackId);
        // Unlike the other requests in this class, this one passes no activity to the SDK.
        Joyple.Common.CheckExistGoogleUser(new JoypleResultCallback<Boolean>() {
                                               @Override
                                               public void onResult(JoypleResult<Boolean> result) {
                                                   // Status and error fields are set first, so the
                                                   // message goes out even when there is no Boolean to
                                                   // report.
                                                   UnitySendObject.Builder builder = new UnitySendObject.Builder(callbackId, result.isSuccess() ? 1 : 0)
                                                           .methodName("CheckExistGoogleUser(callbackId)")
                                                           .errorCode(result.getErrorCode())
                                                           .errorMessage(result.getErrorMessage())
                                                           .logTag(TAG);

                                                   // A present Boolean is wrapped as {"is_exist": true}
                                                   // or {"is_exist": false}; a null content leaves the
                                                   // message without data.
                                                   if (null != result.getContent()) {
                                                       Map<String, Object> map = new HashMap<>();
                                                       map.put("is_exist", result.getContent());
                                                       builder.responseData(map);
                                                   }
                                                   builder.build()
                                                   .SendUnityMessage();
                                               }
                                           });
    }

    // OneStore IAP 릴리즈 빌드여부
    public static void SetIsOneStoreIapReleaseMode(boolean isReleaseBuild) {
        JoypleLogger.v(TAG + "SetIsOneStoreIapReleaseMode ( isRelease : %s )"
                , isReleaseBuild);
        // Forwards the flag unchanged; IsOneStoreIapReleaseMode returns the SDK's value rather
        // than one stored here.
        Joyple.Common.SetOneStoreIapReleaseMode(isReleaseBuild);
    }

    // OneStore IAP 릴리즈 빌드여부값 획득
    public static boolean IsOneStoreIapReleaseMode() {
        JoypleLogger.v(TAG + "IsOneStoreIapReleaseMode");
        return Joyple.Common.IsOneStoreIapReleaseMode();
    }

    // ChinaBuild 설정
    public static void SetChinaBuild(boolean isChinaBuild) {
        JoypleLogger.v(TAG + "SetChinaBuild ( enable : %s )"
                , isChinaBuild);
        // Forwarded to the SDK; IsChinaBuild below returns the SDK's value rather than a copy kept
        // in this class.
        Joyple.Common.SetChinaBuild(isChinaBuild);
    }

    // ChinaBuild값 획득
    public static boolean IsChinaBuild() {
        JoypleLogger.v(TAG + "IsChinaBuild ()");
        return Joyple.Common.IsChinaBuild();
    }

    // ChineseRealNameDuplicate 적용
    public static void SetUseChineseRealNameDuplicate(boolean duplicate) {
        JoypleLogger.v(TAG + "SetUseChineseRealNameDuplicate ( enable : %s )"
                , duplicate);
        // The boolean is forwarded unchanged after logging.
        Joyple.Common.SetUseChineseRealNameDuplicate(duplicate);
    }

    /********************************************************************************
     * Device API
     ********************************************************************************/
    // MCC 값 획득
    public static String GetDeviceMCC() {
        JoypleLogger.v(TAG + "GetDeviceMCC ()");
        // Device getters log, then delegate; the MCC, language and device id lookups receive the
        // current activity, while GetDeviceModel passes none.
        return Joyple.Common.GetDeviceMcc(getActivity());
    }

    // Device 언어값 획득
    public static String GetDeviceLanguage() {
        JoypleLogger.v(TAG + "GetDeviceLanguage ()");
        return Joyple.Common.GetDeviceLanguage(getActivity());
    }

    // Device 식별값 획득
    public static String GetDeviceId() {
        JoypleLogger.v(TAG + "GetDeviceId ()");
        return Joyple.Common.GetDeviceId(getActivity());
    }

    // Device 모델값 획득
    public static String GetDeviceModel() {
        JoypleLogger.v(TAG + "GetDeviceModel ()");
        return Joyple.Common.GetDeviceModel();
    }

    /********************************************************************************
     * PUBLIC FUNCTION
     ********************************************************************************/
    public static void ShowToast(final String message) {
        JoypleLogger.v(TAG + "ShowToast ( message : %s )"
                , message);
        // Shown on the UI thread with the short toast duration, using the text exactly as received.
        getActivity().runOnUiThread(new Runnable() {
            // Posting matters because a Toast needs a thread with a Looper, so creating it
            // directly from a caller off the UI thread would fail.
            @Override
            public void run() {
                // getActivity() is called again inside run, when the UI thread executes it, rather
                // than being captured when the task is posted.
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /********************************************************************************
     * UNITY RELATED FUNCTION
     ********************************************************************************/
    public void onCreate(Bundle bundle) {
        // Push Service 초기화
        JoyplePushService.getInstance().initialize(UnityPlayer.currentActivity, new JoypleResultCallback<Void>() {
            // The push initialization result is not inspected or sent to Unity; the service is
            // initialized with UnityPlayer.currentActivity and the bundle is not used.
            @Override
            public void onResult(JoypleResult<Void> result) {
            }
        });
    }
    
    /**
     * Passes the request code, result code and data through unchanged, using
     * UnityPlayer.currentActivity as the activity.
     */
    public void onActivityResult(int request, int response, Intent data) {
        JoypleActivityHelper.getInstance().onActivityResult(UnityPlayer.currentActivity, request, response, data);
    }
    
    /**
     * Passes the permission request code, names and grant results through unchanged, again with
     * UnityPlayer.currentActivity.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        JoypleActivityHelper.getInstance().onRequestPermissionsResult(UnityPlayer.currentActivity, requestCode, permissions, grantResults);
    }

    /**
     * The activity helper receives the resumed activity first, and the billing service is resumed
     * after it.
     */
    public void onResume(Activity activity) {
        JoypleActivityHelper.getInstance().onResume(activity);
        GalvanoIabService.getInstance().onResume();
    }

    /**
     * Mirrors onResume: the activity helper is paused first, then the billing service.
     */
    public void onPause() {
        JoypleActivityHelper.getInstance().onPause();
        GalvanoIabService.getInstance().onPause();
    }

    /**
     * Only the activity helper receives the destroy call here.
     */
    public void onDestroy() {
        JoypleActivityHelper.getInstance().onDestroy();
    }
}
