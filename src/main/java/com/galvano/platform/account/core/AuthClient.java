/*
 * Provides the shared steps that each per-type login client builds on. getInstance maps a
 * login-type number to a singleton client. authorize records the current device id and then hands
 * off to the subclass's authorizeByType. A subclass then calls checkAccount, joypleAuthorize or
 * thirdPartyAccountLink. A successful login flows from joypleAuthorize into
 * storeTokenNRequestJoypleProfileInfo, which opens the session, fetches the profile and reports
 * OPEN. Any failure is reported as ACCESS_FAILED with a JoypleException carrying the API error.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.JoypleSharedPreferenceManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the login clients: the client per login type, the account check, the platform login
 * (/v2/login), storing its tokens with the profile fetch, and the provider link.
 */
public abstract class AuthClient {
    private static final String TAG = JoypleUtil.GetClassTagName(AuthClient.class);

    /**
     * Receives the account-check reply; success may throw JSONException while reading it.
     */
    public interface CheckAccountCallback {
        void success(JSONObject response) throws JSONException;

        void failed(Response response);
    }

    /**
     * Receives the outcome of a provider link: the reply JSON, or the server error code and type.
     */
    public interface ThirdConnectServiceCallback {
        void success(JSONObject jData);

        void failed(int errorCode, String errorMsg);
    }

    /** 1 login, 2 login with a given token, 3 link after a provider login, 4 link with a given token. */
    int _serviceType;
    /** The device id held before this authorization started. */
    String _localJDID;
    /**
     * Set by Joyple.link before authorize runs, and read once when thirdPartyAccountLink sends its
     * request.
     */
    ThirdConnectServiceCallback _thirdConnectServiceCallback;
    /**
     * Defaults to true, so a failed link shows an error popup unless a caller turns it off.
     */
    private boolean _showThirdPartyLinkErrorDialog = true;

    /** The client of a login type, or null when the type has none. */
    public static AuthClient getInstance(int loginType) {
        // Numbers without a case, such as 2, give null; Joyple.authorize turns that into
        // NOT_SUPPORTED_AUTH_TYPE.
        switch (loginType) {
            case 1: return AuthClientGuest.getInstance();
            case 3: return AuthClientJoyple.getInstance();
            case 4: return AuthClientFacebook.getInstance();
            case 5: return AuthClientGoogle.getInstance();
            case 9: return AuthClientRefreshToken.getInstance();
            case 10: return AuthClientJoin.getInstance();
            case 11: return AuthClientRetryAPI.getInstance();
            case 28: return AuthClientKakao.getInstance();
            case 31: return AuthClientApple.getInstance();
            default: return null;
        }
    }

    public void authorize(Activity activity, int serviceType, JoypleSession.JoypleStatusCallback callback) {
        JoypleLogger.d(TAG + "authorize type:%s, serviceType:%d", getAuthType(), serviceType);
        // Read before dispatching, so _localJDID is already set when any subclass step runs.
        _localJDID = DeviceUtilsManager.getInstance().getJoypleDeviceId();
        authorizeByType(activity, serviceType, callback);
    }

    public abstract void init(Activity activity, JoypleResultCallback<AuthClient> callback);

    public abstract void setExtraData(Bundle extraData);

    /**
     * Receives the serviceType stored by the caller and must end by invoking callback on every
     * path.
     */
    protected abstract void authorizeByType(Activity activity, int serviceType, JoypleSession.JoypleStatusCallback callback);

    public abstract void autoIdpLogin(Activity activity, JoypleResultCallback<Void> callback);

    public abstract void idpLogin(Activity activity, JoypleResultCallback<Void> callback);

    /**
     * Base of the parameters for both the login and the link request; both copy it before adding
     * their own keys.
     */
    abstract Map<String, Object> getAcountInfo();

    abstract String getToken();

    abstract String getEmail();

    abstract String getPwd();

    abstract AuthType getAuthType();

    /**
     * Called after the profile fetch succeeds, before the already-login flag is saved and OPEN is
     * reported.
     */
    abstract void notifySessionStatus();

