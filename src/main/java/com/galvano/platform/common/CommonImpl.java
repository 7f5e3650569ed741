/*
 * Singleton facade behind the public Common API: each method forwards to one manager and adds no
 * logic, apart from reading the device language and model. Initialize must run first. It stores
 * the context, secret, game code and market in GameInfoManager, which the getters and the request
 * methods here read later. The single instance is created lazily by the holder class on the first
 * GetInstance.
 */
package com.galvano.platform.common;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.idp.IIdpAuthInfo;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.log.LogLevel;
import com.galvano.platform.common.log.collection.JoypleLogManager;
import com.galvano.platform.common.notice.JoypleNoticeInfos;
import com.galvano.platform.common.notice.JoypleNoticeManager;
import com.galvano.platform.common.notice.maintenance.MaintenanceInfo;
import com.galvano.platform.common.notice.maintenance.MaintenanceManager;
import com.galvano.platform.common.policy.JoypleCheckUserPolicyResult;
import com.galvano.platform.common.policy.JoyplePolicyInfo;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.server.JoypleServerService;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.webview.JoypleWebViewInfo;
import com.galvano.platform.common.webview.JoypleWebViewManager;

import org.json.JSONObject;

import java.util.List;

/**
 * What com.galvano.platform.Joyple.Common forwards to: settings are kept in GameInfoManager, and
 * each feature call goes to its manager.
 */
public class CommonImpl {
    private static final String TAG = JoypleUtil.GetClassTagName(CommonImpl.class);

    /**
     * Holder idiom: CommonImplHolder is loaded, and the instance built, on the first call, and
     * class initialization makes this thread-safe without locks.
     */
    public static CommonImpl GetInstance() {
        return CommonImplHolder.instance;
    }

    private static final class CommonImplHolder {
        public static final CommonImpl instance = new CommonImpl();
    }

    private CommonImpl() {
    }

    /** The main context comes first: the language store opens its database through it. */
    public void Initialize(Context context, String clientSecret, int gameCode, Market market, LogLevel logLevel) {
        // The level is set before the first log line, so the Initialize message itself obeys it.
        JoypleLogger.setLogLevel(logLevel);
        JoypleLogger.d(TAG + "Initialize gameCode : %d, market : %s, logLevel : %s", gameCode, market, logLevel);
        // SetGameInfo stores a null market as GOOGLE.
        GameInfoManager.GetInstance().SetGameInfo(context, clientSecret, gameCode, market);
        DeviceUtilsManager.getInstance().initialize(context);
        LanguageDataAdapter.getInstance().initialize();
        JoypleLogManager.getInstance().initialize(context);
        // The SDK sends only crash and error records, so start at the level that sends both.
        JoypleLogManager.getInstance().startWithLogLevel(2);
    }

    /**
     * Changes only the JoypleLogger level; it does not call JoypleLogManager again, so the
     * collection level started in Initialize stays as it was.
     */
    public void SetLogLevel(LogLevel logLevel) {
        JoypleLogger.setLogLevel(logLevel);
    }

    public void SetAuthProviders(IIdpAuthInfo[] authInfos) {
        Joyple.getInstance().registerAuthProviders(authInfos);
    }

    public void RequestJoypleServiceUrl(String branchUrl, JoypleResultCallback<JSONObject> callback) {
        JoypleServerService.requestGlobalServerInfo(branchUrl, callback);
    }

    /**
     * These URL getters return whatever JoypleServer currently holds; GameInfoManager treats an
     * empty common server URL as not initialized and fails its requests at once.
     */
    public String GetAccountServiceURL() {
        return JoypleServer.getInstance().getAccountServerUrl();
    }

    public String GetConentsServiceURL() {
        return JoypleServer.getInstance().getContentServerUrl();
    }

    public String GetBillingServiceURL() {
        return JoypleServer.getInstance().getBillServerUrl();
    }

    public String GetSystemServiceURL() {
        return JoypleServer.getInstance().getCommonServerUrl();
    }

    public String GetMessageServiceURL() {
        return JoypleServer.getInstance().getPushServerUrl();
    }

    public void RequestMaintenanceInfo(Context context, JoypleResultCallback<MaintenanceInfo> callback) {
        MaintenanceManager.getInstance().requestMaintenanceInfo(context, callback);
    }

    public MaintenanceInfo GetMaintenanceInfo() {
        return MaintenanceManager.getInstance().getMaintenanceInfo();
    }

    /** The game asked for it, so the popup shows whenever maintenance info is held. */
    public void ShowMaintenanceInfoByUi(Activity activity, JoypleResultCallback<Void> callback) {
        MaintenanceManager.getInstance().showMaintenanceInfoDialog(activity, true, callback);
    }

    public void SetIgnoreEura(boolean isIgnore) {
        Joyple.getInstance().setIgnoreEURA(isIgnore);
    }

    public void SetNewPolicyUi(boolean isEnable) {
        GameInfoManager.GetInstance().SetEnableNewPolicyUi(isEnable);
    }

