/*
 * Process-wide singleton settings store: CommonImpl writes the package-private setters, and other
 * SDK code reads the public getters. Besides plain fields, it derives some values on demand (app
 * version, Korea check, web view orientation) and runs three server calls: the ad id upload,
 * crypto info and community URL. The last two share request, which builds a GET on the common
 * server with game code, language and MCC, and fails at once while that server URL is still empty.
 * Crypto info is cached after the first valid reply.
 */
package com.galvano.platform.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.CryptoInfo;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;

import org.json.JSONObject;

/**
 * Holds the game's settings given at Init and through Joyple.Common (context, secret, game code,
 * market, language and flags), plus values fetched for the game.
 */
public class GameInfoManager {
    private static final String TAG = JoypleUtil.GetClassTagName(GameInfoManager.class);
    private static final String KOREA_MCC = "450";

    /** Screen orientation for the SDK's web views. */
    public static final class Orientation {
        /**
         * Holds an ActivityInfo.SCREEN_ORIENTATION_* value, as returned by
         * Activity.getRequestedOrientation.
         */
        private final int mAndroidScreenValue;

        /**
         * Package-private, so only this package can create instances; hostOrientation is the
         * creator shown here.
         */
        Orientation(int androidScreenValue) {
            mAndroidScreenValue = androidScreenValue;
        }

        public int getAndroidScreenValue() {
            return mAndroidScreenValue;
        }
    }

    /**
     * Set by SetGameInfo and null until then; GetGameVer and SettingGoogleAdid check for null
     * first, and hostOrientation falls back to unspecified.
     */
    private Context mMainContext;
    /**
     * These defaults hold until SetGameInfo and the setters run: empty secret, game code 0, GOOGLE
     * market and empty language.
     */
    private String mClientSecret = "";
    private int mGameCode;
    private Market mMarket = Market.GOOGLE;
    private String mJoypleLanguage = "";
    private boolean mEnableNewPolicyUi;
    private boolean mOneStoreIapRelease;
    private boolean mChinaBuild;
    private boolean mEnableChineseRealNameDuplicate;
    private String mKakaoPlayerId = "";
    private String mGoogleAdid = "";
    /**
     * Cached by RequestCrytInfo only after IsValidCrypto passes, so an invalid reply never
     * replaces a valid cached value.
     */
    private CryptoInfo mCryptoInfo;

    public static GameInfoManager GetInstance() {
        return GameInfoManagerHolder.instance;
    }

    private static final class GameInfoManagerHolder {
        public static final GameInfoManager instance = new GameInfoManager();
    }

    private GameInfoManager() {
    }

    /**
     * Callable only from this package; a null market falls back to GOOGLE, so GetMarket never
     * returns null.
     */
    void SetGameInfo(Context context, String clientSecret, int gameCode, Market market) {
        mMainContext = context;
        mClientSecret = clientSecret;
        mGameCode = gameCode;
        mMarket = market == null ? Market.GOOGLE : market;
    }

    public Context GetMainContext() {
        return mMainContext;
    }

    public String GetClientSecret() {
        return mClientSecret;
    }

    public int GetGameCode() {
        return mGameCode;
    }

    public Market GetMarket() {
        return mMarket;
    }

