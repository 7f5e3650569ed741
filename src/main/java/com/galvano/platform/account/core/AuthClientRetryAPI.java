package com.galvano.platform.account.core;

import android.app.Activity;
import android.os.Bundle;

import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * AuthClient 구조에 따라 JoypleToken 재발급 처리를 담당한다.
 * @see AuthClient
 */
final class AuthClientRetryAPI extends AuthClient {

    private static final String TAG = JoypleUtil.GetClassTagName(AuthClientRetryAPI.class);

    private static final class AuthClientHolder {
        public static final AuthClientRetryAPI instance = new AuthClientRetryAPI();
    }

    AuthClientRetryAPI() {}

    public static AuthClientRetryAPI getInstance() {
        return AuthClientHolder.instance;
    }

    @Override
    public void init(Activity activity, JoypleResultCallback<AuthClient> callback) {
        // No setup is needed, so init always reports success with the shared instance.
        callback.onResult(JoypleResult.getSuccessResult(getInstance()));
    }

    /**
     * 실패한 API를 다시 호출하기 전에 인증토큰을 요청한다.
     * @param activity 액티비티
     * @param authorizationCallback 인증 완료 콜백
     */
    @Override
    public void authorizeByType(final Activity activity, int serviceType, final JoypleSession.JoypleStatusCallback authorizationCallback) {
        if (authorizationCallback == null)
            throw new JoypleRuntimeException("Unable authorize: authorizationCallback is NULL.");

        // Reissues tokens with no extra parameters. On success the new pair opens the session and
        // TOKEN_REISSUED is reported with a null exception. No profile request or policy check
        // follows. Each reissue answers the callback of its own call, even when a second call
        // comes before the first reissue returns.
        Request request = JoypleAccountAPI.getAuthorizationRequest(JoypleAccountAPI.REISSUED_URI, null, new ObjectCallback<JoypleToken>() {
            @Override
            public void onComplete(JoypleToken token, Response response) {
                JoypleSession.restoreSessionByTokenInfo(token.getAccessToken(), token.getRefreshToken());
                authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.TOKEN_REISSUED, null);
            }

            @Override
            public void onError(Response response) {
                handleException(response, authorizationCallback);
            }
        });

        JoypleAccountAPI.requestAPI(request);
    }

    @Override
    public void autoIdpLogin(Activity activity, JoypleResultCallback<Void> callback) {
        callback.onResult(JoypleResult.getSuccessResult());
    }

    @Override
    public void idpLogin(Activity activity, JoypleResultCallback<Void> callback) {
        callback.onResult(JoypleResult.getSuccessResult());
    }

    @Override
    public void setExtraData(Bundle extraData) {

    }

    @Override
    String getToken() {
        return null;
    }

    @Override
    void notifySessionStatus(){
        // Nothing
    }

    @Override
    String getEmail(){ return ""; }

    @Override
    String getPwd(){ return ""; }

    @Override
    Map<String, Object> getAcountInfo() {
        return new HashMap<>();
    }

    @Override
    final AuthType getAuthType() {
        return AuthType.RETRY_API;
    }

}
