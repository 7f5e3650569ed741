/*
 * Supplies guest sign-in as a lazily created singleton AuthClient that holds no credentials.
 * authorizeByType needs only a non-empty device id from DeviceUtilsManager. Without one it reports
 * ACCESS_FAILED with PERMISSION_USER_DENIED. With one it either calls the inherited
 * joypleAuthorize directly or first runs the policy-selection UI and continues only when that UI
 * succeeds. Credential getters return empty strings or an empty map, and notifySessionStatus
 * records GUEST as the auth type on the shared Joyple instance.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.policy.JoyplePolicyInfo;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class AuthClientGuest extends AuthClient {

	private static final String TAG = JoypleUtil.GetClassTagName(AuthClientGuest.class);

	public static AuthClientGuest getInstance() {
		return AuthClientHolder.instance;
	}

	/**
	 * Holder idiom: the JVM loads this nested class on the first getInstance call and initializes
	 * it once, so the singleton is created lazily and only one instance exists across threads.
	 */
	private static final class AuthClientHolder {
		public static final AuthClientGuest instance = new AuthClientGuest();
	}

	/**
	 * Nothing needs preparing, so init reports success with the singleton at once; a null callback
	 * is accepted and simply skipped.
	 */
	@Override
	public void init(Activity context, final JoypleResultCallback<AuthClient> callback) {
		if (callback != null) {
			callback.onResult(JoypleResult.getSuccessResult(getInstance()));
		}
	}

	@Override
	public void authorizeByType(Activity activity, int serviceType, final JoypleSession.JoypleStatusCallback authorizationCallback) {
		// Every failure path below reports through this callback, so a null one is rejected up
		// front with a runtime exception instead of a later NullPointerException.
		if (authorizationCallback == null) {
			throw new JoypleRuntimeException("Unable authorize: authorizationCallback is NULL.");
		}

		if(TextUtils.isEmpty(DeviceUtilsManager.getInstance().getJoypleDeviceId())) {
			// GUEST 모드 로그인시, DeviceUniqueKey가 없으면, 에러 처리
			JoypleException exception = new JoypleException(JoypleExceptionType.PERMISSION_USER_DENIED);
			// The API error carries the same numeric code as the exception type, so callers
			// reading either one see the same value.
			exception.setAPIError(JoypleException.getApiErrorJoypleObject(JoypleExceptionType.PERMISSION_USER_DENIED.getErrorCode(), "Unable to get device unique id. (Guest login requires device unique id.)"));
			authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
			// Returning here stops the method before any consent UI or server authorization is
			// attempted.
			return;
		}

		if (Joyple.getInstance().isIgnoreEURA()) {
			joypleAuthorize(activity, authorizationCallback);
		} else {
			// The allowed-EULA flag on the shared Joyple instance is reset to false before the
			// policy UI, so it never keeps a value set by an earlier sign-in.
			Joyple.getInstance().setAllowedEULA(false);
			JoyplePolicyManager.GetInstance().ShowSelectPolicyUI(activity, new JoypleResultCallback<List<JoyplePolicyInfo>>() {
				@Override
				public void onResult(JoypleResult<List<JoyplePolicyInfo>> result) {
					if (result.isSuccess()) {
						joypleAuthorize(activity, authorizationCallback);
					} else {
						// On refusal or UI failure the session is expired first, then
						// ACCESS_FAILED is reported with the UI's message under code -521.
						doExpiresSession();

						JoypleException exception = new JoypleException(result.getErrorMessage());
						exception.setAPIError(JoypleException.getApiErrorJoypleObject(-521, result.getErrorMessage()));
						authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
					}
				}
			});
		}
	}

	/**
	 * Guests have no identity-provider step, so both IdP methods report success immediately; the
	 * callback must be non-null.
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
	 * No credentials exist for a guest, so the getters return empty strings rather than null.
	 */
	@Override
	String getToken() {
		return "";
	}

	@Override
	String getEmail() {
		return "";
	}

	@Override
	String getPwd() {
		return "";
	}

	/**
	 * Guest sign-in takes no extra data, so the bundle is ignored.
	 */
	@Override
	public void setExtraData(Bundle extra) {

	}

	/**
	 * A fresh empty map is returned on each call, so a caller that fills it does not affect later
	 * calls.
	 */
	@Override
	Map<String, Object> getAcountInfo() {
		return new HashMap<>();
	}

	@Override
	final AuthType getAuthType() {
		return AuthType.GUEST;
	}

	@Override
	void notifySessionStatus() {
		Joyple.getInstance().setAuthType(getAuthType());
	}
}
