/*
 * Builds requests for the account and content servers and wraps each caller's typed callback so
 * replies are handled before delivery. The main getAbstractRequest overload creates that wrapper.
 * Successful replies are converted to the requested JoypleObject type, stored in JoypleData and
 * passed on. Errors get a fallback API error, or, for an expired access token, start
 * refreshTokenAndRetryAPI, which reissues the token and resends the same Request; a static counter
 * caps consecutive reissues at five. Requests are only built here; requestAPI sends one through a
 * RequestAsyncTask.
 */
package com.galvano.platform.account;

import com.galvano.platform.account.core.AuthClient;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.core.ObjectCallback;
import com.galvano.platform.account.core.ResponseCallback;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.model.annotation.InnerObject;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.model.common.JoypleObject;
import com.galvano.platform.account.model.local.JoypleData;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.RequestAsyncTask;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.Map;

public class JoypleAccountAPI {

    /**
     * A fixed literal, unlike the endpoints below, which depend on JoypleServer.
     */
    public final static String JOYPLE_GAMES_URI               = "http://games.example/?platform=Y";

    /**
     * Each endpoint is built once, when this class is initialized, by appending a path to the
     * account server URL that JoypleServer reports at that moment; a server URL set afterwards
     * does not change these strings.
     */
    public final static String AUTHENTICATION_URI             = JoypleServer.getInstance().getAccountServerUrl() + "/v2/login";
    public final static String REISSUED_URI                   = JoypleServer.getInstance().getAccountServerUrl() + "/v2/auto-login";
    public final static String DISCONNECT_URI                 = JoypleServer.getInstance().getAccountServerUrl() + "/session/logout";
    public final static String JOIN_URI                       = JoypleServer.getInstance().getAccountServerUrl() + "/v2/users/join";
    public final static String WITHDRAW_URI                   = JoypleServer.getInstance().getAccountServerUrl() + "/v2/users/deactivate";
    public final static String APPLE_LOGIN_URI                = JoypleServer.getInstance().getAccountServerUrl() + "/v2/thirdparty/auth";
    public final static String DORMAIN_USER_AUTHENTICATION_URI= JoypleServer.getInstance().getAccountServerUrl() + "/v2/dormant-account/revoke-login";
    public final static String DORMAIN_USER_FIND_PW_URI       = JoypleServer.getInstance().getAccountServerUrl() + "/v2/dormant-account/pw/find";
    public final static String ACCOUNT_CHECK_URI              = JoypleServer.getInstance().getAccountServerUrl() + "/v2/thirdparty/check";

    public final static String FIND_PW_URI                    = JoypleServer.getInstance().getAccountServerUrl() + "/v2/users/pw/find";

    public final static String PASSWORD_CHECK_URI             = JoypleServer.getInstance().getAccountServerUrl() + "/v2/users/pw/check";
    public final static String AUTH_EMAIL_SEND_URI            = JoypleServer.getInstance().getAccountServerUrl() + "/email/certkey/send";
    public final static String PASSWORD_CHANGE_URI            = JoypleServer.getInstance().getAccountServerUrl() + "/v2/users/pw/change";
    public final static String THIRD_PARTY_ACCOUNT_LINK_URI   = JoypleServer.getInstance().getAccountServerUrl() + "/v2/thirdparty/link";
    public final static String VERIFY_ACCOUNT_SEARCH_URI      = JoypleServer.getInstance().getAccountServerUrl() + "/v2/thirdparty/verify";
    public final static String MERGE_ACCOUNT_URI              = JoypleServer.getInstance().getAccountServerUrl() + "/v2/thirdparty/change";
    public final static String ADVERTISINGID_COLLECT_URI      = JoypleServer.getInstance().getAccountServerUrl() + "/collect/ad-id";


    public final static String CHECK_EXIST_CHINESE_REALNAME         = JoypleServer.getInstance().getAccountServerUrl() + "/users/realname/exists";
    public final static String CHECK_CHINESE_REALNAME_DUPLICATE     = JoypleServer.getInstance().getAccountServerUrl() + "/users/realname/dup-exists";
    public final static String ADD_CHINESE_REALNAME                 = JoypleServer.getInstance().getAccountServerUrl() + "/users/realname/add";

    public final static String GUEST_RESET                    = JoypleServer.getInstance().getAccountServerUrl() + "/v2/session/reset-guest-userkey";

