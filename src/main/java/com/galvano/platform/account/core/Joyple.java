/*
 * Provides one singleton entry point for the account features. Logins pick an AuthClient by login
 * type, remember it as currentClient, and pass the caller's status callback through to it. Stored
 * state is read from JoypleSharedPreferenceManager and JoypleSession using the application context
 * saved by initialize, so initialize must run before anything that reads preferences. The hosted
 * login and settings screens are started for a result, and the returned result codes are mapped to
 * session states or JProfileUIState values. Logout, withdraw, guest reset and merge go through
 * sessionCall and report via callbacks.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.api.ui.Application;
import com.galvano.platform.account.core.china.JoypleChinaManager;
import com.galvano.platform.account.core.china.JoypleChineseRealNameInfo;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.internal.JoypleAccountLogger;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.model.common.JoypleObject;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.account.ui.JoypleCustomerServiceActivity;
import com.galvano.platform.account.ui.JoypleMainActivity;
import com.galvano.platform.common.ActivityResultHelper;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.GalvanoEvent;
import com.galvano.platform.common.GalvanoEventReceiver;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.JoypleSharedPreferenceManager;
import com.galvano.platform.common.idp.IIdpAuthInfo;
import com.galvano.platform.common.internal.JoypleStatusManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.policy.JoyplePolicyInfo;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Account facade: logins through the AuthClient of each type, the session's stored state, the
 * hosted account screens and the account calls.
 */
public class Joyple {
    private static final String TAG = JoypleUtil.GetClassTagName(Joyple.class);

    /**
     * Request codes passed to ActivityResultHelper; the login UI and the account-settings UI share
     * REQUEST_MAIN_UI.
     */
    private static final int REQUEST_MAIN_UI = 15002;
    private static final int REQUEST_CUSTOMER_SERVICE = 15006;
    private static final int REQUEST_PROFILE_IMAGE = 15007;

    /**
     * Static and set only by initialize; it is null until initialize has run.
     */
    private static Context context;
    private Activity mainActivity;
    /**
     * The client of the last authorize call, so activity results go to the login that started
     * them.
     */
    private AuthClient currentClient;
    private final List<IIdpAuthInfo> authProviders = new ArrayList<>();
    private boolean allowedEULA;
    private boolean ignoreEURA;
    /**
     * Defaults for the no-argument showCustomerServiceByUI, replaced by setCustomerServiceInfo.
     */
    private String nickName = "";
    private String serverName = "";
    private String userFields = "";

    /**
     * Holder idiom: the JVM creates the instance lazily and once, when getInstance first loads
     * JoypleHolder.
     */
    private static final class JoypleHolder {
        static final Joyple instance = new Joyple();
    }

    public static Joyple getInstance() {
        return JoypleHolder.instance;
    }

    public static Context getContext() {
        return context;
    }

    public void initialize(Activity activity) {
        mainActivity = activity;
        context = activity.getApplicationContext();
    }

    public Activity getMainActivity() {
        return mainActivity;
    }

    public String getClientSecret() {
        return GameInfoManager.GetInstance().GetClientSecret();
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Before any login in this process, results go to the client of the stored login type; if
        // that type has none, they are dropped.
        AuthClient client = currentClient != null ? currentClient : AuthClient.getInstance(getAuthType().getLoginType());
        if (client != null) client.onActivityResult(activity, requestCode, resultCode, data);
    }

    // Identity providers and flags

    public void registerAuthProviders(IIdpAuthInfo[] providers) {
        // Each call replaces the whole list; null entries are skipped, but the array itself must
        // not be null.
        authProviders.clear();
        for (IIdpAuthInfo provider : providers) {
            if (provider != null) authProviders.add(provider);
        }
    }

    public List<IIdpAuthInfo> getIAuthProviders() {
        return authProviders;
    }

    public IIdpAuthInfo getAuthProvider(AuthType type) {
        // The first registered provider of the type wins if several share it.
        for (IIdpAuthInfo provider : authProviders) {
            if (provider.getAuthType() == type) return provider;
        }
        return null;
    }

    public boolean enableAuthProvider(AuthType type) {
        return getAuthProvider(type) != null;
    }

