/*
 * Restores a login from the access and refresh tokens saved in shared preferences, then has the
 * server reissue them. authorizeByType opens the session from the stored pair and initialises the
 * auth client of the login type held by Joyple. It then starts a Play Games auto login whose
 * result is ignored, runs that client's auto IdP login, checks the account and applies the policy
 * step. requestAutoLogin then reissues the tokens and hands off to
 * storeTokenNRequestJoypleProfileInfo. Each failure is reported as ACCESS_FAILED through the same
 * status callback, and authExpires and onActivityResult forward to the login-type client.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.JoypleSharedPreferenceManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.policy.JoyplePolicyInfo;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AuthClient 구조에 따라 JoypleToken 인증 처리를 담당한다.
 * @see AuthClient
 */
class AuthClientRefreshToken extends AuthClient {

    /**
     * Prefix put before every log message of this class.
     */
    private static final String TAG = JoypleUtil.GetClassTagName(AuthClientRefreshToken.class);

    /**
     * Holder idiom: the JVM creates the single instance only when getInstance first loads this
     * class, and class initialisation runs once.
     */
    private static final class AuthClientHolder {
        public static final AuthClientRefreshToken instance = new AuthClientRefreshToken();
    }

    public static AuthClientRefreshToken getInstance() {
        return AuthClientHolder.instance;
    }

    AuthClientRefreshToken() {}

    @Override
    public void init(Activity activity, JoypleResultCallback<AuthClient> callback) {
        // Nothing to set up for this client, so init reports success at once with the shared
        // instance.
        callback.onResult(JoypleResult.getSuccessResult(getInstance()));
    }

    @Override
    public void authorizeByType(final Activity activity, int serviceType, final JoypleSession.JoypleStatusCallback authorizationCallback) {

        // Every outcome, success or failure, is delivered through this callback, so a null one is
        // rejected before any token is read.
        if (authorizationCallback == null)
            throw new JoypleRuntimeException("Unable authorize: authorizationCallback is NULL.");

        String accessToken = JoypleSharedPreferenceManager.getAccessToken(activity);
        String refreshToken = JoypleSharedPreferenceManager.getRefreshToken(activity);

        // Both tokens must be non-empty. If either is missing, the else branch reports
        // ACCESS_FAILED with CLIENT_AUTO_LOGIN_FAIL and no request is sent.
        if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(refreshToken)) {

            // With both tokens present this stores them, sets the session state to OPEN and
            // broadcasts the open action before any network step runs.
            JoypleSession.restoreSessionByTokenInfo(accessToken, refreshToken);

            JoypleLogger.d(TAG + "requestTokenRefresh:%s", Joyple.getInstance().getAuthType());

            // Device utilities are set up here, before the chain whose last request reads the MCC
            // from them.
            DeviceUtilsManager.getInstance().initialize(activity);
            // The login type comes from Joyple, not from this class, so the provider client for
            // that type is the one initialised and later asked for its IdP login.
            AuthClient authClient = AuthClient.getInstance(Joyple.getInstance().getAuthType().getLoginType());
            authClient.init(activity, new JoypleResultCallback<AuthClient>() {
                @Override
                public void onResult(JoypleResult<AuthClient> authClientResult) {

                    if (!authClientResult.isSuccess()) {

                        // expires clears the stored tokens, so a later call to this method goes to
                        // the else branch instead of retrying the same pair.
                        doExpiresSession();

                        JoypleException e = new JoypleException(authClientResult.getErrorMessage());

                        // The init result's own error code and message are copied into the API
                        // error handed to the callback.
                        e.setAPIError(JoypleException.getApiErrorJoypleObject(
                                authClientResult.getErrorCode(), authClientResult.getErrorMessage()));

                        authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, e);
                        return; // Exit
                    }

                    // PlayGame 자동 로그인 (Fail나고 다음 절차 멈춰서는 안됨)
                    JoypleGooglePlayGame.getInstance().autoLogin(activity, new JoypleResultCallback<Void>() {
                        @Override
                        public void onResult(JoypleResult<Void> voidJoypleResult) {}
                    });

                    // The IdP login starts right after the Play Games call without waiting for it;
                    // the two run independently.
                    AuthClient authClient = authClientResult.getContent();
                    authClient.autoIdpLogin(activity, new JoypleResultCallback<Void>() {
                        @Override
                        public void onResult(JoypleResult<Void> idpResult) {
                            // The IdP result is not checked, so the account check runs whether
                            // that login succeeded or failed.
                            checkAccount(activity, Request.RequestType.AUTHORIZATION, null, new CheckAccountCallback() {
                                @Override
                                public void success(JSONObject response) throws JSONException {

                                        // getInt throws JSONException when "policy" is absent. A
                                        // value of 1 allows the EULA; any other value, such as 0
                                        // or 2, sets it to not allowed.
                                        if (response.getInt("policy") == 1) {
                                            Joyple.getInstance().setAllowedEULA(true);
                                        } else {
                                            Joyple.getInstance().setAllowedEULA(false);
                                        }

                                    // When the EULA step is ignored, the reissue runs at once.
                                    // Otherwise the policy UI must return success before it runs.
                                    if (Joyple.getInstance().isIgnoreEURA()) {
                                        requestAutoLogin(activity, authorizationCallback);
                                    } else {
                                        JoyplePolicyManager.GetInstance().ShowSelectPolicyUI(activity, new JoypleResultCallback<List<JoyplePolicyInfo>>() {
                                            @Override
                                            public void onResult(JoypleResult<List<JoyplePolicyInfo>> policyResult) {

                                                if (!policyResult.isSuccess()) {
                                                    doExpiresSession();

                                                    JoypleException e = new JoypleException(policyResult.getErrorMessage());
                                                    // A fixed code of -521 is used here in place of a
                                                    // code taken from the policy result.
                                                    e.setAPIError(JoypleException.getApiErrorJoypleObject(-521, policyResult.getErrorMessage()));
                                                    authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, e);
                                                    return;
                                                }

                                                requestAutoLogin(activity, authorizationCallback);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void failed(Response response) {
                                    // An account check failure goes to the same handleException
                                    // path as a failed reissue request.
                                    handleException(response, authorizationCallback);
                                }
                            });
                        }
                    });
                }
            });
        } else {
            authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.CLIENT_AUTO_LOGIN_FAIL));
        }
    }

