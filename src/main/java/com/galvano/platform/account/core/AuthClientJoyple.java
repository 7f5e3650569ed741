/*
 * Signs in an existing email/password account. setExtraData stores the credentials, and
 * authorizeByType sends email and password to the inherited checkAccount. The response then
 * decides the outcome: no account gives code -100 and a wrong password gives -101. Otherwise the
 * allowed-EULA flag is set from the "policy" field and the flow continues to joypleAuthorize,
 * optionally after the policy UI. getAcountInfo exposes the same credentials as a map keyed uid
 * and pw.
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
import com.galvano.platform.common.policy.JoyplePolicyInfo;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class AuthClientJoyple extends AuthClient {
	private static final String TAG = JoypleUtil.GetClassTagName(AuthClientJoyple.class);

	private String						_email;
	private String						_pwd;

	public static AuthClientJoyple getInstance() {
		return AuthClientHolder.instance;
	}

	private static final class AuthClientHolder {
		public static final AuthClientJoyple instance = new AuthClientJoyple();
	}

	/**
	 * init clears the stored credentials before reporting success, so values from an earlier
	 * sign-in do not carry over; setExtraData must therefore run after init.
	 */
	@Override
	public void init(Activity context, final JoypleResultCallback<AuthClient> callback) {
		_email = "";
		_pwd = "";

		if (callback != null) {
			callback.onResult(JoypleResult.getSuccessResult(getInstance()));
		}
	}

	@Override
	public void setExtraData(Bundle extra) {
		// Bundle.getString with a default yields "" for a missing or null entry, so the fields
		// never become null.
		_email = extra.getString("email", "");
		_pwd = extra.getString("pw", "");
	}

	@Override
	public void authorizeByType(final Activity activity, int serviceType, final JoypleSession.JoypleStatusCallback authorizationCallback) {
		if (authorizationCallback == null) {
			throw new JoypleRuntimeException("Unable authorize: authorizationCallback is NULL.");
		}

		Map<String, Object> params = new HashMap<String, Object>();
		// The login type comes from getAuthType, so it stays JOYPLE; the password is sent here
		// under the key "password", not "pw".
		params.put("login_type", getAuthType().getLoginType());
		params.put("email", _email);
		params.put("password", _pwd);

		checkAccount(activity, Request.RequestType.COMMON, params, new CheckAccountCallback() {
			@Override
			public void success(JSONObject data) throws JSONException {
				// Checks run in order: existence first, then password. For example, game_exists 0
				// with password_match 0 reports UNREGISTERD_USER (-100), and password_match is
				// read only when the account exists.
				if (data.getInt("game_exists") == 0) {
					JoypleException exception = new JoypleException("UNREGISTERD_USER");
					exception.setAPIError(JoypleException.getApiErrorJoypleObject(-100, "UNREGISTERD_USER"));
					authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
				} else if (data.getInt("password_match") == 0) {
					JoypleException exception = new JoypleException("WRONG_PWD");
					exception.setAPIError(JoypleException.getApiErrorJoypleObject(-101, "WRONG_PWD"));
					authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
				} else {
					// A policy value of 1 sets the flag to true, and any other value, such as 0 or
					// 2, sets it to false. The flag is set before the ignore check, so it holds
					// even when the UI is skipped.
					if (data.getInt("policy") == 1) {
						Joyple.getInstance().setAllowedEULA(true);
					} else {
						Joyple.getInstance().setAllowedEULA(false);
					}

					if (Joyple.getInstance().isIgnoreEURA()) {
						joypleAuthorize(activity, authorizationCallback);
					} else {
						JoyplePolicyManager.GetInstance().ShowSelectPolicyUI(activity, new JoypleResultCallback<List<JoyplePolicyInfo>>() {
							@Override
							public void onResult(JoypleResult<List<JoyplePolicyInfo>> result) {
								if (result.isSuccess()) {
									joypleAuthorize(activity, authorizationCallback);
								} else {
									// A failed or refused consent UI expires the session and
									// reports the UI's message under code -521.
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

	/**
	 * No external identity provider is involved, so both IdP methods succeed at once; the callback
	 * must be non-null.
	 */
	@Override
	public void autoIdpLogin(Activity context, final JoypleResultCallback<Void> callback) {
		callback.onResult(JoypleResult.getSuccessResult());
	}

	@Override
	public void idpLogin(Activity context, final JoypleResultCallback<Void> callback) {
		callback.onResult(JoypleResult.getSuccessResult());
	}


	/**
	 * Password sign-in uses no external token, so this returns null.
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

	@Override
	Map<String,Object> getAcountInfo(){
		// A fresh map is built on each call from the stored credentials: the email goes under
		// "uid" and the password under "pw", plus a fixed device_collect_state of 1.
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("uid", getEmail());
		params.put("pw", getPwd());
		params.put("device_collect_state", 1); /* Collect State */

		return params;
	}

	@Override
	AuthType getAuthType(){
		return AuthType.JOYPLE;
	}

	@Override
	void notifySessionStatus() {
		Joyple.getInstance().setAuthType(getAuthType());
	}
}