    /** The app's versionName, or "" when unknown. */
    public String GetGameVer() {
        if (mMainContext == null) {
            return "";
        }
        try {
            // Flags 0 ask for basic package info only; versionName can be null when the manifest
            // sets none, and that case also becomes "".
            String version = mMainContext.getPackageManager().getPackageInfo(mMainContext.getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    void SetJoypleLanguage(String language) {
        // null becomes "", so GetJoypleLanguage never returns null.
        mJoypleLanguage = language == null ? "" : language;
    }

    public String GetJoypleLanguage() {
        return mJoypleLanguage;
    }

    void SetEnableNewPolicyUi(boolean enable) {
        mEnableNewPolicyUi = enable;
    }

    public boolean IsEnableNewPolicyUi() {
        return mEnableNewPolicyUi;
    }

    void SetOneStoreIapRelease(boolean release) {
        mOneStoreIapRelease = release;
    }

    public boolean IsOneStoreIapRelease() {
        return mOneStoreIapRelease;
    }

    void SetChinaBuild(boolean chinaBuild) {
        mChinaBuild = chinaBuild;
    }

    public boolean IsChinaBuild() {
        return mChinaBuild;
    }

    void SetEnableChineseRelaNameDuplicate(boolean enable) {
        mEnableChineseRealNameDuplicate = enable;
    }

    public boolean IsEnableChineseRelaNameDuplicate() {
        return mEnableChineseRealNameDuplicate;
    }

    /** Whether login shows the SDK's own maintenance popup; nothing turns it on. */
    public boolean IsUseMaintenanceJoyplePopUpUi() {
        return false;
    }

    /** Whether the account-link screen opens on a duplicate account; nothing turns it on. */
    public boolean IsUIAccountLinkByDuplicate() {
        return false;
    }

    /** True on a Korean network (MCC 450). */
    public boolean IsKorea() {
        // Exact string comparison; a missing or different MCC gives false.
        return KOREA_MCC.equals(DeviceUtilsManager.getInstance().getMcc());
    }

    public String GetKakaoPlayerId() {
        return mKakaoPlayerId;
    }

    public void SetKakaoPlayerId(String kakaoPlayerId) {
        // Stored as given, null included, so GetKakaoPlayerId can return null after this call.
        mKakaoPlayerId = kakaoPlayerId;
    }

    public Orientation GetWebviewOrientation() {
        // Both orientation getters return the same value, and a new Orientation is built on each
        // call.
        return hostOrientation();
    }

    public Orientation GetHelpdeskWebviewOrientation() {
        return hostOrientation();
    }

    /** The game activity's requested orientation, so SDK screens turn as the game does. */
    private Orientation hostOrientation() {
        // Only an Activity has a requested orientation; any other context, such as the application
        // context, gives SCREEN_ORIENTATION_UNSPECIFIED and leaves the choice to the system.
        if (mMainContext instanceof Activity) {
            return new Orientation(((Activity) mMainContext).getRequestedOrientation());
        }
        return new Orientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public String GetGoogleAdid() {
        return mGoogleAdid;
    }

    /**
     * Fetches the advertising id once a user is signed in, keeps it for the log records and sends
     * it with the user key to account /collect/ad-id (user_key, ad_id).
     */
    public void SettingGoogleAdid(final String userKey) {
        // Before Initialize there is no context for the task, so nothing happens, and there is no
        // callback to report that.
        if (mMainContext == null) {
            return;
        }
        new GoogleAdvertisingInfoAsyncTask(mMainContext).SetCallback(new JoypleResultCallback<JoyplePairResult<String, Boolean>>() {
            @Override
            public void onResult(JoypleResult<JoyplePairResult<String, Boolean>> result) {
                JoypleLogger.d(TAG + "SettingGoogleAdid userKey : %s, result : %s", userKey, result);
                // On failure or a null id, the stored ad id is left unchanged and nothing is sent.
                if (!result.isSuccess() || result.getContent().GetFirst() == null) {
                    return;
                }
                // Stored before the upload starts, so the kept value does not depend on whether
                // the upload succeeds.
                mGoogleAdid = result.getContent().GetFirst();
                AbstractRequest.Builder builder = new AbstractRequest.Builder(JoypleServer.getInstance().getAccountServerUrl() + "/collect/ad-id")
                        .method(HttpMethod.POST)
                        .addParameters("user_key", userKey)
                        .addParameters("ad_id", mGoogleAdid);
                // The handler gets no callback, so nothing here reacts to the upload result.
                new JSONRequestRunner(builder).call(new JoypleServerResponseHandler(TAG + "SettingGoogleAdid", null));
            }
        }).execute();
    }

    /** The AES key set for this game from sys /crypto/info (enc_type, g_key, iv_key), fetched once. */
    public void RequestCrytInfo(final JoypleResultCallback<CryptoInfo> callback) {
        // The cache is used only while it is valid; otherwise every call sends a new request until
        // one valid reply has been stored.
        if (mCryptoInfo != null && mCryptoInfo.IsValidCrypto()) {
            callback.onResult(JoypleResult.getSuccessResult(mCryptoInfo));
            return;
        }
        request("/crypto/info", "RequestCrytInfo", new JoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                if (!result.isSuccess()) {
                    // Passes the failed result's code and message on under the CryptoInfo type.
                    callback.onResult(JoypleResult.<CryptoInfo>getFailResult(result));
                    return;
                }
                JSONObject content = result.getContent();
                // Missing keys become 0 and "" instead of throwing, and IsValidCrypto then decides
                // whether the values are usable.
                CryptoInfo info = new CryptoInfo(content.optInt("enc_type"), content.optString("g_key"), content.optString("iv_key"));
                if (!info.IsValidCrypto()) {
                    callback.onResult(JoypleResult.<CryptoInfo>getFailResult(-500, "INVALID_CRYPTO_INFO"));
                    return;
                }
                mCryptoInfo = info;
                callback.onResult(JoypleResult.getSuccessResult(info));
            }
        });
    }

    /** The game's community page URL from sys /community/url ("url"). */
    public void RequestCommunityUrl(final JoypleResultCallback<String> callback) {
        request("/community/url", "RequestCommunityUrl", new JoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                if (result.isSuccess()) {
                    // optString gives "" when the key is absent, so a success can carry an empty
                    // URL.
                    callback.onResult(JoypleResult.getSuccessResult(result.getContent().optString("url")));
                } else {
                    callback.onResult(JoypleResult.<String>getFailResult(result));
                }
            }
        });
    }

    private void request(String path, String name, JoypleResultCallback<JSONObject> callback) {
        String host = JoypleServer.getInstance().getCommonServerUrl();
        // An empty common server URL means the server info is not loaded yet, so the callback
        // fails at once and no request is sent.
        if (host.equals("")) {
            callback.onResult(JoypleResult.<JSONObject>getFailResult(-500, "JOYPLE_SERVER_NOT_INIT"));
            return;
        }
        // Every sys request made through here carries the game code, the current Joyple language
        // and the device MCC.
        AbstractRequest.Builder builder = new AbstractRequest.Builder(host + path)
                .method(HttpMethod.GET)
                .addParameters("gcode", mGameCode)
                .addParameters("lan", mJoypleLanguage)
                .addParameters("mcc", DeviceUtilsManager.getInstance().getMcc());
        // The handler's tag is TAG plus the request name, so its log lines show which request they
        // belong to.
        new JSONRequestRunner(builder).call(new JoypleServerResponseHandler(TAG + name, callback));
    }
}
