/*
 * Connects Google login, through JoypleGoogleService, to the platform's account authorization.
 * Every authorizeByType call re-initializes the service, which clears the cached token, then runs
 * the Google login and caches the returned ID token. It then either checks the account with the
 * server and runs the EULA and policy steps (service type 1) or links the token to an account (any
 * other type). getToken and getAcountInfo hand that ID token to later requests, preferring the
 * service's current value over the cached one.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.os.Bundle;

import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.idp.google.JoypleGoogleService;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.policy.JoyplePolicyInfo;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthClientGoogle  extends AuthClient {
    private static final String TAG = JoypleUtil.GetClassTagName(AuthClientGoogle.class);

    private static final class AuthClientHolder {
        /**
         * Created lazily on the first getInstance call through the holder class, and built only
         * once by JVM class initialization.
         */
        public final static AuthClientGoogle instance = new AuthClientGoogle();
    }

    public static AuthClientGoogle getInstance() {
        return AuthClientGoogle.AuthClientHolder.instance;
    }

    /**
     * Holds the ID token: set from getIdToken after login or injected by setExtraData, and reset
     * to "" by init.
     */
    private String _googleAccessToken = "";

    /**
     * The constructor is public, so other instances can be made, but init always reports the
     * holder's instance as its content.
     */
    public AuthClientGoogle() {}

    @Override
    public void init(Activity activity, final JoypleResultCallback<AuthClient> callback) {
        _googleAccessToken = "";
        JoypleGoogleService.getInstance().init(
                activity,
                new JoypleResultCallback<Void>() {
                    @Override
                    public void onResult(JoypleResult<Void> result) {
                        if(null != callback) {
                            // Status 1 on success and 0 on failure; the error code and message are
                            // copied unchanged, and the singleton is the content either way.
                            JoypleResult<AuthClient> state = new JoypleResult.Builder<AuthClient>()
                                    .status(result.isSuccess() ? 1 : 0)
                                    .content(AuthClientGoogle.getInstance())
                                    .error(result.getErrorCode(), result.getErrorMessage())
                                    .build();
                            callback.onResult(state);
                        }
                    }
                }
        );
    }

    @Override
    public void setExtraData(Bundle data) {
        // data must not be null, and a missing key stores "". Because authorizeByType calls init,
        // which clears the field, an injected token lasts only until the next authorization.
        this._googleAccessToken = data.getString("sns_access_token", "");
    }

    @Override
    public void authorizeByType(final Activity activity, int serviceType, final JoypleSession.JoypleStatusCallback authorizationCallback) {

        if (null == authorizationCallback) {
            throw new JoypleRuntimeException("Unable authorize: authorizationCallback is NULL.");
        }
        JoypleLogger.d(TAG + "thidPartyLogin!!");
        // Stored because the nested login callback reads it to choose between the account check
        // and linking.
        _serviceType = serviceType;

        init(activity, new JoypleResultCallback<AuthClient>() {
            @Override
            public void onResult(final JoypleResult<AuthClient> result) {
                // An init failure ends authorization with the service's own error code.
                if(!result.isSuccess()) {
                    JoypleException exception = new JoypleException(result.getErrorMessage());
                    exception.setAPIError(JoypleException.getApiErrorJoypleObject(result.getErrorCode(), result.getErrorMessage()));
                    authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
                    return;
                }

                idpLogin(activity, new JoypleResultCallback<Void>() {
                    @Override
                    public void onResult(JoypleResult<Void> loginResult) {
                        // A failed Google login reports ACCESS_FAILED without expiring the
                        // session, whatever the service type.
                        if(loginResult.isSuccess() == false) {
                            JoypleException exception = new JoypleException(loginResult.getErrorMessage());
                            exception.setAPIError(JoypleException.getApiErrorJoypleObject(loginResult.getErrorCode(), loginResult.getErrorMessage()));
                            authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
                            return;
                        }

                        // idpLogin already caches this value on success; it is read again here
                        // before the account check or linking.
                        _googleAccessToken = JoypleGoogleService.getInstance().getIdToken();
                        if(_serviceType == 1) {
                            Map<String, Object> acount_info = new HashMap<>();
                            acount_info.put("login_type", getAuthType().getLoginType());
                            // Only the login type and the Google user id are checked; the token
                            // goes out separately through getAcountInfo.
                            acount_info.put("id", JoypleGoogleService.getInstance().getUserId());
                            checkAccount(activity, Request.RequestType.COMMON, acount_info, new CheckAccountCallback() {
                                @Override
                                public void success(JSONObject response) throws JSONException {
                                    // Policy 1 allows the EULA and any other value clears it; a
                                    // missing "policy" throws JSONException out of success.
                                    int policy = response.getInt("policy");
                                    if(policy == 1) {
                                        Joyple.getInstance().setAllowedEULA(true);
                                    } else {
                                        Joyple.getInstance().setAllowedEULA(false);
                                    }

                                    // When the EULA step is ignored, authorization runs at once.
                                    // Otherwise the policy UI must succeed, and a failure expires
                                    // the session and reports -521 with the UI's message.
                                    if(Joyple.getInstance().isIgnoreEURA()) {
                                        joypleAuthorize(activity, authorizationCallback);
                                    } else {
                                        JoyplePolicyManager.GetInstance().ShowSelectPolicyUI(activity, new JoypleResultCallback<List<JoyplePolicyInfo>>() {
                                            @Override
                                            public void onResult(final JoypleResult<List<JoyplePolicyInfo>> result) {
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
                                // Server errors from the check go to the shared base-class
                                // handler.
                                @Override
                                public void failed(Response errorResponse) {handleException(errorResponse, authorizationCallback);}
                            });
                        }
                        else {
                            // Any type other than 1 links with getToken, which returns the fresh
                            // ID token unless the service reports it empty.
                            thirdPartyAccountLink(activity, getToken());
                        }
                    }
                });
            }
        });
    }

    @Override
    public void autoIdpLogin(Activity activity, JoypleResultCallback<Void> callback) {
        // Auto login delegates directly and, unlike idpLogin, does not refresh the cached token.
        JoypleGoogleService.getInstance().googleAutoLogin(activity, callback);
    }

    @Override
    public void idpLogin(Activity activity, final JoypleResultCallback<Void> callback) {
        // Wraps the service login to cache the ID token on success, then passes the result through
        // unchanged; callback must not be null.
        JoypleGoogleService.getInstance().goolgeLogin(activity,
                new JoypleResultCallback<Void>() {
                    @Override
                    public void onResult(JoypleResult<Void> result) {
                        if(result.isSuccess()) {
                            _googleAccessToken = JoypleGoogleService.getInstance().getIdToken();
                        }

                        callback.onResult(result);
                    }
                }
        );
    }

    @Override
    Map<String, Object> getAcountInfo() {
        Map<String, Object> acount_info = new HashMap<>();
        // The token sent is the one getToken picks: the service's ID token when non-empty, the
        // cached one otherwise.
        acount_info.put("sns_access_token", getToken());
        return acount_info;
    }

    @Override
    AuthType getAuthType() {
        return AuthType.GOOGLE;
    }

    @Override
    final void notifySessionStatus() {
        JoypleLogger.d(TAG + "notify Session status");
        Joyple.getInstance().setAuthType(getAuthType());
    }

    @Override
    public void authExpires() {
        JoypleLogger.d(TAG + "authExpires()");
        JoypleGoogleService.getInstance().expires();
    }

    @Override
    public String getToken() {
        // Falls back to the cache when ObjectUtils.isEmpty reports the service token empty. With
        // an empty service token and "t1" cached, the result is "t1"; if the service returns "t2",
        // the result is "t2" whatever the cache holds.
        String token = JoypleGoogleService.getInstance().getIdToken();
        if(ObjectUtils.isEmpty(token)) {
            token = _googleAccessToken;
        }
        return token;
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