    public void setAllowedEULA(boolean allowed) {
        allowedEULA = allowed;
    }

    public boolean isAllowedEULA() {
        return allowedEULA;
    }

    /** Set through Joyple.Common.SetIgnoreEura. */
    public void setIgnoreEURA(boolean ignore) {
        ignoreEURA = ignore;
    }

    public boolean isIgnoreEURA() {
        return ignoreEURA;
    }

    // Auth type and stored state

    public void setAuthType(AuthType type) {
        JoypleSharedPreferenceManager.setLoginType(context, type);
    }

    /** The saved login type; GUEST before any login. */
    public AuthType getAuthType() {
        // Checks the preference for presence only. The type returned comes from JoypleSession, not
        // from the preference.
        return JoypleSharedPreferenceManager.getLoginType(context) == null ? AuthType.GUEST : JoypleSession.getLoginType();
    }

    /** The login type of the open session, or null when none is open. */
    public AuthType getCurrentAuthType() {
        return JoypleSession.getActiveSession().isOpened() ? getAuthType() : null;
    }

    public boolean hasPreferencesToken() {
        // Both tokens must be non-empty; either one missing gives false.
        return !ObjectUtils.isEmpty(JoypleSharedPreferenceManager.getAccessToken(context))
                && !ObjectUtils.isEmpty(JoypleSharedPreferenceManager.getRefreshToken(context));
    }

    public boolean isAlreadyLogin() {
        return JoypleSharedPreferenceManager.getAlreadyLoginStatus(context);
    }

    public String getAccessToken() {
        return JoypleSession.getActiveSession().getAccessToken();
    }

    public String getRefreshToken() {
        return JoypleSession.getActiveSession().getRefreshToken();
    }

    public boolean isGuestUser() {
        return JoypleSharedPreferenceManager.getIsGuest(context);
    }

    // Login

    /** Auto-login from the stored tokens. */
    public void login(Activity activity, JoypleSession.JoypleStatusCallback callback) {
        // Always uses the refresh-token client with serviceType 1, whatever type was used to log
        // in.
        authorize(activity, AuthType.REFRESH_TOKEN, 1, null, callback);
    }

    public void loginWithType(Activity activity, AuthType type, JoypleSession.JoypleStatusCallback callback) {
        authorize(activity, type, 1, null, callback);
    }

    /**
     * serviceType 2 marks a login with a token the caller already holds, passed as
     * sns_access_token.
     */
    public void loginWithType(Activity activity, AuthType type, String snsAccessToken, JoypleSession.JoypleStatusCallback callback) {
        Bundle extra = new Bundle();
        extra.putString("sns_access_token", snsAccessToken);
        authorize(activity, type, 2, extra, callback);
    }

    public void loginWithEmail(Activity activity, String email, String password, JoypleSession.JoypleStatusCallback callback) {
        // The email client is initialized with no callback right before authorize, on every call.
        AuthClient.getInstance(AuthType.JOYPLE.getLoginType()).init(activity, null);
        authorize(activity, AuthType.JOYPLE, 1, credentials(email, password), callback);
    }

    /** EULA consent is cleared before every join, as the hosted screen does. */
    public void loginWithJoin(Activity activity, String email, String password, JoypleSession.JoypleStatusCallback callback) {
        setAllowedEULA(false);
        authorize(activity, AuthType.JOIN, 1, credentials(email, password), callback);
    }

    public void loginWithKakao(Activity activity, String accessToken, String playerId, JoypleSession.JoypleStatusCallback callback) {
        // The Kakao client's init result is ignored; authorize follows immediately, without
        // waiting for it.
        AuthClient.getInstance(AuthType.KAKAO.getLoginType()).init(activity, new JoypleResultCallback<AuthClient>() {
            @Override
            public void onResult(JoypleResult<AuthClient> result) {
            }
        });
        Bundle extra = new Bundle();
        extra.putString("sns_access_token", accessToken);
        extra.putString("kakao_player_id", playerId);
        authorize(activity, AuthType.KAKAO, 1, extra, callback);
    }

    private static Bundle credentials(String email, String password) {
        Bundle extra = new Bundle();
        extra.putString("email", email);
        extra.putString("pw", password);
        return extra;
    }

