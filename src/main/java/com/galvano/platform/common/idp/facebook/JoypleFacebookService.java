/*
 * Single shared entry point to Facebook login, session data and event logging, forwarding each
 * call to an IFacebookHelper created by reflection. init loads and initializes that helper once; a
 * non-null helper field means Facebook is usable, and it is reset to null whenever loading or
 * initialization fails so the next init tries again. login and autoLogin go through init before
 * delegating, while the remaining calls do nothing, or return "", until a helper is in place.
 * Callers must therefore run init, login or autoLogin before logging events or reading the user's
 * id, token or email.
 */
package com.galvano.platform.common.idp.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.Currency;

public class JoypleFacebookService {
	private static final String FACEBOOK_HELPER_PATH = "com.galvano.platform.idp.facebook.FacebookImpl";
	private static final String TAG = JoypleUtil.GetClassTagName(JoypleFacebookService.class);

	private IFacebookHelper _facebookHelper;

	public static JoypleFacebookService getInstance() {
		return JoypleFacebookHolder.instance;
	}

	private static final class JoypleFacebookHolder {
		public static final JoypleFacebookService instance = new JoypleFacebookService();
	}

	private JoypleFacebookService() { }

	public void init(Activity activity, JoypleResultCallback<Void> callback) {
		// A helper already in place counts as success, so repeated init calls neither reload nor
		// reinitialize it.
		if(checkFacebookInit()) {
			callback.onResult(JoypleResult.getSuccessResult());
			return;
		}

		try {
			// The field is set before the helper's init reports back, so until then the other
			// methods already forward to it.
			_facebookHelper = getFacebookHelper();
			_facebookHelper.init(activity, new JoypleResultCallback<Void>() {
				@Override
				public void onResult(JoypleResult<Void> result) {
					if(!result.isSuccess()) {
						// Clearing the helper makes checkFacebookInit false again, so a later init
						// starts over from loading the class.
						_facebookHelper = null;
						callback.onResult(result);
						return;
					}

					callback.onResult(JoypleResult.getSuccessResult());
				}
			});
		} catch (Exception e) {
			// Any exception lands here, whether the class is absent or the helper's init throws,
			// and is reported as code -515.
			_facebookHelper = null;
			JoypleLogger.d(TAG + "Not Found JoypleFacebook.jar!");
			callback.onResult(JoypleResult.getFailResult(-515, "Not Found JoypleFacebook.jar!"));
		}
	}

	public void autoLogin(final Activity activity, final JoypleResultCallback<Void> callback) {
		init(activity, new JoypleResultCallback<Void>() {
			@Override
			public void onResult(JoypleResult<Void> result) {
				if(!result.isSuccess()) {
					callback.onResult(result);
					return;
				}

                // Reached only after init succeeded, so the helper field is set; the caller's
                // callback receives the login result directly.
                _facebookHelper.autoLogin(activity, callback);
			}
		});
	}

	public void login(final Activity activity, final JoypleResultCallback<Void> callback) {
		init(activity, new JoypleResultCallback<Void>() {
			@Override
			public void onResult(JoypleResult<Void> result) {
				if(!result.isSuccess()) {
					callback.onResult(result);
					return;
				}

                _facebookHelper.login(activity, callback);
			}
		});
	}

	public void expires() {
        if(!checkFacebookInit()) return;

        _facebookHelper.expires();
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if(!checkFacebookInit()) return;

        _facebookHelper.onActivityResult(activity, requestCode, resultCode, data);
	}

	public String getfacebookUserID() {
        if(!checkFacebookInit()) return "";

        return _facebookHelper.getfacebookUserID();
	}

	public String getFacebookAccessToken() {
        if(!checkFacebookInit()) return "";

        return _facebookHelper.getFacebookAccessToken();
	}

	public String getFacebookEmail() {
        if(!checkFacebookInit()) return "";

        return _facebookHelper.getFacebookEmail();
	}

	public void setIsDebugEnabled(boolean isEnable) {
        if(!checkFacebookInit()) return;

        _facebookHelper.setIsDebugEnabled(isEnable);
	}

	public void activateApp(Activity activity, String facebookAppID) {
        if(!checkFacebookInit()) return;

        _facebookHelper.activateApp(activity, facebookAppID);
	}

	public void logEventWithType(Activity activity, String actionType) {
		// Passes nulls for the value and parameters; the private overload forwards them unchanged,
		// so null means not supplied.
		logEventWithType(activity, actionType, null, null);
	}

	public void logEventWithType(Activity activity, String actionType, double valueToSum) {
		// A double with a null literal resolves to the public double-and-Bundle overload, which
		// boxes the value.
		logEventWithType(activity, actionType, valueToSum, null);
	}

	public void logEventWithType(Activity activity, String actionType, Bundle parameters) {
        logEventWithType(activity, actionType, null, parameters);
	}

	public void logEventWithType(Activity activity, String actionType, double valueToSum, Bundle parameters) {
		// Boxing makes this call resolve to the private Double overload instead of to this method
		// itself.
		logEventWithType(activity, actionType, Double.valueOf(valueToSum), parameters);
	}

	private void logEventWithType(Activity activity, String actionType, Double valueToSum, Bundle parameters) {
        if(!checkFacebookInit()) return;

        _facebookHelper.logEventWithType(activity, actionType, valueToSum, parameters);
    }
	
	public void logPurchaseWithType(Activity activity, BigDecimal purchaseAmount, Currency currency) {
        // A null Bundle means no extra parameters are sent.
        logPurchaseWithType(activity, purchaseAmount, currency, null);
	}
	
	public void logPurchaseWithType(Activity activity, BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        if(!checkFacebookInit()) return;

        _facebookHelper.logPurchaseWithType(activity, purchaseAmount, currency, parameters);
	}

	private boolean checkFacebookInit() {
		// True once a helper has been loaded, including while its init is still pending, and false
		// again after any failed init.
		return _facebookHelper != null;
	}

	// The Facebook implementation is loaded by reflection, as it is only present when its module is bundled.
	private IFacebookHelper getFacebookHelper() throws ClassNotFoundException, IllegalAccessException,
			InstantiationException, NoSuchMethodException, InvocationTargetException {
		return (IFacebookHelper)Class.forName(FACEBOOK_HELPER_PATH).getConstructor().newInstance();
	}
}
