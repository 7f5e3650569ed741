/*
 * Signs a user in with Apple through a web view and turns its result into a platform
 * authorization. The web-view callback receives a "token:key" string and reads the subject from
 * the token's payload as the account id. It stores token, key and id in fields of the shared
 * singleton. With service type 1 the id is checked with the server, the EULA flag is set from the
 * reply, and the policy screen may run before joypleAuthorize; any other type links the stored
 * token to an account. getAcountInfo, getToken and getEmail later read those stored fields.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.policy.JoyplePolicyInfo;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.webview.JoypleWebViewInfo;
import com.galvano.platform.common.webview.JoypleWebViewManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthClientApple extends AuthClient {
    private static final String TAG = JoypleUtil.GetClassTagName(AuthClientApple.class);

    /*
     *   HOLDER
     */
    private static final class AuthClientHolder {
        /**
         * Callers reach this object through getInstance; the nested holder class creates it lazily
         * on first access, and JVM class initialization builds it only once.
         */
        public static final AuthClientApple instance = new AuthClientApple();
    }

    public static AuthClientApple getInstance() {
        return AuthClientApple.AuthClientHolder.instance;
    }

    /**
     * These three fields are filled only after a web-view login yields a non-empty subject; until
     * then they hold "" and getToken, getAcountInfo and getEmail return empty values. Each later
     * successful login overwrites them.
     */
    private String _appleAccessToken = "";
    private String _appleSnsKey = "";
    private String _appleId = "";

    /**
     * Performs no setup: it reports success at once with the singleton as content, and does
     * nothing when callback is null.
     */
    @Override
    public void init(Activity activity, JoypleResultCallback<AuthClient> callback) {
        if(null != callback) {
            callback.onResult(JoypleResult.getSuccessResult(AuthClientApple.getInstance()));
        }
    }

    /**
     * Ignores the bundle, so a token cannot be injected here; in this class the Apple token is set
     * only from the web-view result.
     */
    @Override
    public void setExtraData(Bundle data) { }

    /**
     * Returns immediately; the outcome arrives in the web-view callback, where each failure
     * reports ACCESS_FAILED through authorizationCallback and stops.
     */
    @Override
    protected void authorizeByType(final Activity activity, int serviceType, final JoypleSession.JoypleStatusCallback authorizationCallback) {

        // The check comes first because every result path below calls the callback without
        // checking it.
        if(null == authorizationCallback) {
            throw new JoypleRuntimeException("Unable authorize: authorizationCallback is NULL.");
        }
        // Kept in the inherited field because the web-view callback reads it later to choose
        // between the account check and account linking.
        _serviceType = serviceType;

        JoypleWebViewManager.getInstance().showWebViewByAppleLogin(activity, JoypleAccountAPI.APPLE_LOGIN_URI, new JoypleResultCallback<JoypleWebViewInfo>() {
            @Override
            public void onResult(JoypleResult<JoypleWebViewInfo> result) {
                // The web-view info, not the result status, decides the outcome: a CLOSE_VIEW
                // event ends with -501, and empty data ends with -522.
                JoypleWebViewInfo webViewInfo = result.getContent();
                if(webViewInfo.getEvent() == JoypleWebViewInfo.eWebViewEvent.CLOSE_VIEW) {
                    JoypleException exception = new JoypleException("User canceled log in.");
                    exception.setAPIError(JoypleException.getApiErrorJoypleObject(-501, "User canceled log in."));
                    authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
                    return;
                }

                if(TextUtils.isEmpty(webViewInfo.getData())) {
                    JoypleException exception = new JoypleException("LOGIN_ERROR");
                    exception.setAPIError(JoypleException.getApiErrorJoypleObject(-522, "LOGIN_ERROR"));
                    authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
                    return;
                }

                // For "aaa.bbb.ccc:k1", datas[0] is "aaa.bbb.ccc" and datas[1] is "k1". With fewer
                // than two parts appleId stays null and the -522 branch below fires.
                String datas[] = webViewInfo.getData().split(":");
                String appleId = null;
                if(datas.length >= 2) {
                    // The token is dot-separated; its second segment is URL-safe Base64 of a JSON
                    // object whose "sub" value becomes the account id. A token with no dot leaves
                    // appleId null.
                    String[] tokenParts = datas[0].split("\\.");
                    if(tokenParts.length >= 2) {
                        String payload = tokenParts[1]; // token payload part
                        try {
                            String decodedPayload = new String(Base64.decode(payload,Base64.URL_SAFE));
                            // Parse the JSON payload and read the subject
                            appleId = new JSONObject(decodedPayload).optString("sub", null);
                        } catch (IllegalArgumentException | JSONException e) {
                            // Bad Base64 throws IllegalArgumentException and a non-JSON payload
                            // throws JSONException; both fall through to the empty-id failure
                            // instead of escaping the callback.
                            appleId = null;
                        }
                    }
                }

                // This check also covers a payload without "sub", since optString then returns the
                // null default.
                if(TextUtils.isEmpty(appleId)) {
                    JoypleException exception = new JoypleException("LOGIN_ERROR");
                    exception.setAPIError(JoypleException.getApiErrorJoypleObject(-522, "LOGIN_ERROR"));
                    authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
                    return;
                }

                Map<String, Object> acount_info = new HashMap<>();

                // Token and key are stored only after the id passed validation, so a failed login
                // leaves the previous login's values in place.
                _appleAccessToken = datas[0];
                _appleSnsKey = datas[1];

                // The check request carries only the login type and the subject id; the token and
                // key are exposed separately through getAcountInfo.
                acount_info.put("login_type", getAuthType().getLoginType());
                _appleId = appleId;
                acount_info.put("id", _appleId);

                // Type 1 verifies the account with the server before authorizing. Any other value
                // links the stored token instead, and authorizationCallback is not passed on.
                if(_serviceType == 1) {
                    checkAccount(activity, Request.RequestType.COMMON, acount_info, new AuthClient.CheckAccountCallback() {
                        @Override
                        public void success(JSONObject response) throws JSONException {
                            // getInt throws JSONException when "policy" is missing, which success
                            // declares. A policy of 1 allows the EULA; any other number clears it.
                            int policy = response.getInt("policy");
                            if(policy == 1) {
                                Joyple.getInstance().setAllowedEULA(true);
                            } else {
                                Joyple.getInstance().setAllowedEULA(false);
                            }

                            // When the EULA step is ignored, the policy screen is skipped and
                            // authorization runs at once. Otherwise authorization waits for the
                            // result of the policy UI.
                            if(Joyple.getInstance().isIgnoreEURA()) {
                                joypleAuthorize(activity, authorizationCallback);
                            } else {
                                JoyplePolicyManager.GetInstance().ShowSelectPolicyUI(activity, new JoypleResultCallback<List<JoyplePolicyInfo>>() {
                                    @Override
                                    public void onResult(JoypleResult<List<JoyplePolicyInfo>> result) {
                                        // A failed policy screen ends the login: the session is
                                        // expired first, then ACCESS_FAILED goes out with -521 and
                                        // the UI's error message.
                                        if(!result.isSuccess()) {
                                            doExpiresSession(); // 유플 인증 토큰 만료시켜주는 작업임.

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
                            // Server errors from the account check go to the shared base-class
                            // handler with the same callback.
                            handleException(errorResponse, authorizationCallback);
                        }
                    });
                }
                else {  thirdPartyAccountLink(activity, getToken()); }
            }
        });
    }

    /**
     * Both IdP login hooks succeed immediately, since Apple login runs through the web view in
     * authorizeByType; callback must not be null.
     */
    @Override
    public void autoIdpLogin(Activity activity, JoypleResultCallback<Void> callback) {
        callback.onResult(JoypleResult.getSuccessResult());
    }

    @Override
    public void idpLogin(Activity activity, JoypleResultCallback<Void> callback) {
        callback.onResult(JoypleResult.getSuccessResult());
    }

    @Override
    Map<String, Object> getAcountInfo() {
        Map<String, Object> acount_info = new HashMap<>();
        acount_info.put("sns_access_token", getToken());
        // The key from the web-view data is sent along with the token; both are "" before the
        // first successful login.
        acount_info.put("sns_key", _appleSnsKey);
        return acount_info;
    }

    @Override
    String getToken() {
        return _appleAccessToken;
    }

    @Override
    AuthType getAuthType() {
        return AuthType.APPLE;
    }

    /**
     * Returns the "sub" id stored by the last successful login, or "" before one.
     */
    @Override
    String getEmail() {
        return _appleId;
    }

    /**
     * Records Apple as the current auth type on the shared Joyple instance.
     */
    @Override
    void notifySessionStatus() {
        Joyple.getInstance().setAuthType(getAuthType());
    }
    /**
     * Always null for this client, so callers must handle a null password.
     */
    @Override
    String getPwd() {
        return  null;
    }

}