    @Override
    public void autoIdpLogin(Activity activity, JoypleResultCallback<Void> callback) {
        // This client has no identity provider to sign in to, so it reports success immediately.
        callback.onResult(JoypleResult.getSuccessResult());
    }

    @Override
    public void idpLogin(Activity activity, JoypleResultCallback<Void> callback) {
        callback.onResult(JoypleResult.getSuccessResult());
    }

    @Override
    public void authExpires() {
        // After the base handling, the expiry is passed to the client of the current login type so
        // that provider's login is dropped too.
        super.authExpires();
        JoypleLogger.d(TAG + "authExpires()");

        AuthType authType = Joyple.getInstance().getAuthType();

        AuthClient authClient = AuthClient.getInstance(authType.getLoginType());
        authClient.authExpires();
    }

    /**
     * Builds and sends the token reissue request, with the MCC and the market code as parameters.
     */
    private void requestAutoLogin(Activity activity, JoypleSession.JoypleStatusCallback authorizationCallback) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("mcc", DeviceUtilsManager.getInstance().getMcc());
        params.put("market", GameInfoManager.GetInstance().GetMarket().GetMarketCode(false));

        String jdid = DeviceUtilsManager.getJoypleDeviceId(activity);

        // old_jdid is sent only when both device ids are known and differ. For example, local "A"
        // and current "B" add extra_data {"old_jdid":"A"}, while an empty id on either side adds
        // nothing.
        if (!TextUtils.isEmpty(jdid) && !TextUtils.isEmpty(_localJDID) && !jdid.equals(_localJDID)) {
            JSONObject extraJsonObj = new JSONObject();

            try {
                extraJsonObj.put("old_jdid", _localJDID);
                params.put("extra_data", extraJsonObj.toString());
            } catch (JSONException e) {
                JoypleLogger.d(TAG + "JSONException = %s", e.getMessage());
            }
            JoypleLogger.d(TAG + "extra data = %s", extraJsonObj.toString());
        }

        Request request = JoypleAccountAPI.getAuthorizationRequest(JoypleAccountAPI.REISSUED_URI, params, new ObjectCallback<JoypleToken>() {
            @Override
            public void onComplete(JoypleToken token, Response response) {
                // The reissued pair reopens the session, which broadcasts OPEN; the REISSUED
                // broadcast follows on the next line.
                JoypleSession.restoreSessionByTokenInfo(token.getAccessToken(), token.getRefreshToken());
                JoypleSession.notifySessionChanged(JoypleSession.SESSION_REISSUED_ACTION); // Broadcast를 통해 세션이 변경되었음을 알립니다.
                JoypleLogger.d(TAG + "accessToken reissued");
                JoypleLogger.d(TAG + "refreshToken reissued");

                // The status callback is passed on, so the final state reported to the caller
                // comes from the store-and-profile step, not from here.
                storeTokenNRequestJoypleProfileInfo(activity, token, authorizationCallback);
            }

            @Override
            public void onError(Response response) {
                handleException(response, authorizationCallback);
            }
        });

        // The request is only built above and is sent here. Its result arrives later in onComplete
        // or onError.
        JoypleAccountAPI.requestAPI(request);
    }

    @Override
    public void setExtraData(Bundle extraData) {

    }

    @Override
    public String getToken() {
        // This client holds no provider token of its own, so it returns null.
        return null;
    }

    @Override
    void notifySessionStatus() {
        // Nothing
    }

    @Override
    String getEmail() {
        return "";
    }

    @Override
    String getPwd() {
        return "";
    }

    @Override
    Map<String, Object> getAcountInfo() {
        return new HashMap<>();
    }

    @Override
    AuthType getAuthType() {
        // Identifies this client as the refresh-token login.
        return AuthType.REFRESH_TOKEN;
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Activity results are forwarded to the current login-type client, which is the one that
        // may have started the activity.
        super.onActivityResult(activity, requestCode, resultCode, data);
        AuthType authType = Joyple.getInstance().getAuthType();
        AuthClient authClient = AuthClient.getInstance(authType.getLoginType());
        authClient.onActivityResult(activity, requestCode, resultCode, data);
    }
}