    /**
     * Profile, friend, invitation and helpdesk endpoints use the content server URL instead,
     * captured at class initialization in the same way.
     */
    public final static String PROFILE_URI                    = JoypleServer.getInstance().getContentServerUrl() + "/v2/users/info";
    public final static String FRIENDS_URI                    = JoypleServer.getInstance().getContentServerUrl() + "/users/friends/list";
    public final static String ADD_FRIENDS_URI                = JoypleServer.getInstance().getContentServerUrl() + "/users/friends/add-relation";
    public final static String UPDATE_FRIENDS_STATUS_URI      = JoypleServer.getInstance().getContentServerUrl() + "/users/friends/update-type";
    public final static String SEARCH_FRIENDS_URI             = JoypleServer.getInstance().getContentServerUrl() + "/users/friends/search";

    public final static String INVITED_USER_COUNT             = JoypleServer.getInstance().getContentServerUrl() + "/invitation/count_list";

    public final static String JOYPLE_CUSTOMER_WEB_URL        = JoypleServer.getInstance().getContentServerUrl() + "/helpdesk/login";

    private final static String TAG = JoypleUtil.GetClassTagName(JoypleAccountAPI.class);

    /**
     * Number of consecutive token reissues allowed before an expired-token error is handed to the
     * caller.
     */
    private final static int REQUEST_RETRY_MAX_COUNT = 5;

    /**
     * Static and shared by every request, so reissues for different requests add to one count; it
     * returns to 0 when a retried request completes or when the cap is hit.
     */
    private static int retryAPICount = 0;

    // Authorization (Auth API)
    /**
     * 인증 API를 호출하기 위한 공통 메소드
     * @param requestUri
     * @param params
     * @param callback
     * @return
     */
    public static Request getAuthorizationRequest(String requestUri, Map<String, Object> params, ObjectCallback<JoypleToken> callback) {
        // Authorization requests default to POST.
        return getAuthorizationRequest(Request.Method.POST, requestUri, params, callback);
    }

    /**
     * 인증 API를 호출하기 위한 공통 메소드
     * @param requestUri
     * @param params
     * @param callback
     * @return
     */
    public static Request getAuthorizationRequest(Request.Method method, String requestUri, Map<String, Object> params, ObjectCallback<JoypleToken> callback) {

        // Passes no session, which also selects the authorization label in the debug log, and
        // expects a JoypleToken in the reply.
        Request request = getAbstractRequest(method, null, requestUri, callback, JoypleToken.class);
        request.setRequestType(Request.RequestType.AUTHORIZATION);

        request.setParams(params);

        return request;
    }

    // General API
    /**
     * GeneralAPIs를 호출하기 위한 공통 요청 메소드
     * @param session
     * @param requestUri
     * @param responseCallback
     * @return
     */
    public static <T extends JoypleObject> Request getAbstractRequest(final JoypleSession session, String requestUri, final ObjectCallback<T> responseCallback, final Class<T> joypleObjectClass) {

        return getAbstractRequest(Request.Method.POST, session, requestUri, responseCallback, joypleObjectClass);
    }

    /**
     * GeneralAPIs를 호출하기 위한 공통 요청 메소드
     * @param method
     * @param session
     * @param requestUri
     * @param responseCallback
     * @return
     */
    public static <T extends JoypleObject> Request getAbstractRequest(final Request.Method method, final JoypleSession session, String requestUri, final ObjectCallback<T> responseCallback, final Class<T> joypleObjectClass) {
        // Wraps the caller's typed callback so every reply goes through error filling, token
        // refresh or object conversion before the caller sees it.
        ResponseCallback requestCallback = new ResponseCallback() {
            @Override
            public void onError(Response response) {
                JoypleAPIError apiError = response.getAPIError();

                // An error without an API error object gets a template built from the response
                // state, so the caller's onError receives an error derived from that state.
                if (apiError == null) {
                    if (responseCallback != null) {
                        if (response.getAPIError() == null) {
                            response.setAPIError(JoypleException.getApiErrorTemplateJoypleObject(response.getState()));
                        }
                        responseCallback.onError(response);
                    }
                } else if (apiError.getErrorCode() == JoypleExceptionType.SERVER_EXPIRED_ACCESS_TOKEN.getErrorCode()) {
                    // The caller hears the outcome of the retried request, through the same
                    // callback, or this error once the reissue fails or the cap is reached.
                    refreshTokenAndRetryAPI( response, responseCallback);
                } else {
                    // Any other server error goes to the caller unchanged.
                    if (responseCallback != null) {
                        responseCallback.onError(response);
                    }
                }
            }

            @Override
            public void onComplete(Response response) {
                // With no caller callback, the reply is neither converted nor stored in
                // JoypleData.
                if (responseCallback != null) {

                    T joypleObject;

                    // Types annotated with InnerObject are extracted from an inner part of the
                    // reply; all other types are cast from the whole reply object.
                    if ( joypleObjectClass.getAnnotation(InnerObject.class) == null ) {

                        joypleObject = response.getJoypleObject().cast(joypleObjectClass);

                    } else {

                        joypleObject = response.getJoypleObject().getInnerObject(joypleObjectClass);
                    }

                    // Stored before the callback runs, so code in the callback can already read
                    // the new object from JoypleData.
                    JoypleData.getInstance().castAndStoreJoypleObject(joypleObject);

                    responseCallback.onComplete(joypleObject, response);
                }
            }
        };

        // The session only selects the log label here; both kinds share the same Request
        // construction below.
        if (session == null) {
            JoypleLogger.d(TAG + "getAuthorizationRequest, method:%s, API:%s", method, requestUri);
        } else {
            JoypleLogger.d(TAG + "getAbstractRequest, method:%s, API:%s", method, requestUri);
        }

        // The request is only built here and is sent only when passed to requestAPI.
        return new Request(method, session, requestUri, requestCallback);
    }

