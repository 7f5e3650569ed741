/*
 * Exposes the account SDK to Unity as static entry points, all working through the shared
 * `Joyple.getInstance()` singleton and the active `JoypleSession`. Query methods such as the token
 * and login checks answer synchronously. Action methods start an SDK call, identified by the
 * caller's `callbackID`, and return at once. Their anonymous callbacks later build a
 * `UnitySendObject` carrying that id, a result flag of 1 for success or 0 for failure, a method
 * label, and either response data or an error code and message. Session-style outcomes all go
 * through the two `SendSessionMessage` overloads, which turn exceptions into codes and drop
 * intermediate session states. A logout that reaches `CLOSED` also stops the billing service.
 */
package com.galvano.platform.unity.plugin;

import android.text.TextUtils;

import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.core.AuthClient;
import com.galvano.platform.account.core.EmailOperationType;
import com.galvano.platform.account.core.JProfileUIState;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.core.JoypleUIType;
import com.galvano.platform.account.core.china.JoypleChineseRealNameInfo;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.GalvanoEvent;
import com.galvano.platform.common.GalvanoEventReceiver;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.idp.IIdpAuthInfo;
import com.galvano.platform.common.idp.JoypleAppleAuthInfo;
import com.galvano.platform.common.idp.JoypleFacebookAuthInfo;
import com.galvano.platform.common.idp.JoypleGoogleAuthInfo;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.policy.JoyplePolicyInfo;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.unity.UnityCommon;
import com.galvano.platform.unity.UnityParams;
import com.galvano.platform.unity.UnitySendObject;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthPlugin extends UnityCommon {
    /**
     * Built from the class by `JoypleUtil`. It is prefixed to the log format strings below and set
     * as the log tag on most outgoing Unity messages, so a plugin's output can be traced back to
     * this class.
     */
    private static final String TAG = JoypleUtil.GetClassTagName(AuthPlugin.class);

    /**
     * Reads the token kept in preferences through the singleton rather than inspecting the active
     * session, so it can answer differently from `IsLoggedIn`, which looks only at the session
     * object.
     */
    public static boolean HasAccessToken()
    {
        return Joyple.getInstance().hasPreferencesToken();
    }

    public static boolean IsLoggedIn()
    {
        // A null active session counts as not logged in instead of throwing. Otherwise the
        // session's own opened flag decides. The session is fetched twice, once for the null check
        // and once for the flag.
        if (JoypleSession.getActiveSession() != null) {
            return JoypleSession.getActiveSession().isOpened();
        }
        return false;
    }

    public static boolean IsAlreadyLogin()
    {
        return Joyple.getInstance().isAlreadyLogin();
    }

    public static String GetAccessToken()
    {
        // Returns an empty string rather than asking the SDK whenever `IsLoggedIn` is false, so
        // Unity gets "" instead of a stale or null token when no session is open.
        return IsLoggedIn() ? Joyple.getInstance().getAccessToken() : "";
    }

    public static String GetRefreshToken() {
        // Same rule as `GetAccessToken`: the refresh token is only read while the session is
        // opened, and "" is returned otherwise.
        return IsLoggedIn() ? Joyple.getInstance().getRefreshToken() : "";
    }

    public static boolean IsGuestUser() {
        return Joyple.getInstance().isGuestUser();
    }

    public static int GetCurrentAuthType()
    {
        // Returns -1 as the "no auth type yet" value when the SDK reports null. Otherwise it
        // returns the integer login type of the current `AuthType`, which is the same kind of
        // integer that `LoginWithType` accepts from Unity.
        if (Joyple.getInstance().getCurrentAuthType() == null) {
            return -1;
        } else {
            return Joyple.getInstance().getCurrentAuthType().getLoginType();
        }
    }

    public static void SetIgnoreEULA(boolean value)
    {
        // Fully qualified because the imported `Joyple` is the account core class. This call goes
        // to a different `Joyple` type's `Common` helper, passing the flag through unchanged.
        com.galvano.platform.Joyple.Common.SetIgnoreEura(value);
    }

    /**
     * Expects a JSON array of objects, each with an `auth_type` integer. Google entries also read
     * `google_server_id` and Facebook entries `facebook_app_id`; Apple entries need no extra
     * field.
     */
    public static void SetAuthProviders(String jsonData)
    {
        JoypleLogger.v(TAG + "SetAuthProviders ( jsonData : %s )", jsonData);

        try {
            List<IIdpAuthInfo> authInfoList = new ArrayList<>();

            // Null or empty input skips parsing entirely, so an empty provider array is still
            // registered with the SDK.
            if (!TextUtils.isEmpty(jsonData)) {
                JSONArray providersArray = new JSONArray(jsonData);
                for (int item = 0; item < providersArray.length(); item++) {
                    JSONObject insideObj = providersArray.optJSONObject(item);
                    int authType = insideObj.optInt("auth_type");
                    // Each integer is mapped through `AuthType.valueOf`, and only the three
                    // branches below add a provider. Any other type is skipped without error. For
                    // example, an array with one Google entry and one entry of another type
                    // registers exactly one provider.
                    AuthType type = AuthType.valueOf(authType);
                    if(type == AuthType.GOOGLE) {
                        // `optString` yields an empty string when the id field is absent, so a
                        // Google or Facebook entry is still added even without its id.
                        authInfoList.add(new JoypleGoogleAuthInfo(insideObj.optString("google_server_id")));
                    } else if (type == AuthType.FACEBOOK) {
                        authInfoList.add(new JoypleFacebookAuthInfo(insideObj.optString("facebook_app_id")));
                    } else if (type == AuthType.APPLE) {
                        authInfoList.add(new JoypleAppleAuthInfo());
                    }
                }
            }

            // Converting with a zero-length array lets `toArray` allocate a correctly typed array
            // sized to the list.
            IIdpAuthInfo[] providers = authInfoList.toArray(new IIdpAuthInfo[0]);

            Joyple.getInstance().registerAuthProviders(providers);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    public static void SetCustomerServiceInfo(String nickname, String serverName, String userFields)
    {
        JoypleLogger.v(TAG + "SetCustomerServiceInfo ( nickName : %s, serverName : %s, userFields : %s )", nickname, serverName, userFields);
        // Passed straight through with no callback. It takes the same three values that
        // `ShowCustomerServiceByUI` accepts per call.
        Joyple.getInstance() .setCustomerServiceInfo(nickname, serverName, userFields);
    }

    public static void ShowProfileByUI(final String callbackID)
    {
        JoypleLogger.v(TAG + "ShowProfileByUI ( callbackID : %s )", callbackID);
        // The callback pattern used throughout the file: on success, the builder gets flag 1 and
        // response data holding `profile_ui_state` and `profile_ui_data` from the returned state.
        // On failure, it gets flag 0 with the SDK's error code and message. In both cases the
        // message is sent under the method label `ShowProfileByUI`.
        Joyple.getInstance().showProfileByUI(getActivity(), new JoypleResultCallback<JProfileUIState>()
        {
            public void onResult(JoypleResult<JProfileUIState> result)
            {
                UnitySendObject.Builder builder;
                if (result.isSuccess())
                {
                    JProfileUIState state = result.getContent();

                    Map<String, Object> params = new HashMap<>();
                    params.put("profile_ui_state", state.getUiStateType());
                    params.put("profile_ui_data", state.getUiStateData());
                    builder = new UnitySendObject.Builder(callbackID, 1).methodName("ShowProfileByUI").responseData(params);
                }
                else
                {
                    builder = new UnitySendObject.Builder(callbackID, 0).methodName("ShowProfileByUI").errorCode(result.getErrorCode()).errorMessage(result.getErrorMessage());
                }

                builder.logTag(TAG).build().SendUnityMessage();
            }
        });
    }

    public static void ShowCustomerServiceByUI(final String callbackID, String nickname, String serverName, String userFields)
    {
        JoypleLogger.v(TAG + "ShowCustomerServiceByUI ( callbackID : %s, nickName : %s, serverName : %s, userFields : %s )", callbackID, nickname, serverName, userFields);
        // Passes `UnityPlayer.currentActivity` directly instead of `getActivity()`, as
        // `ShowClickWrapByUI` also does. A successful result carries no response data, only flag
        // 1.
        Joyple.getInstance().showCustomerServiceByUI(UnityPlayer.currentActivity, nickname, serverName, userFields,
                new JoypleResultCallback<Void>()
                {
                    public void onResult(JoypleResult<Void> result)
                    {
                        UnitySendObject.Builder builder;
                        if (result.isSuccess()) {
                            builder = new UnitySendObject.Builder(callbackID, 1).methodName("ShowCustomerServiceByUI");
                        } else {
                            builder = new UnitySendObject.Builder(callbackID, 0).methodName("ShowCustomerServiceByUI").errorCode(result.getErrorCode()).errorMessage(result.getErrorMessage());
                        }

                        builder.logTag(TAG).build().SendUnityMessage();
                    }
                });
    }

    public static void Login(final String callbackID)
    {
        JoypleLogger.v(TAG + "Login ( callbackID : %s )", callbackID);
        // The status callback receives a session state and an optional exception. Forwarding every
        // invocation to `SendSessionMessage` leaves it to decide which states reach Unity and
        // whether the result flag is 0 or 1.
        Joyple.getInstance().login(getActivity(), new JoypleSession.JoypleStatusCallback()
        {
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception)
            {
                SendSessionMessage("Login(callbackID)", callbackID, state, exception);
            }
        });
    }

    public static void LoginWithType(final String callbackID, int authType)
    {
        // The Unity-side integer is converted to an `AuthType` before logging, and `toString` is
        // then called on the converted value.
        AuthType type = AuthType.valueOf(authType);
        JoypleLogger.v(TAG + "LoginWithType ( callbackID : %s, authType : %s )", callbackID, type.toString());
        Joyple.getInstance().loginWithType(getActivity(), type, new JoypleSession.JoypleStatusCallback()
        {
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception)
            {
                SendSessionMessage("LoginWithType(callbackID, authType)", callbackID, state, exception);
            }
        });
    }

    public static void LoginWithEmail(final String callbackID, String email, String password)
    {
        // The password is replaced with "****" in the log, while the email is logged as given.
        JoypleLogger.v(TAG + "LoginWithEmail ( callbackID : %s, email : %s, password : %s )", callbackID, email, "****");
        Joyple.getInstance().loginWithEmail(getActivity(), email, password, new JoypleSession.JoypleStatusCallback()
        {
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception)
            {
                SendSessionMessage("LoginWithType(callbackID, authType, email, password)", callbackID, state, exception);
            }
        });
    }

    public static void LoginWithJoin(final String callbackID, String email, String password)
    {
        JoypleLogger.v(TAG + "LoginWithType ( callbackID : %s, email : %s, password : %s )", callbackID, email, "****");
        // Same flow as `LoginWithEmail`, but through the SDK's join-and-login call. The password
        // is likewise masked in the log.
        Joyple.getInstance().loginWithJoin(getActivity(), email, password, new JoypleSession.JoypleStatusCallback()
        {
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception)
            {
                SendSessionMessage("LoginWithType(callbackID, authType, email, password)", callbackID, state, exception);
            }
        });
    }

    public static void LoginWithType(final String callbackID, int authType, String snsAccessToken)
    {
        AuthType type = AuthType.valueOf(authType);
        // The externally obtained SNS token is masked in the log and forwarded to the SDK. Results
        // take the same session message path as the other login calls.
        JoypleLogger.v(TAG + "LoginWithType ( callbackID : %s, authType : %s, snsAccessToken : %s )", callbackID, type.toString(), "****");
        Joyple.getInstance().loginWithType(getActivity(), type, snsAccessToken, new JoypleSession.JoypleStatusCallback()
        {
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception)
            {
                SendSessionMessage("LoginWithType(callbackID, authType, snsAccessToken)", callbackID, state, exception);
            }
        });
    }

    public static void LoginWithKakao(final String callbackID, String kakaoAccessToken, String kakaoPlayerId)
    {
        // The Kakao access token and player id are forwarded without a log line. The outcome goes
        // through `SendSessionMessage` like the other login calls.
        Joyple.getInstance().loginWithKakao(getActivity(), kakaoAccessToken, kakaoPlayerId, new JoypleSession.JoypleStatusCallback()
        {
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception)
            {
                SendSessionMessage("LoginWithKakao(callbackID, kakaoAccessToken, kakaoPlayerId)", callbackID, state, exception);
            }
        });
    }

    public static void LoginByUI(final String callbackID, int loginUIType)
    {
        // The integer from Unity is mapped to a `JoypleUIType` first, which selects the login UI
        // that the SDK shows.
        JoypleUIType type = JoypleUIType.valueOf(loginUIType);
        JoypleLogger.v(TAG + "LoginByUI ( callbackID : %s, loginUItype : %s )", callbackID, type.toString());
        Joyple.getInstance().loginByUI(getActivity(), type, new JoypleSession.JoypleStatusCallback()
        {
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception)
            {
                SendSessionMessage("LoginByUI(callbackID, loginUIType)", callbackID, state, exception);
            }
        });
    }

    public static void LinkServiceWithAuthType(final String callbackID, int authType)
    {
        AuthType type = AuthType.valueOf(authType);
        JoypleLogger.v(TAG + "LinkServiceWithAuthType ( callbackID : %s, authType : %s )", callbackID, type.toString());
        // Link callbacks report success or failure instead of a session state, so each side is
        // translated into one. Success becomes `OPEN` with no error, giving flag 1; the returned
        // `jData` is not forwarded. Failure becomes `ACCESS_FAILED` with the error code, giving
        // flag 0, and the error message is sent as the error text.
        Joyple.getInstance().linkServiceWithAuthType(getActivity(), type, new AuthClient.ThirdConnectServiceCallback()
        {
            public void success(JSONObject jData)
            {
                SendSessionMessage("LinkServiceWithAuthType(callbackID, authType)", callbackID, JoypleSession.State.OPEN, null);
            }

            public void failed(int errorCode, String errorMessage)
            {
                SendSessionMessage("LinkServiceWithAuthType(callbackID, authType)", callbackID, JoypleSession.State.ACCESS_FAILED, errorCode, errorMessage);
            }
        });
    }

    public static void LinkServiceWithEmail(final String callbackID, String email, String password)
    {
        JoypleLogger.v(TAG + "LinkServiceWithAuthType ( callbackID : %s, email : %s, password : %s )", callbackID, email, "****");
        // Email linking is done through the email management call with the `EMAIL_REGISTER`
        // operation. Its event results are mapped to `OPEN` or `ACCESS_FAILED` in the same way as
        // the auth-type link.
        Joyple.getInstance().managementEmailAccount(getActivity(), EmailOperationType.EMAIL_REGISTER, email, password, new JoypleEventReceiver()
        {
            public void onSuccessEvent(JoypleEvent event, JSONObject jData)
            {
                SendSessionMessage("LinkServiceWithAuthType(callbackID, authType, email, password)", callbackID, JoypleSession.State.OPEN, null);
            }

            public void onFailedEvent(JoypleEvent event, int errorCode, String errorMessage)
            {
                SendSessionMessage("LinkServiceWithAuthType(callbackId, authType, email, password)", callbackID, JoypleSession.State.ACCESS_FAILED, errorCode, errorMessage);
            }
        });
    }

    public static void LinkServiceWithAuthType(final String callbackID, int authType, String snsAccessToken)
    {
        AuthType type = AuthType.valueOf(authType);
        JoypleLogger.v(TAG + "LinkServiceWithAuthType ( callbackID : %s, authType : %s, snsAccessToken : %s )", callbackID, type.toString(), "****");
        // Same translation as the other `LinkServiceWithAuthType` overload, with a caller-supplied
        // SNS token. The token is masked in the log.
        Joyple.getInstance().linkServiceWithAuthType(getActivity(), type, snsAccessToken, new AuthClient.ThirdConnectServiceCallback()
        {
            public void success(JSONObject jData)
            {
                SendSessionMessage("LinkServiceWithAuthType(callbackID, authType, snsAccessToken)", callbackID, JoypleSession.State.OPEN, null);
            }

            public void failed(int errorCode, String errorMessage)
            {
                SendSessionMessage("LinkServiceWithAuthType(callbackID, authType, snsAccessToken)", callbackID, JoypleSession.State.ACCESS_FAILED, errorCode, errorMessage);
            }
        });
    }

    public static void LinkServiceWithGuestByUI(final String callbackID)
    {
        JoypleLogger.v(TAG + "LinkServiceWithGuestByUI ( callbackID : %s )", callbackID);
        // Unlike the other link calls, the guest-link UI reports real session states, so they are
        // forwarded unchanged.
        Joyple.getInstance().linkServiceWithGuestByUI(getActivity(), new JoypleSession.JoypleStatusCallback()
        {
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception)
            {
                SendSessionMessage("LinkServiceWithGuestByUI(callbackID, authType, snsAccessToken)", callbackID, state, exception);
            }
        });
    }

    public static void Logout(final String callbackID)
    {
        JoypleLogger.v(TAG + "Logout ( callbackID : %s )", callbackID);
        Joyple.getInstance().logout(getActivity(), new JoypleSession.JoypleStatusCallback()
        {
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
                // The billing service is stopped only when logout actually reaches `CLOSED`, and
                // `stopService` is called before Unity is notified. Any other state leaves billing
                // untouched.
                if (state == JoypleSession.State.CLOSED)
                {
                    BillingPlugin.stopService();
                }
                SendSessionMessage("Logout(callbackID)", callbackID, state, exception);
            }
        });
    }

    public static void Withdraw(final String callbackID)
    {
        JoypleLogger.v(TAG + "Withdraw ( callbackID : %s )", callbackID);
        // Withdrawal outcomes are reported as session states, so they follow the same filtering as
        // login.
        Joyple.getInstance().withdraw(getActivity(), new JoypleSession.JoypleStatusCallback()
        {
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception)
            {
                SendSessionMessage("Withdraw(callbackID)", callbackID, state, exception);
            }
        });
    }

    public static void ResetGuest(final String callbackID)
    {
        JoypleLogger.v(TAG + "ResetGuest ( callbackID : %s )", callbackID);
        Joyple.getInstance().resetGuest(getActivity(), new JoypleResultCallback<Void>()
        {
            public void onResult(JoypleResult<Void> result)
            {
                // A successful reset sends flag 1 with no response data. Only a failure adds the
                // error code and message. The method label is `GuestReset(callbackId)`.
                boolean isSuccess = result.isSuccess();

                UnitySendObject.Builder builder = new UnitySendObject.Builder(callbackID, isSuccess ? 1 : 0);
                builder.methodName("GuestReset(callbackId)").logTag(AuthPlugin.TAG);
                if (!isSuccess)
                {
                    builder.errorCode(result.getErrorCode());
                    builder.errorMessage(result.getErrorMessage());
                }
                builder.build().SendUnityMessage();
            }
        });
    }

    public static void CheckExistGuest(final String callbackID)
    {
        JoypleLogger.v(TAG + "CheckExistGuest ( callbackID : %s )", callbackID);
        Joyple.getInstance().checkExistGuest(getActivity(), new JoypleResultCallback<Boolean>()
        {
            public void onResult(JoypleResult<Boolean> result)
            {
                boolean isSuccess = result.isSuccess();

                UnitySendObject.Builder builder = new UnitySendObject.Builder(callbackID, isSuccess ? 1 : 0);
                builder.methodName("CheckExistGuest(callbackId)").logTag(AuthPlugin.TAG);
                if (isSuccess)
                {
                    Map<String, Object> params = new HashMap<>();
                    // The Boolean content is sent as an integer: true becomes `{"game_exists":1}`
                    // and false becomes `{"game_exists":0}`.
                    params.put("game_exists", result.getContent() ? 1 : 0);
                    builder.responseData(params);
                }
                else
                {
                    builder.errorCode(result.getErrorCode());
                    builder.errorMessage(result.getErrorMessage());
                }
                builder.build().SendUnityMessage();
            }
        });
    }

    public static void ShowClickWrapByUI(final String callbackID)
    {
        JoypleLogger.v(TAG + "ShowClickWrapByUI ( callbackID : %s )", callbackID);
        Joyple.getInstance().showClickWrap(UnityPlayer.currentActivity, new JoypleResultCallback<List<JoyplePolicyInfo>>()
        {
            public void onResult(JoypleResult<List<JoyplePolicyInfo>> result)
            {
                boolean isSuccess = result.isSuccess();

                UnitySendObject.Builder builder = new UnitySendObject.Builder(callbackID, isSuccess ? 1 : 0);
                builder.methodName("ShowClickWrapByUI(callbackId)").logTag(AuthPlugin.TAG);
                // Each policy's JSON is appended to an array placed under `info`. If building the
                // JSON throws, the catch swallows it and the message is still sent with flag 1 but
                // without response data.
                if (isSuccess) {
                    try
                    {
                        JSONObject responseData = new JSONObject();
                        JSONArray array = new JSONArray();
                        for (JoyplePolicyInfo info : result.getContent()) {
                            array.put(info.getJsonData());
                        }
                        responseData.put("info", array);
                        builder.responseData(responseData);
                    }
                    catch (JSONException e) {}
                }
                else
                {
                    builder.errorCode(result.getErrorCode());
                    builder.errorMessage(result.getErrorMessage());
                }
                builder.build().SendUnityMessage();
            }
        });
    }

    public static void RequestMergeAccount(final String callbackID, String userkey)
    {
        JoypleLogger.v(TAG + "RequestMergeAccount ( callbackID : %s, userkey : %s )", callbackID, userkey);
        // Merge results are sent as an event named `OnDuplicateAccountFinished` through
        // `SendEventMessage`. The SDK's `jData` is passed on success, and the error code and
        // message on failure.
        Joyple.getInstance().requestMergeAccount(getActivity(), userkey, new GalvanoEventReceiver()
        {
            public void onSuccessEvent(GalvanoEvent event, JSONObject jData)
            {
                SendEventMessage(TAG, "RequestMergeAccount(callbackID, userKey)", callbackID, "OnDuplicateAccountFinished", null, jData);
            }

            public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage)
            {
                SendEventMessage(TAG, "RequestMergeAccount(callbackID, userKey)", callbackID, "OnDuplicateAccountFinished", null, errorCode, errorMessage);
            }
        });
    }

    public static void RequestVerifyAccount(final String callbackID, int authType)
    {
        JoypleLogger.v(TAG + "RequestVerifyAccount ( callbackID : %s, authType : %d )", callbackID, authType);
        // On success, the `jData` returned by `requestVerityAccount` is forwarded unchanged as
        // response data with flag 1. On failure, flag 0 is sent with the code and message.
        Joyple.getInstance().requestVerityAccount(getActivity(), new GalvanoEventReceiver()
        {
            public void onSuccessEvent(GalvanoEvent event, JSONObject jData)
            {
                UnitySendObject.Builder builder = new UnitySendObject.Builder(callbackID, 1);
                builder.methodName("RequestVerifyAccount(callbackID, authType)").responseData(jData).logTag(AuthPlugin.TAG).build().SendUnityMessage();
            }

            public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage)
            {
                UnitySendObject.Builder builder = new UnitySendObject.Builder(callbackID, 0);
                builder.methodName("RequestVerifyAccount(callbackID, authType)").errorCode(errorCode).errorMessage(errorMessage).logTag(AuthPlugin.TAG).build().SendUnityMessage();
            }
        });
    }

    public static void ManagementEmailAccount(final String callbackID, String data)
    {
        JoypleLogger.v(TAG + "ManagementEmailAccount ( callbackID : %s, data : %s )", callbackID, data);
        // The data string is parsed into `UnityParams`. A missing `email` or `password` key
        // becomes an empty string, so only `operationType` is read without a presence check.
        UnityParams params = UnityParams.parse(data);
        String email = params.has("email") ? params.getString("email") : "";
        String password = params.has("password") ? params.getString("password") : "";
        // The operation name text is converted with `EmailOperationType.valueOf`, and that value
        // selects what the email management call does with the email and password.
        EmailOperationType operationType = EmailOperationType.valueOf(params.getString("operationType"));

        Joyple.getInstance().managementEmailAccount(getActivity(), operationType, email, password, new JoypleEventReceiver()
        {
            public void onSuccessEvent(JoypleEvent event, JSONObject jData)
            {
                UnitySendObject.Builder builder = new UnitySendObject.Builder(callbackID, 1);
                builder.methodName("ManagementEmailAccount(data)").responseData(jData).logTag(AuthPlugin.TAG).build().SendUnityMessage();
            }

            public void onFailedEvent(JoypleEvent event, int errorCode, String errorMessage)
            {
                UnitySendObject.Builder builder = new UnitySendObject.Builder(callbackID, 0);
                builder.methodName("ManagementEmailAccount(data)").errorCode(errorCode).errorMessage(errorMessage).logTag(AuthPlugin.TAG).build().SendUnityMessage();
            }
        });
    }

    public static void CheckExistChineseRealName(final String callbackID)
    {
        JoypleLogger.v(TAG + "CheckExistChineseRealName ( callbackID : %s )", callbackID);
        Joyple.getInstance().checkExistChineseRealName(getActivity(), new JoypleResultCallback<JoypleChineseRealNameInfo>()
        {
            public void onResult(JoypleResult<JoypleChineseRealNameInfo> result)
            {
                boolean isSuccess = result.isSuccess();
                // Success sends the info's raw JSON as response data, or null when the SDK returns
                // no content. Failure sends flag 0 with the code and message. The next two
                // real-name callbacks follow the same shape with their own labels.
                UnitySendObject.Builder builder = (isSuccess ? new UnitySendObject.Builder(callbackID, 1).methodName("CheckExistChineseRealName(callbackId)").responseData((result.getContent() != null ? result.getContent().getJsonRawData() : null))
                        : new UnitySendObject.Builder(callbackID, 0).methodName("CheckExistChineseRealName(callbackId)").errorCode(result.getErrorCode()).errorMessage(result.getErrorMessage()));
                builder.logTag(AuthPlugin.TAG).build().SendUnityMessage();
            }
        });
    }

    public static void CheckDuplicateExistChineseIDNumber(String callbackID, String idNumber)
    {
        JoypleLogger.v(TAG + "CheckDuplicateExistChineseIDNumber ( callbackID : %s, idNumber : %s )", callbackID, idNumber);
        Joyple.getInstance().checkDuplicateExistChineseIDNumber(getActivity(), idNumber, new JoypleResultCallback<JoypleChineseRealNameInfo>()
        {
            public void onResult(JoypleResult<JoypleChineseRealNameInfo> result)
            {
                boolean isSuccess = result.isSuccess();
                UnitySendObject.Builder builder = (isSuccess ? new UnitySendObject.Builder(callbackID, 1).methodName("CheckDuplicateExistChineseIDNumber(callbackId, idNumber)").responseData((result.getContent() != null ? result.getContent().getJsonRawData() : null))
                        : new UnitySendObject.Builder(callbackID, 0).methodName("CheckDuplicateExistChineseIDNumber(callbackId, idNumber)").errorCode(result.getErrorCode()).errorMessage(result.getErrorMessage()));
                builder.logTag(AuthPlugin.TAG).build().SendUnityMessage();
            }
        });
    }

    public static void AddChineseRealName(final String callbackID, String realName, String idNumber)
    {
        JoypleLogger.v(TAG + "AddChineseRealName ( callbackID : %s, realName : %s, idNumber : %s )", callbackID, realName, idNumber);
        Joyple.getInstance().addChineseRealName(getActivity(), realName, idNumber, new JoypleResultCallback<String>()
        {
            public void onResult(JoypleResult<String> result)
            {
                UnitySendObject.Builder builder;
                if (result.isSuccess()) {
                    Map<String, Object> params = new HashMap<>();
                    // A null content string is sent as "" under `value`, so Unity always finds the
                    // key on success.
                    params.put("value", result.getContent() != null ? result.getContent() : "");
                    builder = new UnitySendObject.Builder(callbackID, 1).methodName("AddChineseRealName(callbackId, realName, idNumber)").responseData(params);
                } else {
                    builder = new UnitySendObject.Builder(callbackID, 0).methodName("AddChineseRealName(callbackId, realName, idNumber)").errorCode(result.getErrorCode()).errorMessage(result.getErrorMessage());
                }
                builder.logTag(AuthPlugin.TAG).build().SendUnityMessage();
            }
        });
    }

    public static void ShowChineseRealNameAuthByUI(final String callbackID)
    {
        JoypleLogger.v(TAG + "ShowChineseRealNameAuthByUI ( callbackID : %s )", callbackID);
        Joyple.getInstance().showChineseRealNameAuthUI(getActivity(), new JoypleResultCallback<JoypleChineseRealNameInfo>()
        {
            public void onResult(JoypleResult<JoypleChineseRealNameInfo> result)
            {
                boolean isSuccess = result.isSuccess();
                UnitySendObject.Builder builder = (isSuccess ? new UnitySendObject.Builder(callbackID, 1).methodName("ShowChineseRealNameAuthByUI(callbackId)").responseData((result.getContent() != null ? result.getContent().getJsonRawData() : null))
                        : new UnitySendObject.Builder(callbackID, 0).methodName("ShowChineseRealNameAuthByUI(callbackId)").errorCode(result.getErrorCode()).errorMessage(result.getErrorMessage()));
                builder.logTag(AuthPlugin.TAG).build().SendUnityMessage();
            }
        });
    }

    public static void UpdateProfileImage(final String callbackID)
    {
        JoypleLogger.v(TAG + "UpdateProfileImage ( callbackID : %s )", callbackID);
        Joyple.getInstance().updateProfileImage(getActivity(), new JoypleResultCallback<JSONObject>()
        {
            public void onResult(JoypleResult<JSONObject> result)
            {
                UnitySendObject.Builder builder = null;
                if (result.isSuccess()) {
                    // The profile image result is already a `JSONObject`, so it is passed as
                    // response data without conversion. The log tag is set on both branches before
                    // `build`.
                    builder = new UnitySendObject.Builder(callbackID, 1).methodName("UpdateProfileImage(callbackID)").responseData(result.getContent()).logTag(AuthPlugin.TAG);
                } else {
                    builder = new UnitySendObject.Builder(callbackID, 0).methodName("UpdateProfileImage(callbackID)").errorCode(result.getErrorCode()).errorMessage(result.getErrorMessage()).logTag(AuthPlugin.TAG);
                }

                builder.build().SendUnityMessage();
            }
        });
    }

    public static void SendClientErrorToServer(String clientErrorMessage) {
        // Fire-and-forget: nothing is reported back to Unity for this call.
        Joyple.getInstance().sendClientErrorToServer(clientErrorMessage);
    }

    /**
     * Converts an SDK exception into the integer error code and error type from its API error,
     * which the other overload then sends. The error type string is placed in the message's
     * error-message field. No exception means both values are null, which yields flag 1.
     */
    private static void SendSessionMessage(String methodName, String callbackId, JoypleSession.State state, JoypleException exception)
    {
        if (exception == null) {
            SendSessionMessage(methodName, callbackId, state, null, null);
        } else {
            SendSessionMessage(methodName, callbackId, state, exception.getAPIError().getErrorCode(), exception.getAPIError().getErrorType());
        }
    }

    private static void SendSessionMessage(String methodName, String callbackId, JoypleSession.State state, Integer errorCode, String errorType)
    {
        // `ACCESS` and `TOKEN_REISSUED` are dropped here, so a status callback reporting either
        // state sends nothing to Unity for that invocation. Every other state is forwarded.
        if ((state == JoypleSession.State.ACCESS) || (state == JoypleSession.State.TOKEN_REISSUED)) {
            return;
        }
        Map<String, Object> responseData = new HashMap<>();
        // The response data always holds the state's enum name, for success and failure alike. For
        // example, a logout ending in `CLOSED` yields `{"state":"CLOSED"}`.
        responseData.put("state", state.name());

        // The flag depends only on whether an error code is present, not on the state. A `CLOSED`
        // logout with no exception gives 1, while any state delivered with an exception gives 0
        // and still carries its state name.
        int result = errorCode == null ? 1 : 0;

        // The error code and message are set even when null. Success messages therefore pass nulls
        // to the builder, which is left to handle them.
        new UnitySendObject.Builder(callbackId, result).methodName(methodName).responseData(responseData).errorCode(errorCode).errorMessage(errorType).logTag(TAG).build().SendUnityMessage();
    }
}