    /**
     * Shared by every login and link. An unknown type is reported as ACCESS_FAILED with -500 and
     * never reaches a client. Otherwise currentClient is set before dispatch, so onActivityResult
     * can route results from a provider login started by this call.
     */
    private void authorize(Activity activity, AuthType type, int serviceType, Bundle extra, JoypleSession.JoypleStatusCallback callback) {
        AuthClient client = AuthClient.getInstance(type.getLoginType());
        if (client == null) {
            callback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception(-500, "NOT_SUPPORTED_AUTH_TYPE"));
            return;
        }
        currentClient = client;
        // setExtraData is not called at all when no extra is given.
        if (extra != null) client.setExtraData(extra);
        client.authorize(activity, serviceType, callback);
    }

    /**
     * Wraps a code and type into a JoypleException whose API error carries the same values.
     */
    private static JoypleException exception(int errorCode, String errorType) {
        JoypleException exception = new JoypleException(errorType);
        exception.setAPIError(JoypleException.getApiErrorJoypleObject(errorCode, errorType));
        return exception;
    }

    // Hosted screens

    public void loginByUI(Activity activity, JoypleUIType type, final JoypleSession.JoypleStatusCallback callback) {
        // Result codes map as follows: 15010 or 15011 give OPEN, 15004 gives CLOSED, 15018 gives
        // -517 LOGIN_FAILED. Any other code with an error_code extra uses that code (or -500 if
        // unreadable) and error_msg. Anything else, such as 0 with no data, gives -501
        // USER_CANCELED.
        startMainUI(activity, type, new ActivityResultHelper.ActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                JoypleSession session = JoypleSession.getActiveSession();
                if (resultCode == 15010 || resultCode == 15011) {
                    callback.callback(session, JoypleSession.State.OPEN, null);
                } else if (resultCode == 15004) {
                    callback.callback(session, JoypleSession.State.CLOSED, null);
                } else if (resultCode == 15018) {
                    callback.callback(session, JoypleSession.State.ACCESS_FAILED, exception(-517, "LOGIN_FAILED"));
                } else if (data != null && data.hasExtra("error_code")) {
                    callback.callback(session, JoypleSession.State.ACCESS_FAILED, exception(data.getIntExtra("error_code", -500), data.getStringExtra("error_msg")));
                } else {
                    callback.callback(session, JoypleSession.State.ACCESS_FAILED, exception(-501, "USER_CANCELED"));
                }
            }
        });
    }

    public void linkServiceWithGuestByUI(Activity activity, JoypleSession.JoypleStatusCallback callback) {
        loginByUI(activity, JoypleUIType.GUEST_ACCOUNT_LINK_UI, callback);
    }

    public void showProfileByUI(Activity activity, final JoypleResultCallback<JProfileUIState> callback) {
        startMainUI(activity, JoypleUIType.ACCOUNT_SETTING_UI, new ActivityResultHelper.ActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // Always reports success. The close reason travels in the JProfileUIState, and
                // uiData stays null except for DUPLICATE_ACCOUNT and LINK_ERROR.
                Object uiData = null;
                String uiType;
                if (resultCode == 15004) {
                    uiType = "WITHDRAW";
                } else if (resultCode == 15009) {
                    uiType = "DUPLICATE_ACCOUNT";
                    // With no data intent, the duplicate-account data is an empty string rather
                    // than null.
                    uiData = data != null ? data.getStringExtra("data") : "";
                } else if (resultCode == 15019) {
                    uiType = "LINK_ERROR";
                    Bundle error = data != null ? data.getBundleExtra("error") : null;
                    JSONObject json = new JSONObject();
                    try {
                        // A missing error bundle gives errorCode -500 and an empty errorMsg.
                        json.put("errorCode", error != null ? error.getInt("errorCode") : -500);
                        json.put("errorMsg", error != null ? error.getString("errorMsg") : "");
                    } catch (Exception ignored) {
                        // plain keys
                    }
                    uiData = json;
                } else if (resultCode == 15010) {
                    uiType = "LINKED";
                } else {
                    // Every unlisted code, including a plain back press, is reported as CLOSED.
                    uiType = "CLOSED";
                }
                callback.onResult(JoypleResult.getSuccessResult(new JProfileUIState(uiType, uiData)));
            }
        });
    }

    /**
     * Sets Application.mainFlag and announces JOYPLE_AUTH_SHOW before the activity starts. The
     * screen to open travels in the joyple_main_ui_type extra.
     */
    private void startMainUI(Activity activity, JoypleUIType type, ActivityResultHelper.ActivityResultListener listener) {
        Intent intent = new Intent(activity, JoypleMainActivity.class);
        intent.putExtra("joyple_main_ui_type", type.getLoginUIType());
        Application.mainFlag = true;
        JoypleStatusManager.getInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_AUTH_SHOW);
        ActivityResultHelper.startActivityForResult(activity, REQUEST_MAIN_UI, intent, listener);
    }

    public void showCustomerServiceByUI(Activity activity, JoypleResultCallback<Void> callback) {
        // Uses the values stored by setCustomerServiceInfo, which are empty strings until it is
        // called.
        showCustomerServiceByUI(activity, nickName, serverName, userFields, callback);
    }

    public void showCustomerServiceByUI(Activity activity, String nickname, String serverName, String userFields, final JoypleResultCallback<Void> callback) {
        Intent intent = new Intent(activity, JoypleCustomerServiceActivity.class);
        intent.putExtra("client_secret", getClientSecret());
        intent.putExtra("uid", Profile.getLoginUserKey());
        intent.putExtra("lan", GameInfoManager.GetInstance().GetJoypleLanguage());
        intent.putExtra("mcc", DeviceUtilsManager.getInstance().getMcc());
        // Null values are sent as empty strings, so the activity always finds all three extras.
        intent.putExtra("nickname", nickname == null ? "" : nickname);
        intent.putExtra("server", serverName == null ? "" : serverName);
        intent.putExtra("user_fields", userFields == null ? "" : userFields);
        ActivityResultHelper.startActivityForResult(activity, REQUEST_CUSTOMER_SERVICE, intent, new ActivityResultHelper.ActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // Any way the customer-service screen closes counts as success; a null callback is
                // allowed.
                if (callback != null) callback.onResult(JoypleResult.getSuccessResult());
            }
        });
    }

    public void setCustomerServiceInfo(String nickname, String serverName, String userFields) {
        this.nickName = nickname;
        this.serverName = serverName;
        this.userFields = userFields;
    }

    public String getNickName() {
        return nickName;
    }

    public String getServerName() {
        return serverName;
    }

    public String getUserFields() {
        return userFields;
    }

    public void showClickWrap(Activity activity, JoypleResultCallback<List<JoyplePolicyInfo>> callback) {
        JoyplePolicyManager.GetInstance().ShowClickWrap(activity, callback);
    }

    // Session calls

    public void logout(final Activity activity, final JoypleSession.JoypleStatusCallback callback) {
        // Local tokens are expired only after the server accepts the disconnect; on failure the
        // session stays as it was.
        sessionCall(JoypleAccountAPI.DISCONNECT_URI, null, new ObjectCallback<JoypleObject>() {
            @Override
            public void onComplete(JoypleObject object, Response response) {
                expireAll();
                callback.callback(JoypleSession.getActiveSession(), JoypleSession.State.CLOSED, null);
            }

            @Override
            public void onError(Response response) {
                callback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception(response));
            }
        });
    }

    public void withdraw(final Activity activity, final JoypleSession.JoypleStatusCallback callback) {
        sessionCall(JoypleAccountAPI.WITHDRAW_URI, null, new ObjectCallback<JoypleObject>() {
            @Override
            public void onComplete(JoypleObject object, Response response) {
                // Unlike logout, withdraw also clears the already-login flag, so isAlreadyLogin
                // returns false afterwards.
                expireAll();
                JoypleSharedPreferenceManager.setAlreadyLoginStatus(context, false);
                callback.callback(JoypleSession.getActiveSession(), JoypleSession.State.CLOSED, null);
            }

            @Override
            public void onError(Response response) {
                callback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception(response));
            }
        });
    }

    private void expireAll() {
        // Looks up the client by the stored login type, not currentClient, so authExpires reaches
        // the client of the account being closed.
        AuthClient client = AuthClient.getInstance(getAuthType().getLoginType());
        if (client != null) client.authExpires();
        JoypleSession.expires();
    }

    public void resetGuest(Activity activity, final JoypleResultCallback<Void> callback) {
        sessionCall(JoypleAccountAPI.GUEST_RESET, null, new ObjectCallback<JoypleObject>() {
            @Override
            public void onComplete(JoypleObject object, Response response) {
                callback.onResult(JoypleResult.getSuccessResult());
            }

            @Override
            public void onError(Response response) {
                callback.onResult(JoypleResult.<Void>getFailResult(response.getAPIError().getErrorCode(), response.getAPIError().getErrorType()));
            }
        });
    }

    public void checkExistGuest(Activity activity, final JoypleResultCallback<Boolean> callback) {
        JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.ACCOUNT_CHECK_URI);
        request.setRequestType(Request.RequestType.COMMON);
        // Asks the account-check endpoint about the guest login type. A reply without game_exists
        // reads as 0, which gives false.
        request.addParameter("login_type", AuthType.GUEST.getLoginType());
        request.get(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject json, Response response) {
                callback.onResult(JoypleResult.getSuccessResult(json.optInt("game_exists") == 1));
            }

            @Override
            public void onError(Response response) {
                callback.onResult(JoypleResult.<Boolean>getFailResult(response.getAPIError().getErrorCode(), response.getAPIError().getErrorType()));
            }
        });
    }

    // Linking and merging

    public void linkServiceWithAuthType(Activity activity, AuthType type, AuthClient.ThirdConnectServiceCallback callback) {
        link(activity, type, 3, null, callback);
    }

    public void linkServiceWithAuthType(Activity activity, AuthType type, String snsAccessToken, AuthClient.ThirdConnectServiceCallback callback) {
        Bundle extra = new Bundle();
        extra.putString("sns_access_token", snsAccessToken);
        link(activity, type, 4, extra, callback);
    }

    /** Failures before the link request come through the status callback; only Google, Facebook and Apple link. */
    private void link(Activity activity, AuthType type, int serviceType, Bundle extra, final AuthClient.ThirdConnectServiceCallback callback) {
        // Types other than Google, Facebook and Apple become NONE. If NONE maps to no client,
        // authorize reports NOT_SUPPORTED_AUTH_TYPE through the status callback below.
        if (type != AuthType.GOOGLE && type != AuthType.FACEBOOK && type != AuthType.APPLE) type = AuthType.NONE;
        AuthClient client = AuthClient.getInstance(type.getLoginType());
        // Stored on the client before authorize, because thirdPartyAccountLink reads this field
        // when it sends the link request.
        if (client != null) client._thirdConnectServiceCallback = callback;
        authorize(activity, type, serviceType, extra, new JoypleSession.JoypleStatusCallback() {
            @Override
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
                // Status reports without an exception are dropped here, so success reaches the
                // caller only through the stored link callback.
                if (exception != null) callback.failed(exception.getErrorCode(), exception.getAPIError().getErrorType());
            }
        });
    }

    public void requestVerityAccount(Activity activity, GalvanoEventReceiver receiver) {
        // No userkey is passed, so sessionCall adds no userkey parameter.
        galvanoCall(JoypleAccountAPI.VERIFY_ACCOUNT_SEARCH_URI, null, GalvanoEvent.VERITY_ACCOUNT, receiver);
    }

    public void requestMergeAccount(Activity activity, String userkey, GalvanoEventReceiver receiver) {
        galvanoCall(JoypleAccountAPI.MERGE_ACCOUNT_URI, userkey, GalvanoEvent.MERGE_ACCOUNT, receiver);
    }

    /**
     * The receiver must be non-null; both paths call it with the same event.
     */
    private void galvanoCall(String uri, String userkey, final GalvanoEvent event, final GalvanoEventReceiver receiver) {
        sessionCall(uri, userkey, new ObjectCallback<JoypleObject>() {
            @Override
            public void onComplete(JoypleObject object, Response response) {
                receiver.onSuccessEvent(event, object.getInnerJSONObject());
            }

            @Override
            public void onError(Response response) {
                receiver.onFailedEvent(event, response.getAPIError().getErrorCode(), response.getAPIError().getErrorType());
            }
        });
    }

    /** POST to the account server with the user's token (re-sent once a stale token is reissued). */
    private static void sessionCall(String uri, String userkey, ObjectCallback<JoypleObject> callback) {
        Request request = JoypleAccountAPI.getAbstractRequest(JoypleSession.getActiveSession(), uri, callback);
        // The userkey parameter is added only for a merge, where the caller supplies it.
        if (userkey != null) request.appendParam("userkey", userkey);
        JoypleAccountAPI.requestAPI(request);
    }

    private static JoypleException exception(Response response) {
        JoypleAPIError error = response.getAPIError();
        return exception(error.getErrorCode(), error.getErrorType());
    }

    public void managementEmailAccount(Activity activity, EmailOperationType type, String email, String password, JoypleEventReceiver receiver) {
        JoypleLogger.d(TAG + "managementEmailAccount:%s", type);
        // Other operation values only produce the log line above.
        if (type == EmailOperationType.EMAIL_REGISTER) {
            Profile.requestEnrollAccount(activity, email, password, receiver);
        }
    }

    // Chinese real name

    public void checkExistChineseRealName(Activity activity, JoypleResultCallback<JoypleChineseRealNameInfo> callback) {
        // The Chinese real-name calls pass straight to JoypleChinaManager with the caller's
        // callback.
        JoypleChinaManager.GetInstance().CheckExistChineseRealName(activity, callback);
    }

    public void checkDuplicateExistChineseIDNumber(Activity activity, String idNumber, JoypleResultCallback<JoypleChineseRealNameInfo> callback) {
        JoypleChinaManager.GetInstance().CheckDuplicateExistChineseIDNumber(activity, idNumber, callback);
    }

    public void addChineseRealName(Activity activity, String name, String idNumber, JoypleResultCallback<String> callback) {
        JoypleChinaManager.GetInstance().AddChineseRealName(activity, name, idNumber, callback);
    }

    public void showChineseRealNameAuthUI(Activity activity, JoypleResultCallback<JoypleChineseRealNameInfo> callback) {
        JoypleChinaManager.GetInstance().showChineseRealNameAuthUI(activity, callback);
    }

    // Misc

    /** Lets the user pick an image and uploads it as the profile image. */
    public void updateProfileImage(final Activity activity, final JoypleResultCallback<JSONObject> callback) {
        // Opens the system picker for any image type and waits for its result on
        // REQUEST_PROFILE_IMAGE.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        ActivityResultHelper.startActivityForResult(activity, REQUEST_PROFILE_IMAGE, intent, new ActivityResultHelper.ActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // A cancelled picker, or a result with no URI, is reported as -501 USER_CANCELED.
                Uri uri = data != null ? data.getData() : null;
                if (resultCode != Activity.RESULT_OK || uri == null) {
                    callback.onResult(JoypleResult.<JSONObject>getFailResult(-501, "USER_CANCELED"));
                    return;
                }
                // The same cache file name is reused, so each pick overwrites the previous copy.
                File file = new File(activity.getCacheDir(), "joyple_profile_image");
                try (InputStream in = activity.getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] chunk = new byte[8192];
                    // Copies in 8192-byte chunks until read returns -1 at the end. For example, a
                    // 20000-byte image is written as 8192, 8192 and 3616 bytes.
                    for (int n; (n = in.read(chunk)) > 0; ) out.write(chunk, 0, n);
                } catch (Exception e) {
                    // Any failure to open or copy the image is reported as -500
                    // UPDATE_PROFILE_IMAGE_FAILED, and nothing is uploaded.
                    callback.onResult(JoypleResult.<JSONObject>getFailResult(-500, "UPDATE_PROFILE_IMAGE_FAILED"));
                    return;
                }
                // Runs after try-with-resources has closed both streams, so the upload reads a
                // fully written file.
                Profile.requestUpdateProfileImage(activity, file, callback);
            }
        });
    }

    public void sendClientErrorToServer(String message) {
        // The message is wrapped in a new Exception, with null as the first argument.
        JoypleAccountLogger.clientErrorToServer(null, new Exception(message));
    }
}
