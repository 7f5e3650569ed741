/*
 * Signs up a new email/password account through the shared AuthClient flow. A caller stores the
 * email and password with setExtraData, then calls authorizeByType. That method asks the inherited
 * checkAccount whether the email already exists and rejects duplicates with code -113. Otherwise,
 * after any policy consent UI, requestJoypleJoin posts the join request. A returned token goes to
 * storeTokenNRequestJoypleProfileInfo and server errors go to handleException, so every outcome
 * reaches the single status callback. The credentials live on the singleton, so setExtraData must
 * run before authorizeByType.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.os.Bundle;

import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.policy.JoyplePolicyInfo;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class AuthClientJoin extends AuthClient {
	private static final String TAG = JoypleUtil.GetClassTagName(AuthClientJoin.class);

	/**
	 * Credentials entered for sign-up; they persist on the singleton between calls, so a later
	 * authorization reuses them unless setExtraData replaces them.
	 */
	private String						_email;
	private String						_pwd;

	public static AuthClientJoin getInstance() {
		return AuthClientHolder.instance;
	}

	private static final class AuthClientHolder {
		public static final AuthClientJoin instance = new AuthClientJoin();
	}

	/**
	 * Both fields start as empty strings, so getEmail and getPwd never return null before
	 * setExtraData runs.
	 */
	AuthClientJoin() {
		_email = "";
		_pwd = "";
	}

	/**
	 * Unlike the sign-in client, init leaves the stored credentials untouched and only reports
	 * success with the singleton.
	 */
	@Override
	public void init(Activity context, final JoypleResultCallback<AuthClient> callback) {
		if (callback != null) {
			callback.onResult(JoypleResult.getSuccessResult(getInstance()));
		}
	}

	@Override
	public void setExtraData(Bundle extra) {
		// Bundle.getString with a default yields "" when the key is missing or maps to null, so
		// neither field becomes null; the bundle itself must be non-null.
		_email = extra.getString("email", "");
		_pwd = extra.getString("pw", "");
	}

	@Override
	public void authorizeByType(final Activity activity, int serviceType, final JoypleSession.JoypleStatusCallback authorizationCallback) {
		if (authorizationCallback == null) {
			throw new JoypleRuntimeException("Unable authorize: authorizationCallback is NULL.");
		}

		// The account check uses the JOYPLE login type and the email only, because the account
		// does not exist yet and has no password to verify.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("login_type", AuthType.JOYPLE.getLoginType());
		params.put("email", _email);

		checkAccount(activity, Request.RequestType.COMMON, params, new CheckAccountCallback() {

			@Override
			public void success(JSONObject data) throws JSONException {

				// A game_exists value of 1 means the email is already taken and yields
				// DUPLICATED_EMAIL (-113); any other value, such as 0, counts as free. If the key
				// is absent, getInt throws JSONException, which success declares.
				if (data.getInt("game_exists") == 1) {
					JoypleException exception = new JoypleException("DUPLICATED_EMAIL");
					exception.setAPIError(JoypleException.getApiErrorJoypleObject(-113, "DUPLICATED_EMAIL"));
					authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
				} else {
					if (Joyple.getInstance().isIgnoreEURA()) {
						requestJoypleJoin(activity, authorizationCallback);
					} else {
						// The join request is sent only after the consent UI reports success;
						// otherwise the session is expired and code -521 is reported.
						JoyplePolicyManager.GetInstance().ShowSelectPolicyUI(activity, new JoypleResultCallback<List<JoyplePolicyInfo>>() {
							@Override
							public void onResult(JoypleResult<List<JoyplePolicyInfo>> result) {
								if (result.isSuccess()) {
									requestJoypleJoin(activity, authorizationCallback);
								} else {
									doExpiresSession();
									JoypleException exception = new JoypleException(result.getErrorMessage());
									exception.setAPIError(JoypleException.getApiErrorJoypleObject(-521, result.getErrorMessage()));
									authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
								}
							}
						});
					}
				}
			}
			@Override
			public void failed(Response response) {
				handleException(response, authorizationCallback);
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

	/**
	 * Builds the join parameters: mobile country code, email, password under "pw", language,
	 * market code and a fixed device_collect_state of 1.
	 */
	private void requestJoypleJoin(final Activity activity, final JoypleSession.JoypleStatusCallback authorizationCallback) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mcc", DeviceUtilsManager.getInstance().getMcc());
		params.put("email", _email);
		params.put("pw", _pwd);
		params.put("lan", GameInfoManager.GetInstance().GetJoypleLanguage());
		params.put("device_collect_state", 1);
		params.put("market", GameInfoManager.GetInstance().GetMarket().GetMarketCode(false));

		// The request is only constructed here and nothing is sent until requestAPI. On success
		// the token continues into profile retrieval; on error the response goes to the shared
		// handleException.
		Request request = JoypleAccountAPI.getAuthorizationRequest(JoypleAccountAPI.JOIN_URI, params, new ObjectCallback<JoypleToken>() {
			@Override
			public void onComplete(JoypleToken token, Response response) {
				storeTokenNRequestJoypleProfileInfo(activity, token, authorizationCallback);
			}
			@Override
			public void onError(Response response) {
				handleException(response, authorizationCallback);
			}
		});
		JoypleAccountAPI.requestAPI(request);
	}

	/**
	 * Sign-up carries no external token, so this returns null rather than an empty string.
	 */
	@Override
	public String getToken() { return null; }

	@Override
	String getEmail() {
		return _email;
	}

	@Override
	String getPwd() {
		return _pwd;
	}

	/**
	 * A fresh empty map is returned, so no account fields are exposed for this client.
	 */
	@Override
	Map<String,Object> getAcountInfo(){
		return new HashMap<String,Object>();
	}

	@Override
	AuthType getAuthType(){
		return AuthType.JOYPLE;
	}

	@Override
	final void notifySessionStatus() {
		Joyple.getInstance().setAuthType(getAuthType());
	}

}
