/*
 * Wraps the Facebook SDK to sign a user in, fetch their email and log app events. init must run
 * first: it reads the app id from the FACEBOOK auth provider, creates the CallbackManager and
 * initializes the SDK. autoLogin and login both take the SDK's current AccessToken and test
 * whether it grants public_profile and email. Only login opens the SDK login screen when the token
 * is missing or lacks a permission; autoLogin fails instead. On success both fetch the email
 * through getUserInfo before reporting back. The instance fields keep the last session's token, id
 * and email, and a static flag limits activateApp's tracking setup to one run per process.
 */
package com.galvano.platform.idp.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.appevents.internal.ActivityLifecycleTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.idp.IIdpAuthInfo;
import com.galvano.platform.common.idp.facebook.IFacebookHelper;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookImpl implements IFacebookHelper {
	private static String				TAG							= JoypleUtil.GetClassTagName(FacebookImpl.class);
    /**
     * Static and filled once by the static block below: the read permissions requested at login
     * and the set that isNeedPermission requires a token to grant.
     */
    private static	List<String>		PERMISSIONS					= new ArrayList<String>();
    private static final String			PERMISSIONS_EMAIL			= "email";
    private static final String			PERMISSIONS_PUBLIC_PROFILE 	= "public_profile";
    /**
     * When non-null, the id and token getters read from this token; when null they fall back to
     * the cached strings below.
     */
    private AccessToken					mAccessToken				= null;

    /**
     * Null until init succeeds, and onActivityResult drops results while it is null, so login
     * results only arrive after init.
     */
    private CallbackManager _callbackManager;

    private String						mFacebookAppId;
    private String						mFacebookUserID;
    private String						mFacebookToken;
    private String						mFacebookEmail;
    /**
     * Static, so it is shared by every instance: the first activateApp call sets it and later
     * calls skip the tracking setup.
     */
    private static AtomicBoolean		mActiveAppCalled			= new AtomicBoolean(false);

    static {
        PERMISSIONS.add(PERMISSIONS_PUBLIC_PROFILE);
        PERMISSIONS.add(PERMISSIONS_EMAIL);
    }

    @Override
    public void init(Activity activity, final JoypleResultCallback<Void> callback) {
    	// Clears the previous session so the getters return empty strings until a new login
    	// succeeds.
    	mAccessToken	= null;
    	mFacebookUserID	= "";
    	mFacebookToken	= "";
    	mFacebookEmail	= "";
    	
		IIdpAuthInfo		facebookAuthProvider = Joyple.getInstance().getAuthProvider(AuthType.FACEBOOK);
		if(facebookAuthProvider == null) {
			// Fails with -500 and leaves the SDK uninitialized when no FACEBOOK provider is
			// configured.
			callback.onResult(JoypleResult.getFailResult(-500, "Facebook authorization setting error."));
			return;
		}		
		mFacebookAppId = facebookAuthProvider.getAuthProviderId();
		if(TextUtils.isEmpty(mFacebookAppId)) {
			callback.onResult(JoypleResult.getFailResult(-500, "Facebook authorization setting error.(facebookAppId is null)"));
			return;
		}

		_callbackManager = CallbackManager.Factory.create();
    	// The application id is set before sdkInitialize so the SDK starts under the provider's id
    	// rather than any other configured one.
    	FacebookSdk.setApplicationId(mFacebookAppId);

        FacebookSdk.sdkInitialize(activity, new FacebookSdk.InitializeCallback() {
            @Override
            public void onInitialized() {
            	// Success is reported only from the SDK's initialized callback, so callers must
            	// wait for it before logging in.
            	callback.onResult(JoypleResult.getSuccessResult());
            }
        });
    }

    @Override
    public void autoLogin(Activity activity, final JoypleResultCallback<Void> callback) {
		// Never shows login UI: a missing token, or one lacking either required permission, ends
		// in a -500 failure.
		mAccessToken = AccessToken.getCurrentAccessToken();
		
		boolean requestPermissions = true;
		if (mAccessToken != null) {
			requestPermissions = isNeedPermission(mAccessToken.getPermissions());
		}
		JoypleLogger.d(TAG + "facebookLogin requestPermissions:::" + requestPermissions);
        if (!requestPermissions) {
        	// Reached only when mAccessToken is non-null, because requestPermissions starts true
        	// and only a token can clear it.
        	mFacebookUserID = mAccessToken.getUserId();
        	mFacebookToken = mAccessToken.getToken();
        	
            // The overall result is whatever the Graph request in getUserInfo reports.
            getUserInfo(new JoypleResultCallback<Void>() {
				@Override
				public void onResult(JoypleResult<Void> facebookLoginResult) {
					callback.onResult(facebookLoginResult);
				}        		
            });         
        } else {
        	// Dropped so that getfacebookUserID and getFacebookAccessToken fall back to the cached
        	// strings.
        	mAccessToken = null;
        	callback.onResult(JoypleResult.getFailResult(-500, "Facebook Auto Login Failed!"));
        }    	
    }

    @Override
    public void login(Activity activity, final JoypleResultCallback<Void> callback) {
        // Two stages: obtain a token that grants the required permissions, then fetch the email; a
        // failure in the first stage skips the second.
        checkPermissionWithLogin(activity, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if (!result.isSuccess()) {
                    callback.onResult(result);
                } else {
                	getUserInfo(new JoypleResultCallback<Void>() {
						@Override
						public void onResult(JoypleResult<Void> userInfoResult) {
							callback.onResult(userInfoResult);
						}
                	});
                }
            }
        });
    }
    
    @Override
    public void expires() {
    	// Only the token is cleared; the cached user id and email remain, so getfacebookUserID
    	// still returns the last id.
    	LoginManager.getInstance().logOut();
    	mAccessToken	= null;
    	mFacebookToken	= "";
    }
    
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (activity == null || _callbackManager == null) {
            return;
        }
        _callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String getfacebookUserID() {
    	if(mAccessToken != null) {
    		return mAccessToken.getUserId();
    	}
    	else {
    		return mFacebookUserID;
    	}
    }
    
    @Override
    public String getFacebookAccessToken() {
    	if(mAccessToken != null) {
    		return mAccessToken.getToken();
    	}
    	else {
    		return mFacebookToken;
    	}
    }
    
    @Override
    public String getFacebookEmail() {
    	return mFacebookEmail;
    }

    @Override
    public void setIsDebugEnabled(boolean isDebug) {
        FacebookSdk.setIsDebugEnabled(isDebug);
        if (isDebug) {
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        } else {
            FacebookSdk.removeLoggingBehavior(LoggingBehavior.APP_EVENTS);
        }
    }

    @Override
	public void activateApp(final Activity activity, String applicationId) {
        FacebookSdk.setApplicationId(applicationId);
        if (!FacebookSdk.isInitialized()) {
            // Initializes with the Application context only when init or an earlier call has not
            // already done it.
            FacebookSdk.sdkInitialize(activity.getApplication());
        }

        // compareAndSet makes exactly one caller across all instances win; later calls only log.
        if(mActiveAppCalled.compareAndSet(false, true)) {
            AppEventsLogger.activateApp(activity.getApplication());
        	// The lifecycle tracker calls are posted to the main looper, so they run on the main
        	// thread after the current message whichever thread called activateApp.
        	new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                	ActivityLifecycleTracker.onActivityCreated(activity);
                    ActivityLifecycleTracker.onActivityResumed(activity);
                }
            });            
        }
        else {
            JoypleLogger.d(TAG + "Activite app only needs to be called once");
        }
    }
    
    @Override
	public void logEventWithType(Activity activity, String eventType, Double valueToSum, Bundle parameters) {
    	JoypleLogger.d(TAG + "\neventName : " + eventType + "\nvalueToSum : " + valueToSum + "\nparameters : " + parameters.toString());
    	AppEventsLogger logger = AppEventsLogger.newLogger(activity);
    	// A null valueToSum selects the logEvent overload that takes no numeric value.
    	if(valueToSum == null) {
			logger.logEvent(eventType, parameters);
		}
		else {
			logger.logEvent(eventType, valueToSum.doubleValue(), parameters);
		}
    }

    @Override
    public void logPurchaseWithType(Activity activity, BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        JoypleLogger.d(TAG + "\neventName : purchase\npurchaseAmount : " + purchaseAmount + "\ncurrency : " + currency + "\nparameters : " + parameters.toString());
        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
        logger.logPurchase(purchaseAmount,currency, parameters);
    }
    
    private void checkPermissionWithLogin(Activity activity, final JoypleResultCallback<Void> callback) {
		// Same permission check as autoLogin, but a token that fails it leads to the interactive
		// login below.
		mAccessToken = AccessToken.getCurrentAccessToken();
		
		boolean requestPermissions = true;
		if (mAccessToken != null) {
			requestPermissions = isNeedPermission(mAccessToken.getPermissions());
		}
		JoypleLogger.d(TAG + "facebookLogin requestPermissions:::" + requestPermissions);
        if (!requestPermissions) {
        	mFacebookUserID = mAccessToken.getUserId();
        	mFacebookToken = mAccessToken.getToken();
        	
            callback.onResult(JoypleResult.getSuccessResult());
        } else {
        	mAccessToken = null;
            // Opens the SDK login screen; its outcome returns through onActivityResult into
            // _callbackManager, which calls the callback registered next.
            LoginManager.getInstance().logInWithReadPermissions(activity, PERMISSIONS);
            LoginManager.getInstance().registerCallback(_callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                	// The fresh token replaces the cached one, so the getters read from it from
                	// now on.
                	mAccessToken = loginResult.getAccessToken();
                	
                	mFacebookUserID = mAccessToken.getUserId();
                	mFacebookToken = mAccessToken.getToken();

                    callback.onResult(JoypleResult.getSuccessResult());
                }

                @Override
                public void onCancel() {
                    JoypleLogger.e(TAG + "Facebook User Cancel");
                    // -501 lets callers tell a user cancel apart from the -500 errors.
                    callback.onResult(JoypleResult.getFailResult(-501, "User canceled log in."));
                }

                @Override
                public void onError(FacebookException error) {
                	JoypleLogger.e(error, TAG + "Facebook error : %s", error.getMessage());
                    callback.onResult(JoypleResult.getFailResult(-500, error.getMessage()));
                }
            });
        }
    }
    
    private boolean isNeedPermission(Set<String> permissionsFromFacebook) {
        // Starts at the number of required permissions and subtracts one per granted permission
        // that matches; for example {public_profile, user_friends} leaves 2 - 1 = 1, so a login is
        // needed, while {public_profile, email, user_friends} leaves 0.
        int count = PERMISSIONS.size();
        for (String permissionFromFacebook : permissionsFromFacebook) {
            for (String permission : PERMISSIONS) {
                if (permissionFromFacebook.equals(permission)) {
                    --count;
                    break;
                }
            }
        }
        return count != 0;
    }

    private void getUserInfo(final JoypleResultCallback<Void> callback) {
    	// Issues a Graph "me" request with the current token; the callback reports the outcome.
    	GraphRequest request = GraphRequest.newMeRequest(
    			mAccessToken, 
    	        new GraphRequest.GraphJSONObjectCallback() {
		            @Override
		            public void onCompleted(JSONObject object, GraphResponse response) {
		            	if(object != null)
		            		JoypleLogger.d("facebook object : %s", object.toString());
		            	
		            	FacebookRequestError error = response.getError();
		                if (error != null) {
		                	// Any Graph error becomes a generic -500, and the SDK's message goes
		                	// only to the log.
		                	JoypleLogger.e(error.getException(), TAG + "Facebook error : %s", error.getErrorMessage());
                            callback.onResult(JoypleResult.getFailResult(-500, "Facebook authorization error."));
		                } else {
		                	// The email is reset first; if the response has no "email" field,
		                	// getString throws JSONException and the email stays empty.
		                	mFacebookEmail = "";
		                	try {
		                		mFacebookEmail = object.getString("email");
							} catch (JSONException e) {
								mFacebookEmail = "";
							} finally {
		                        // In the finally block, so the login still succeeds when no email
		                        // came back.
		                        callback.onResult(JoypleResult.getSuccessResult());
		                   }
		                }
		            }
        		}
    	);

        Bundle parameters = new Bundle();
        // Asks only for the id and email fields.
        parameters.putString("fields", "id, email");
        request.setParameters(parameters);
        // Runs off the calling thread; the callback above fires once the response arrives.
        request.executeAsync();
    }
}
