/*
 * Connects Facebook login, through JoypleFacebookService, to the platform's account authorization.
 * init resets the cached token and initializes the service, posting its result back on the UI
 * thread. authorizeByType picks a path by service type. Type 2 authorizes with a token injected by
 * setExtraData, and type 4 links an account with that token. Other types run init and then the
 * Facebook login, followed by either the server account check with the EULA and policy steps (type
 * 1) or account linking (type 3). getToken prefers the service's live token and falls back to the
 * cached one.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.idp.facebook.JoypleFacebookService;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.policy.JoyplePolicyInfo;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthClientFacebook extends AuthClient {
    private static final String TAG = JoypleUtil.GetClassTagName(AuthClientFacebook.class);

    private static final class AuthClientHolder {
        /**
         * The holder class builds the single instance lazily on the first getInstance call, and
         * JVM class initialization ensures this happens once.
         */
        public static final AuthClientFacebook instance = new AuthClientFacebook();
    }

    public static AuthClientFacebook getInstance() {
        return AuthClientHolder.instance;
    }

    /**
     * Cached token: set by setExtraData, refreshed after a successful login in authorizeByType,
     * and cleared by every init call. Because authorizeByType runs init for types other than 2 and
     * 4, an injected token is used as is only in those two branches.
     */
    private String _facebookAccessToken = "";

    /**
     * Clears the cached token before the service init, so a token from setExtraData must be
     * supplied after init, not before.
     */
    @Override
    public void init(final Activity activity, final JoypleResultCallback<AuthClient> callback) {

        _facebookAccessToken = "";
        JoypleFacebookService.getInstance().init(activity,
                new JoypleResultCallback<Void>() {
                    @Override
                    public void onResult(final JoypleResult<Void> result) {
                        if (callback != null) {
                            // The caller's callback is always invoked on the activity's UI thread,
                            // whatever thread the service reports on; a null callback skips this
                            // step.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Maps the service result: status 1 on success and 0 on
                                    // failure, with the error code and message copied unchanged
                                    // and the singleton as content in both cases.
                                    JoypleResult<AuthClient> state = new JoypleResult.Builder<AuthClient>()
                                            .status(result.isSuccess() ? 1 : 0)
                                            .content(AuthClientFacebook.getInstance())
                                            .error(result.getErrorCode(), result.getErrorMessage())
                                            .build();
                                    callback.onResult(state);
                                }
                            });
                        }
                    }
                }
        );
    }
    @Override
    public void setExtraData(Bundle data) {
        // data must not be null; a missing "sns_access_token" key stores "", which makes a later
        // type-2 authorization fail.
        this._facebookAccessToken = data.getString("sns_access_token", "");
    }

    @Override
    public void authorizeByType(final Activity activity, int serviceType,  final JoypleSession.JoypleStatusCallback authorizationCallback) {

        if(null == authorizationCallback) {
            throw new JoypleRuntimeException("Unable authorize: authorizationCallback is NULL.");
        }
        JoypleLogger.d(TAG + "thidPartyLogin!!");
        // Saved in the inherited field so the login callback below can tell type 1 from type 3.
        _serviceType = serviceType;

        if(serviceType == 2) {
            // With no stored token this branch fails with -522, as a login without data does.
            if (!TextUtils.isEmpty(_facebookAccessToken)) {
                joypleAuthorize(activity, authorizationCallback);
            } else {
                JoypleException exception = new JoypleException("LOGIN_ERROR");
                exception.setAPIError(JoypleException.getApiErrorJoypleObject(-522, "LOGIN_ERROR"));
                authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
            }
        }
        else if(serviceType == 4) {
            // Uses the cached token directly, with no Facebook login; it is whatever setExtraData
            // last stored, or "" after init.
            thirdPartyAccountLink(activity, _facebookAccessToken);
        }
        else {
            // Re-initializes the service first, which also clears the cached token. A failed init
            // reports ACCESS_FAILED with the service's own error code.
            init(activity, new JoypleResultCallback<AuthClient>() {
                @Override
                public void onResult(final JoypleResult<AuthClient> initResult) {
                    if(!initResult.isSuccess()) {
                        JoypleException exception = new JoypleException(initResult.getErrorMessage());
                        exception.setAPIError(JoypleException.getApiErrorJoypleObject(initResult.getErrorCode(), initResult.getErrorMessage()));
                        authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
                        return;
                    }

                    idpLogin(activity, new JoypleResultCallback<Void>() {
                        @Override
                        public void onResult(JoypleResult<Void> loginResult) {
                            if(loginResult.isSuccess() == false) {
                                // Only a type-1 login expires the session on failure; other types
                                // just report the error.
                                if (_serviceType == 1)
                                    doExpiresSession();

                                JoypleException exception = new JoypleException(loginResult.getErrorMessage());
                                exception.setAPIError(JoypleException.getApiErrorJoypleObject(loginResult.getErrorCode(), loginResult.getErrorMessage()));
                                authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
                                return;
                            }
                            // Caches the token right after login so getToken still has a value if
                            // the service later returns an empty one.
                            _facebookAccessToken = JoypleFacebookService.getInstance().getFacebookAccessToken();
                            if(_serviceType == 1) {

                                // The account check sends the login type, the Facebook email and
                                // the Facebook user id; the token itself is exposed through
                                // getAcountInfo.
                                Map<String, Object> acount_info = new HashMap<>();
                                acount_info.put("login_type", getAuthType().getLoginType());
                                acount_info.put("email", JoypleFacebookService.getInstance().getFacebookEmail());
                                acount_info.put("id", JoypleFacebookService.getInstance().getfacebookUserID());
                                checkAccount(activity, Request.RequestType.COMMON, acount_info, new AuthClient.CheckAccountCallback() {
                                    @Override
                                    public void success(JSONObject response) throws JSONException {
                                        // Policy 1 marks the EULA as allowed and anything else
                                        // clears it; a missing "policy" throws JSONException out
                                        // of success.
                                        int policy = response.getInt("policy");
                                        if(policy == 1) {
                                            Joyple.getInstance().setAllowedEULA(true);
                                        } else {
                                            Joyple.getInstance().setAllowedEULA(false);
                                        }

                                        // With the EULA step ignored, authorization follows
                                        // directly. Otherwise the policy UI must succeed first,
                                        // and a failure there expires the session and reports
                                        // -521.
                                        if(Joyple.getInstance().isIgnoreEURA()) {
                                            joypleAuthorize(activity, authorizationCallback);
                                        } else {
                                            JoyplePolicyManager.GetInstance().ShowSelectPolicyUI(activity, new JoypleResultCallback<List<JoyplePolicyInfo>>() {
                                                @Override
                                                public void onResult(JoypleResult<List<JoyplePolicyInfo>> result) {
                                                    if(!result.isSuccess()) {
                                                        doExpiresSession();
                                                        JoypleException exception = new JoypleException(result.getErrorMessage());
                                                        exception.setAPIError(JoypleException.getApiErrorJoypleObject(-521, result.getErrorMessage()));
                                                        authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
                                                        return;
                                                    }

                                                    joypleAuthorize(activity, authorizationCallback);
                                                }
                                            });
                                        }
                                    }
                                    @Override
                                    public void failed(Response errorResponse) {
                                        // Server errors from the check go to the shared base-class
                                        // handler.
                                        handleException(errorResponse, authorizationCallback);
                                    }
                                });
                            }
                            else if(_serviceType == 3) {
                                // Type 3 links using the service's token, the same value cached at
                                // the start of this callback.
                                thirdPartyAccountLink(activity, JoypleFacebookService.getInstance().getFacebookAccessToken());
                            }
                        }
                    });
                }
            });
        }
    }


    @Override
    public void autoIdpLogin(Activity activity, JoypleResultCallback<Void> callback) {
        // Both IdP hooks delegate straight to the service and leave the cached token untouched;
        // authorizeByType copies it after a successful login.
        JoypleFacebookService.getInstance().autoLogin(activity, callback);
    }

    @Override
    public void idpLogin(Activity activity, JoypleResultCallback<Void> callback) {
        JoypleFacebookService.getInstance().login(activity, callback);
    }

    @Override
    Map<String, Object> getAcountInfo() {
        Map<String, Object> acount_info = new HashMap<>();
        // Only the token is sent, and getToken decides whether it is the live token or the cached
        // one.
        acount_info.put("sns_access_token", getToken());
        return acount_info;
    }

    @Override
    AuthType getAuthType() {
        return AuthType.FACEBOOK;
    }

    @Override
    final void notifySessionStatus() {
        Joyple.getInstance().setAuthType(getAuthType());
    }

    @Override
    public void authExpires() {
        // The base-class expiry runs first, then the Facebook service is expired as well.
        super.authExpires();
        JoypleLogger.d(TAG + "authExpires()");
        JoypleFacebookService.getInstance().expires();
    }

    @Override
    public String getToken() {
        // If the service holds "" and setExtraData stored "t1", "t1" is returned. Once the service
        // has a token, that token wins over the cache.
        String token = JoypleFacebookService.getInstance().getFacebookAccessToken();
        if(TextUtils.isEmpty(token)) {
            token = this._facebookAccessToken;
        }
        return token;
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        super.onActivityResult(activity, requestCode, resultCode, data);

        // After the base class handles it, the same activity result is passed on to the Facebook
        // service.
        JoypleFacebookService.getInstance().onActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    String getEmail() {
        return  "";
    }

    @Override
    String getPwd() {
        return  "";
    }

}
