package com.galvano.platform.account.core;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleSharedPreferenceManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;

import java.io.Serializable;

/**
 * 인증 진행 시의 세션 정보를 담고 있는 객체이다.
 */
public class JoypleSession implements Serializable
{
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleSession.class);

    /**
     * Each broadcast action equals its State name; for example, SESSION_REISSUED_ACTION is
     * "TOKEN_REISSUED".
     */
    public static final String SESSION_ACCESS_ACTION = State.ACCESS.name();
    public static final String SESSION_OPEN_ACTION = State.OPEN.name();
    public static final String SESSION_REISSUED_ACTION = State.TOKEN_REISSUED.name();
    public static final String SESSION_CLOSED_ACTION = State.CLOSED.name();
    public static final String SESSION_FAILED_ACTION = State.ACCESS_FAILED.name();

    public enum State
    {
        /**
         * 접속(access) 한 상태를 의미합니다.
         */
        ACCESS,
        /**
         * 요청 실패한 상태를 의미합니다.
         */
        ACCESS_FAILED,
        /**
         * accessToken 이 존재하는 경우 접속 성공으로 판단되는 상태를 의미합니다.
         */
        OPEN,
        /**
         * accessToken 이 재발급 성공한 경우를 의미합니다.
         */
        TOKEN_REISSUED,
        /**
         * 접속(access) 하지 않은 상태를 의미합니다.
         */
        CLOSED,
        /**
         * 계정 삭제 상태를 의미합니다.
         */
        WITHDRAW,
        /**
         * 소셜(idp) 정보로 회원가입을 하지 않은 상태를 의미합니다.
         */
        JOIN
    };

    public interface JoypleStatusCallback
    {
        /**
         * 인증 상태가 변화하면 이 콜백을 통해 변화된 상태를 통보한다.
         * 네트워크 또는 실패 응답의 경우 exception을 통해 실패를 알린다.
         * @param session 사용자의 인증 세션
         * @param state 현재 인증의 상태
         * @param exception 인증 실패 시의 예외 정보 객체 {@link JoypleException}
         */
        void callback(JoypleSession session, State state, JoypleException exception);
    }

    /**
     * The session and its state are static, so there is one per process, shared by every
     * JoypleSession object. Writes to them go under LOCK.
     */
    private static JoypleSession activeSession = null;
    private static final long serialVersionUID = -7873223811928351235L;

    private static State sessionState = State.CLOSED;
    private static final Object LOCK = new Object();

    private String clientSecret;
    private String accessToken;
    private String refreshToken;

    /**
     * 자세한 설명은 {link #getActiveSession()} 참고
     * @see #getActiveSession()
     */
    /*package*/ JoypleSession () { }

    /**
     * 자세한 설명은 {link #getActiveSession()} 참고
     * @param clientSecret 조이플 client secret key
     * @param accessToken 조이플 access token
     * @param refreshToken 조이플 refresh token
     * @see #getActiveSession()
     */
    /*package*/ JoypleSession (String clientSecret, String accessToken, String refreshToken) {
        this.clientSecret = clientSecret;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    /*package*/ static final void setActiveSession(JoypleSession session){
        // A null session throws NullPointerException here. Tokens are persisted and given to
        // TokenManager before the session is published under LOCK, and SESSION_OPEN_ACTION is
        // broadcast last.
        String accessToken = session.getAccessToken();
        String refreshToken = session.getRefreshToken();
        JoypleSharedPreferenceManager.setTokens(Joyple.getContext(), accessToken, refreshToken);

        TokenManager.getInstance().setAccessToken(accessToken);
        TokenManager.getInstance().setRefreshToken(refreshToken);

        synchronized (LOCK) {
            activeSession = session;
            sessionState = State.OPEN;
        }

        notifySessionChanged(SESSION_OPEN_ACTION);
        JoypleLogger.i(TAG + "%s", "Session has been active!");
    }

    /**
     * 현재 유효한 세션을 닫습니다. <br/>
     * {@link JoypleSession#SESSION_CLOSED_ACTION JoypleSession#SESSION_CLOSED_ACTION} 이 발생합니다.
     */
    /*package*/ static final void expires(){
        // Clears the player id, agreement flags and stored tokens, then sets CLOSED. A set
        // activeSession is replaced by an empty one, so getActiveSession returns no tokens and
        // broadcasts keep being sent.
        GameInfoManager.GetInstance().SetKakaoPlayerId("");
        JoypleSharedPreferenceManager.setAgreementStatus(Joyple.getContext(), false);
        JoypleSharedPreferenceManager.setAgreementPushMarketing(Joyple.getContext(), false);
        JoypleSharedPreferenceManager.clearTokens(Joyple.getContext());

        TokenManager.getInstance().expiresTokens();

        synchronized (LOCK) {
            if (activeSession != null) activeSession = new JoypleSession();
            sessionState = State.CLOSED;
        }
        notifySessionChanged(SESSION_CLOSED_ACTION);
        JoypleLogger.i(TAG + "%s", "Session has been expired!");
    }

    /*package*/ static final void expireOnlySessionState(){
        // Unlike expires, this leaves stored tokens, TokenManager and agreement flags untouched;
        // only the player id and the state change.
        GameInfoManager.GetInstance().SetKakaoPlayerId("");
        synchronized (LOCK) {
            sessionState = State.CLOSED;
        }
        notifySessionChanged(SESSION_CLOSED_ACTION);
        JoypleLogger.i(TAG + "%s", "Session has been expired (Only Session State)");
    }

    /**
     * 자세한 설명은 {link #getActiveSession()} 참고 <br/>
     * 저장된 tokenInfo 를 이용하여 세션을 열때 사용됩니다.
     * @see #getActiveSession()
     */
    public static void restoreSessionByTokenInfo(){
        String accessToken = JoypleSharedPreferenceManager.getAccessToken(Joyple.getContext());
        String refreshToken = JoypleSharedPreferenceManager.getRefreshToken(Joyple.getContext());
        restoreSessionByTokenInfo(accessToken, refreshToken);
    }

    public static void restoreSessionByTokenInfo(String accessToken, String refreshToken){
        // If either token is empty, the session is closed rather than opened with half a pair.
        if(ObjectUtils.isEmpty(accessToken) || ObjectUtils.isEmpty(refreshToken)){
            expires();
        }else{
            setActiveSession(new JoypleSession(Joyple.getInstance().getClientSecret(), accessToken, refreshToken));
        }
    }

    /**
     * 백그라운드에 있는 다른 인스턴스에게
     * 현재 세션 상태를 알린다
     */
    /*package*/ static void notifySessionChanged(String action){
        // Nothing is broadcast before the first session is set or while no context is available.
        if(activeSession == null || Joyple.getContext() == null){
            return;
        }

        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(Joyple.getContext()).sendBroadcast(intent);
    }

    public static final State getState() {
        synchronized (LOCK) {
            return sessionState;
        }
    }

    /**
     * <p>
     * 현재 인증된 상태의 세션을 반환한다.
     * {@link JoypleSession} 의 getActiveSession()을 통해서 토큰 정보를 얻을 수 있다.
     * </p>
     * @return 현재 {@link JoypleSession}상태. 세션 혹은 토큰이 존재하지 않으면 token 이 비어있고 만료된 {@link JoypleSession}을 반환한다.
     * {@code
     * JoypleSession session = JoypleSession.getActiveSession();
     * String accessToken = session.getAccessToken();
     * String refreshToken = session.getRefreshToken();
     * }
     */
    public static final JoypleSession getActiveSession() {
        synchronized (LOCK) {
            // Never returns null. When no session has been set, it returns a new empty object
            // whose tokens are null.
            return activeSession == null ? new JoypleSession() : activeSession;
        }
    }

    public static AuthType getLoginType(){
        // Enum.valueOf throws IllegalArgumentException when the stored string matches no AuthType
        // constant.
        return AuthType.valueOf(JoypleSharedPreferenceManager.getLoginType(Joyple.getContext()));
    }

    /**
     * 현재 {@link JoypleSession}의 유효성을 검사한다.
     * @return activeSession 이 존재하고 세션 상태가 OPEN 인 경우 true, 그외의 경우 false
     */
    public boolean isOpened() {
        // Reads the static state, not this object, so any JoypleSession, even an empty one,
        // reports true while some session is open.
        synchronized (LOCK) {
            return activeSession != null && sessionState == JoypleSession.State.OPEN;
        }
    }

    public String getClientSecret(){
        return clientSecret;
    }

    public String getAccessToken(){
        return accessToken;
    }

    public String getRefreshToken(){
        return refreshToken;
    }

    @Override
    public String toString() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("{SessionInfo:");
        strBuilder.append("{client_secret:" + clientSecret + ",");
        strBuilder.append("accessToken:" + accessToken + ",");
        strBuilder.append("refreshToken:" + refreshToken);
        strBuilder.append("}}\n");
        return strBuilder.toString();
    }
}