    public boolean IsEnableNewPolicyUi() {
        return GameInfoManager.GetInstance().IsEnableNewPolicyUi();
    }

    /** policyKey is the language of the policy pages. */
    public void RequestPolicyUrl(Activity activity, String policyKey, JoypleResultCallback<JSONObject> callback) {
        JoyplePolicyManager.GetInstance().RequestClickBarPolicyInfo(activity, policyKey, callback);
    }

    public void RequestPolicyInfo(Activity activity, JoypleResultCallback<List<JoyplePolicyInfo>> callback) {
        JoyplePolicyManager.GetInstance().RequestPopUpPolicyInfo(activity, callback);
    }

    public void ShowPolicyUI(Activity activity, JoypleResultCallback<List<JoyplePolicyInfo>> callback) {
        JoyplePolicyManager.GetInstance().ShowPolicyUI(activity, callback);
    }

    public void CheckUserPolicy(Activity activity, JoypleResultCallback<JoypleCheckUserPolicyResult> callback) {
        JoyplePolicyManager.GetInstance().CheckUserPolicy(activity, callback);
    }

    public void UpdateUserPolicy(Activity activity, List<JoyplePolicyInfo> policyInfos, JoypleResultCallback<Void> callback) {
        JoyplePolicyManager.GetInstance().UpdateUserPolicy(activity, policyInfos, callback);
    }

    public void RequestNoticeInfos(Activity activity, JoypleResultCallback<JoypleNoticeInfos> callback) {
        JoypleNoticeManager.GetInstance().RequestNoticeInfos(activity, callback);
    }

    /** The two values are the user's level and VIP grade (sent as lv and vip). */
    public void RequestNoticeInfosWithUserData(Activity activity, int userLevel, int userVip, JoypleResultCallback<JoypleNoticeInfos> callback) {
        JoypleNoticeManager.GetInstance().RequestNoticeInfosWithUserData(activity, userLevel, userVip, callback);
    }

    /** The flag shows the loading bar; the page opens without a title bar. */
    public void ShowWebview(Activity activity, boolean enableLoadingBar, String url, JoypleResultCallback<JoypleWebViewInfo> callback) {
        JoypleWebViewManager.getInstance().showWebView(activity, enableLoadingBar, url, null, callback);
    }

    public void SetJoypleLanguage(String language) {
        GameInfoManager.GetInstance().SetJoypleLanguage(language);
    }

    /**
     * Never null: the stored language starts as "" and a null passed to SetJoypleLanguage is
     * stored as "".
     */
    public String GetJoypleLanguage() {
        return GameInfoManager.GetInstance().GetJoypleLanguage();
    }

    public void CheckExistGoogleUser(JoypleResultCallback<Boolean> callback) {
        JoypleServerService.requestExistGoogleUser(callback);
    }

    /**
     * Empty until Initialize runs; after that, whatever Initialize was given, null included.
     */
    public String GetClientSecret() {
        return GameInfoManager.GetInstance().GetClientSecret();
    }

    /**
     * 0 until Initialize runs.
     */
    public int GetGameCode() {
        return GameInfoManager.GetInstance().GetGameCode();
    }

    /**
     * GOOGLE until Initialize runs, and also GOOGLE when Initialize was given null.
     */
    public Market GetMarket() {
        return GameInfoManager.GetInstance().GetMarket();
    }

    public void SetOneStoreIapReleaseMode(boolean use) {
        GameInfoManager.GetInstance().SetOneStoreIapRelease(use);
    }

    public boolean IsOneStoreIapReleaseMode() {
        return GameInfoManager.GetInstance().IsOneStoreIapRelease();
    }

    public void SetChinaBuild(boolean chinaBuild) {
        GameInfoManager.GetInstance().SetChinaBuild(chinaBuild);
    }

    public boolean IsChinaBuild() {
        return GameInfoManager.GetInstance().IsChinaBuild();
    }

    public void SetUseChineseRealNameDuplicate(boolean active) {
        GameInfoManager.GetInstance().SetEnableChineseRelaNameDuplicate(active);
    }

    /**
     * Static call that takes the context, unlike the getInstance().getMcc() used by
     * GameInfoManager.
     */
    public String GetDeviceMcc(Context context) {
        return DeviceUtilsManager.getMcc(context);
    }

    /** Language code of the device's current locale, e.g. "ko". */
    public String GetDeviceLanguage(Context context) {
        // API 24 added a locale list whose first entry is the primary locale; older releases
        // expose only the single, now deprecated, locale field.
        if (Build.VERSION.SDK_INT >= 24) {
            return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
        }
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public String GetDeviceId(Context context) {
        // initialize is called with the passed context every time before the id is read, so this
        // getter does not rely on Initialize having run first.
        DeviceUtilsManager.getInstance().initialize(context);
        return DeviceUtilsManager.getInstance().getDeviceId();
    }

    /**
     * Taken from the system build properties; no context is needed.
     */
    public String GetDeviceModel() {
        return Build.MODEL;
    }
}
