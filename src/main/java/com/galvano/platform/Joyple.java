/*
 * Exposes a static facade that games call, grouped into nested classes whose methods hand their
 * arguments straight to a singleton implementation: CommonImpl for configuration, service URLs,
 * maintenance, policy, notices, webviews and device queries, and AuthImpl for login. Common.Init
 * sets up CommonImpl with the client secret, game code, market and log level, then initializes the
 * auth and push singletons with the same context. The getters read back whatever CommonImpl holds,
 * so values passed to the setters here are read through the matching getters. The Request and Show
 * methods return nothing and report only through the JoypleResultCallback they are given.
 */
package com.galvano.platform;

import android.app.Activity;
import android.content.Context;

import com.galvano.platform.account.AuthImpl;
import com.galvano.platform.common.CommonImpl;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.Market;
import com.galvano.platform.common.idp.IIdpAuthInfo;
import com.galvano.platform.common.log.LogLevel;
import com.galvano.platform.common.notice.JoypleNoticeInfos;
import com.galvano.platform.common.notice.maintenance.MaintenanceInfo;
import com.galvano.platform.common.policy.JoypleCheckUserPolicyResult;
import com.galvano.platform.common.policy.JoyplePolicyInfo;
import com.galvano.platform.common.webview.JoypleWebViewInfo;
import com.galvano.platform.push.MessageImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Final, so the facade cannot be subclassed; callers reach its members as static calls such as
 * Joyple.Common.Init and Joyple.Auth.Login.
 */
public final class Joyple {
    public static class Message {

    }

    public static class Billing {
        public static void Init() {

        }
    }

    public static class Auth {
        /**
         * AuthImpl answers with success when the session opens and with a failure only when the
         * core supplies an exception, so in any other case this callback is not called.
         */
        public static void Login(Activity activity, JoypleResultCallback<Void> api_callback) {
            AuthImpl.GetInstance().Login(activity, api_callback);
        }
    }

    public static final class Common {
        /**
         * The context must be an Activity: it is cast to one for the push singleton here and again
         * inside AuthImpl.Initialize, and any other Context throws ClassCastException.
         */
        public static void Init(final Context context, String clientSecret, int gameCode, Market gameMarket,
                                LogLevel logLevel) {
            // CommonImpl receives the configuration before the auth and push singletons are
            // initialized.
            CommonImpl.GetInstance().Initialize(context, clientSecret, gameCode, gameMarket, logLevel);
            AuthImpl.GetInstance().Initialize(context);
            MessageImpl.GetInstance().Initialize((Activity)context);
        }

        /**
         * Replaces the log level that was given to Init.
         */
        public static void SetLogLevel(LogLevel logLevel) {
            CommonImpl.GetInstance().SetLogLevel(logLevel);
        }

        /**
         * Varargs lets callers pass any number of provider descriptions; a call with none hands
         * CommonImpl an empty array.
         */
        public static void SetAuthProviders(IIdpAuthInfo... authInfos) {
            CommonImpl.GetInstance().SetAuthProviders(authInfos);
        }

        /**
         * The branch URL and the JSON result pass through unchanged; this class parses neither of
         * them.
         */
        public static void RequestJoypleServiceURL(String branchUrl, JoypleResultCallback<JSONObject> api_callback) {
            CommonImpl.GetInstance().RequestJoypleServiceUrl(branchUrl, api_callback);
        }

        public static String GetAccountServiceURL() {
            return CommonImpl.GetInstance().GetAccountServiceURL();
        }

        public static String GetConentsServiceURL() {
            return CommonImpl.GetInstance().GetConentsServiceURL();
        }

        public static String GetBillingServiceURL() {
            return CommonImpl.GetInstance().GetBillingServiceURL();
        }

        public static String GetSystemServiceURL() {
            return CommonImpl.GetInstance().GetSystemServiceURL();
        }

        public static String GetMessageServiceURL() {
            return CommonImpl.GetInstance().GetMessageServiceURL();
        }

        public static void RequestMaintenanceInfo(Context context, JoypleResultCallback<MaintenanceInfo> api_callback) {
            CommonImpl.GetInstance().RequestMaintenanceInfo(context, api_callback);
        }

        public static MaintenanceInfo GetMaintenanceInfo() {
            return CommonImpl.GetInstance().GetMaintenanceInfo();
        }

        public static void ShowMaintenanceInfoByUi(Activity currentActivity, JoypleResultCallback<Void> callback) {
            CommonImpl.GetInstance().ShowMaintenanceInfoByUi(currentActivity, callback);
        }

        public static void SetIgnoreEura(boolean isIgnore) {
            CommonImpl.GetInstance().SetIgnoreEura(isIgnore);
        }

        public static void SetNewPolicyUi(boolean isEnable) {
            CommonImpl.GetInstance().SetNewPolicyUi(isEnable);
        }

        public static boolean IsEnableNewPolicyUI() {
            return CommonImpl.GetInstance().IsEnableNewPolicyUi();
        }

        /**
         * Both the policy key and the JSON result pass through unchanged, with the activity
         * forwarded as given.
         */
        public static void RequestPolicyUrl(Activity currentActivity, String policyKey, JoypleResultCallback<JSONObject> api_callback) {
            CommonImpl.GetInstance().RequestPolicyUrl(currentActivity, policyKey, api_callback);
        }

