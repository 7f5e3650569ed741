/*
 * Handles Kakao sign-in using an access token and player id that the caller supplies through
 * setExtraData. There is no account-check step: authorizeByType calls the inherited
 * joypleAuthorize directly with a wrapping callback. That wrapper records the player id in
 * GameInfoManager only when the session opens, clears it otherwise, and then forwards the result.
 * The token is exposed through getToken, and the token plus player id through getAcountInfo; the
 * email and password getters return null.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.os.Bundle;

import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.HashMap;
import java.util.Map;

public class AuthClientKakao extends AuthClient {

	private static final String TAG = JoypleUtil.GetClassTagName(AuthClientKakao.class);

	/**
	 * Both values start empty and init clears them again, so setExtraData must run after init.
	 */
	private String _kakaoAccessToken = "";
	private String _kakaoPlayId = "";

	public static AuthClientKakao getInstance() {
		return AuthClientHolder.instance;
	}

	private static final class AuthClientHolder {
		public static final AuthClientKakao instance = new AuthClientKakao();
	}

	@Override
	public void init(Activity context, final JoypleResultCallback<AuthClient> callback) {
		_kakaoAccessToken = "";
		_kakaoPlayId = "";

		// Unlike some sibling clients, init does not check the callback, so it must be non-null.
		callback.onResult(JoypleResult.getSuccessResult(getInstance()));
	}

	@Override
	public void setExtraData(Bundle extra) {
		// A missing or null bundle entry yields "" through Bundle.getString's default.
		_kakaoAccessToken = extra.getString("sns_access_token", "");
		_kakaoPlayId = extra.getString("kakao_player_id", "");
	}

	@Override
	public void authorizeByType(final Activity context, int serviceType, final JoypleSession.JoypleStatusCallback authorizationCallback) {
		// The caller's callback is wrapped, not passed on directly, so the player id is updated
		// before the caller sees the result; authorizationCallback must be non-null.
		joypleAuthorize(context, new JoypleSession.JoypleStatusCallback() {
			@Override
			public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
				// Only OPEN stores the player id; any other state, such as ACCESS_FAILED, stores
				// "" so no id from a failed attempt remains. The state must be non-null because
				// equals is called on it.
				if(state.equals(JoypleSession.State.OPEN)) {
					GameInfoManager.GetInstance().SetKakaoPlayerId(_kakaoPlayId);
				} else {
					GameInfoManager.GetInstance().SetKakaoPlayerId("");
				}

				authorizationCallback.callback(session, state, exception);
			}
		});
	}

	@Override
	public void autoIdpLogin(Activity context, final JoypleResultCallback<Void> callback) {
		callback.onResult(JoypleResult.getSuccessResult());
	}

	@Override
	public void idpLogin(Activity context, final JoypleResultCallback<Void> callback) {
		callback.onResult(JoypleResult.getSuccessResult());
	}

	@Override
	String getToken() {
		return _kakaoAccessToken;
	}

	@Override
	String getEmail() {
		// Token-based sign-in has no email or password, so both getters return null.
		return null;
	}

	@Override
	String getPwd() {
		return null;
	}


	@Override
	Map<String,Object> getAcountInfo() {
		Map<String,Object> params = new HashMap<String,Object>();
		// Here "uid" carries the Kakao player id, whereas the email/password client puts the email
		// under that key.
		params.put("sns_access_token", _kakaoAccessToken);
		params.put("uid", _kakaoPlayId);

		return params;
	}

	@Override
	AuthType getAuthType() {
		return AuthType.KAKAO;
	}

	@Override
	void notifySessionStatus() {
		Joyple.getInstance().setAuthType(getAuthType());
	}
}