    /**
     * Does nothing by default; Joyple.expireAll calls it on logout and withdraw before expiring
     * the session.
     */
    public void authExpires() {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /**
     * Affects only the popup in thirdPartyAccountLink; the callback is told of the failure either
     * way.
     */
    public void setShowThirdPartyLinkErrorDialog(boolean show) {
        _showThirdPartyLinkErrorDialog = show;
    }

    /** GET /v2/thirdparty/check; a reply the callback cannot read goes to failed. */
    void checkAccount(Activity activity, Request.RequestType requestType, Map<String, Object> params, final CheckAccountCallback callback) {
        JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.ACCOUNT_CHECK_URI);
        request.setRequestType(requestType);
        request.setParameter(params);
        request.get(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject json, Response response) throws JSONException {
                callback.success(json);
            }

            @Override
            public void onError(Response response) {
                callback.failed(response);
            }
        });
    }

    /** POST /v2/login with the login type and this client's account info. */
    void joypleAuthorize(final Activity activity, final JoypleSession.JoypleStatusCallback callback) {
        // Copied, so the keys added below never change the map the subclass returned. Entries for
        // login_type, mcc or market in the account info are overwritten.
        Map<String, Object> params = new HashMap<>(getAcountInfo());
        params.put("login_type", getAuthType().getLoginType());
        params.put("mcc", DeviceUtilsManager.getInstance().getMcc());
        params.put("market", GameInfoManager.GetInstance().GetMarket().GetMarketCode(false));
        // Success carries the issued tokens into the session and profile step; failure goes to
        // handleException as ACCESS_FAILED.
        Request request = JoypleAccountAPI.getAuthorizationRequest(JoypleAccountAPI.AUTHENTICATION_URI, params, new ObjectCallback<JoypleToken>() {
            @Override
            public void onComplete(JoypleToken token, Response response) {
                storeTokenNRequestJoypleProfileInfo(activity, token, callback);
            }

            @Override
            public void onError(Response response) {
                handleException(response, callback);
            }
        });
        JoypleAccountAPI.requestAPI(request);
    }

    /** Opens the session with the token, fetches the profile, then reports OPEN. */
    void storeTokenNRequestJoypleProfileInfo(final Activity activity, JoypleToken token, final JoypleSession.JoypleStatusCallback callback) {
        // Done first, so the active session already holds the new tokens when the profile request
        // and the OPEN callback read it.
        JoypleSession.restoreSessionByTokenInfo(token.getAccessToken(), token.getRefreshToken());
        Profile.requestProfile(activity, new JoypleEventReceiver() {
            @Override
            public void onSuccessEvent(JoypleEvent event, JSONObject response) {
                // Order matters: the subclass is notified and the already-login flag is saved
                // before the caller hears OPEN.
                notifySessionStatus();
                JoypleSharedPreferenceManager.setAlreadyLoginStatus(Joyple.getContext(), true);
                callback.callback(JoypleSession.getActiveSession(), JoypleSession.State.OPEN, null);
            }

            @Override
            public void onFailedEvent(JoypleEvent event, int errorCode, String errorMessage) {
                // A profile failure expires the session restored above, so a login that fails at
                // this step is reported as ACCESS_FAILED with no open session.
                doExpiresSession();
                JoypleException exception = new JoypleException(errorMessage);
                exception.setAPIError(JoypleException.getApiErrorJoypleObject(errorCode, errorMessage));
                callback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
            }
        });
    }

    void handleException(Response response, JoypleSession.JoypleStatusCallback callback) {
        // When the response has no API error, a template built from the response state is used, so
        // the exception always carries one.
        JoypleAPIError apiError = response.getAPIError() != null ? response.getAPIError()
                : JoypleException.getApiErrorTemplateJoypleObject(response.getState());
        JoypleException exception = new JoypleException(apiError.getErrorType());
        exception.setAPIError(apiError);
        callback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
    }

    /** Expires the platform session and its stored tokens. */
    void doExpiresSession() {
        JoypleSession.expires();
    }

    /** POST /v2/thirdparty/link of the provider token to the signed-in account. */
    void thirdPartyAccountLink(final Activity activity, String token) {
        // Read into a final local, so the reply goes to the callback set when the request was
        // sent, even if link() replaces the field meanwhile.
        final ThirdConnectServiceCallback callback = _thirdConnectServiceCallback;
        Map<String, Object> params = new HashMap<>(getAcountInfo());
        params.put("login_type", getAuthType().getLoginType());
        params.put("sns_access_token", token);
        JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.THIRD_PARTY_ACCOUNT_LINK_URI);
        request.setRequestType(Request.RequestType.API);
        request.setParameter(params);
        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject json, Response response) {
                if (callback != null) callback.success(json);
            }

            @Override
            public void onError(Response response) {
                JoypleAPIError error = response.getAPIError();
                // The popup is posted before the callback runs. AsyncErrorDialog handles the UI
                // thread, so this network callback can show it directly.
                if (_showThirdPartyLinkErrorDialog) new AsyncErrorDialog(activity).show(error.getErrorCode());
                if (callback != null) callback.failed(error.getErrorCode(), error.getErrorType());
            }
        });
    }
}
