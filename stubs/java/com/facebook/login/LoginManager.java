/*
 * Stand-in for the Facebook SDK's LoginManager (the SDK is not here): login opens FacebookActivity
 * for a result; that result, handed to the registered CallbackManager, makes the current token.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class LoginManager {
    /** Request code of the login screen. */
    public static final int LOGIN_REQUEST_CODE = 64206;
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class)
                .putStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS, new ArrayList<>(permissions)), LOGIN_REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) callbackManager).register(LOGIN_REQUEST_CODE, new CallbackManager.Impl.Handler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // A missing answer or a non-OK result ends in onCancel; the SDK keeps onCancel for
                // a cancelled login and reports failures through onError.
                if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra(FacebookActivity.EXTRA_ID) == null) {
                    callback.onCancel();
                    return;
                }
                AccessToken token = new AccessToken(data.getStringExtra(FacebookActivity.EXTRA_ID), new HashSet<>(data.getStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS)));
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            }
        });
    }

    /**
     * Clears only the access token; the SDK's logOut also clears the current Profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