    /**
     * The untyped overloads read the reply as a plain JoypleObject.
     */
    public static Request getAbstractRequest(final JoypleSession session, String requestUri, final ObjectCallback<JoypleObject> responseCallback) {
        return getAbstractRequest(Request.Method.POST, session, requestUri, responseCallback, JoypleObject.class);
    }

    public static Request getAbstractRequest(final Request.Method method, final JoypleSession session, String requestUri, final ObjectCallback<JoypleObject> responseCallback) {
        return getAbstractRequest(method, session, requestUri, responseCallback, JoypleObject.class);
    }

    /**
     * 엑세스토큰 만료 에러가 발생한 경우 토큰을 재발급 하고 실패한 API의 정보를 그대로 유지해서 다시 호출하기 위한 코드 정의
     * @param response
     */
    private static final void refreshTokenAndRetryAPI(final Response response, final ObjectCallback<?> responseCallback) {

        // Example with a max of 5: five reissues in a row raise the counter from 0 to 5. The sixth
        // expiry resets it to 0 and hands the error to the caller without reissuing.
        if (retryAPICount >= REQUEST_RETRY_MAX_COUNT) {
            retryAPICount = 0;
            if (responseCallback != null) responseCallback.onError(response);
            return;
        }

        // Reissues the token through the RETRY_API auth client against the main activity; the
        // outcome arrives in the status callback below.
        AuthClient.getInstance(AuthType.RETRY_API.getLoginType()).authorize(Joyple.getInstance().getMainActivity(), -1, new JoypleSession.JoypleStatusCallback() {

            @Override
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException error) {

                // Only a reissued token leads to a retry; any other state gives the caller the
                // original error.
                if (state != JoypleSession.State.TOKEN_REISSUED) {
                    // The counter is not changed on this path, so failed reissues do not count
                    // toward the cap.
                    if (responseCallback != null) responseCallback.onError(response);
                } else {
                    JoypleLogger.d(TAG + "%s", "refreshTokenAndRetryAPI() - TOKEN_REISSUED");


                    // Counted before the resend, so a retry that expires again sees the higher
                    // count when it reaches the cap check.
                    retryAPICount++;

                    // The failed Request object is resent as is, keeping its method, URI, session
                    // and parameters; only its callback listener is swapped.
                    Request request = response.getRequest();
                    // Captures the current listener so the replacement can delegate to it.
                    final ResponseCallback callback = request.getCallbackListener();
                    request.setCallbackListener(new ResponseCallback() {
                        @Override
                        public void onError(Response response) {
                            // Errors from the retry go to the earlier listener; if that is the
                            // wrapper from getAbstractRequest, another expired-token error starts
                            // a further reissue until the cap is reached.
                            if (callback != null) {
                                callback.onError(response);
                            }
                        }

                        @Override
                        public void onComplete(Response response) {
                            // A successful retry clears the shared counter before the reply is
                            // passed on.
                            retryAPICount = 0;
                            if (callback != null) {
                                callback.onComplete(response);
                            } else {
                                JoypleLogger.d(TAG + "refreshTokenAndRetryAPI() = %s", "callback listener is NULL.");
                            }
                        }
                    });


                    // Resent asynchronously through the same path as the first attempt.
                    requestAPI(request);
                }
            }
        });
    }

    /**
     * API를 요청하고 응답을 받는 메소드
     * @param request
     */
    public static void requestAPI(Request request) {
        // 요청에 대한 응답을 받는 메소드
        new RequestAsyncTask(request).execute();
    }
}