        public static void RequestPolicyInfo(Activity activity, JoypleResultCallback<List<JoyplePolicyInfo>> api_callback) {
            CommonImpl.GetInstance().RequestPolicyInfo(activity, api_callback);
        }

        public static void ShowPolicyUI(Activity activity, JoypleResultCallback<List<JoyplePolicyInfo>> api_callback) {
            CommonImpl.GetInstance().ShowPolicyUI(activity, api_callback);
        }

        public static void CheckUserPolicy(Activity activity, JoypleResultCallback<JoypleCheckUserPolicyResult> api_callback) {
            CommonImpl.GetInstance().CheckUserPolicy(activity, api_callback);
        }

        public static void UpdateUserPolicy(Activity activity, JoyplePolicyInfo targetPolicyInfo, JoypleResultCallback<Void> api_callback) {
            // Wraps the single policy in a one-element list so both overloads share CommonImpl's
            // list-based update; a null policy becomes a null element instead of being rejected.
            List<JoyplePolicyInfo> targetPolicyInfos = new ArrayList<JoyplePolicyInfo>();
            targetPolicyInfos.add(targetPolicyInfo);
            CommonImpl.GetInstance().UpdateUserPolicy(activity, targetPolicyInfos, api_callback);
        }

        public static void UpdateUserPolicy(Activity activity, List<JoyplePolicyInfo> targetPolicyInfos, JoypleResultCallback<Void> api_callback) {
            // The list is forwarded as given, so an empty list reaches CommonImpl unchanged.
            CommonImpl.GetInstance().UpdateUserPolicy(activity, targetPolicyInfos, api_callback);
        }

        /**
         * Equivalent to the call below but sends no user level or VIP grade.
         */
        public static void RequestNoticeInfos(Activity activity, JoypleResultCallback<JoypleNoticeInfos> api_callback) {
            CommonImpl.GetInstance().RequestNoticeInfos(activity, api_callback);
        }

        /**
         * The user's level and VIP grade are forwarded unchecked, so zero or negative values reach
         * CommonImpl unchanged.
         */
        public static void RequestNoticeInfosWithUserData(Activity activity, int userLevel, int userVip, JoypleResultCallback<JoypleNoticeInfos> api_callback) {
            CommonImpl.GetInstance().RequestNoticeInfosWithUserData(activity, userLevel, userVip, api_callback);
        }

        /**
         * Shortcut that always opens the webview without the loading bar; use the overload below
         * to show one.
         */
        public static void ShowWebview(Activity activity, String url, JoypleResultCallback<JoypleWebViewInfo> webviewResultCallback) {
            CommonImpl.GetInstance().ShowWebview(activity, false, url, webviewResultCallback);
        }

        public static void ShowWebview(Activity activity, boolean enableLoadingBar, String url, JoypleResultCallback<JoypleWebViewInfo> webviewResultCallback) {
            CommonImpl.GetInstance().ShowWebview(activity, enableLoadingBar, url, webviewResultCallback);
        }

        /**
         * The language string is stored through CommonImpl and read back by GetJoypleLanguage.
         */
        public static void SetJoypleLanguage(String language) {
            CommonImpl.GetInstance().SetJoypleLanguage(language);
        }

        public static String GetJoypleLanguage() {
            return CommonImpl.GetInstance().GetJoypleLanguage();
        }

        public static void CheckExistGoogleUser(JoypleResultCallback<Boolean> callback) {
            CommonImpl.GetInstance().CheckExistGoogleUser(callback);
        }

        /**
         * Read back from CommonImpl, which received the secret, game code and market as arguments
         * to Initialize during Common.Init.
         */
        public static String GetClientSecret() {
            return CommonImpl.GetInstance().GetClientSecret();
        }

        public static int GetGameCode() {
            return CommonImpl.GetInstance().GetGameCode();
        }

        public static Market GetMarket() {
            return CommonImpl.GetInstance().GetMarket();
        }

        /**
         * The flag is kept in CommonImpl and read back by IsOneStoreIapReleaseMode.
         */
        public static void SetOneStoreIapReleaseMode(boolean use) {
            CommonImpl.GetInstance().SetOneStoreIapReleaseMode(use);
        }

        public static boolean IsOneStoreIapReleaseMode() {
            return CommonImpl.GetInstance().IsOneStoreIapReleaseMode();
        }

        /**
         * The flag is kept in CommonImpl and read back by IsChinaBuild.
         */
        public static void SetChinaBuild(boolean chinaBuild) {
            CommonImpl.GetInstance().SetChinaBuild(chinaBuild);
        }

        public static boolean IsChinaBuild() {
            return CommonImpl.GetInstance().IsChinaBuild();
        }

        public static void SetUseChineseRealNameDuplicate(boolean active) {
            CommonImpl.GetInstance().SetUseChineseRealNameDuplicate(active);
        }

        /**
         * Each device query forwards the caller's context, except GetDeviceModel, which takes
         * none.
         */
        public static String GetDeviceMcc(Context context) {
            return CommonImpl.GetInstance().GetDeviceMcc(context);
        }

        public static String GetDeviceLanguage(Context context) {
            return CommonImpl.GetInstance().GetDeviceLanguage(context);
        }

        public static String GetDeviceId(Context context) {
            return CommonImpl.GetInstance().GetDeviceId(context);
        }

        public static String GetDeviceModel() {
            return CommonImpl.GetInstance().GetDeviceModel();
        }
    }
}
