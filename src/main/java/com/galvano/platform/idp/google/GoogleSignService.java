/*
 * Signs in with a standard Google account set up to request email and an ID token for the web
 * client id taken from the platform's GOOGLE auth provider. autoLogin and logIn build the client
 * on first use through getGoogleSignInClient and keep it for later calls. A settings error reports
 * -500 before any sign-in starts. Both paths end in handleGoogleSignInAccount, which stores or
 * clears the account that getUserId and getIdToken read.
 */
package com.galvano.platform.idp.google;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.common.ActivityResultHelper;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.idp.IIdpAuthInfo;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

public class GoogleSignService {
    private static String TAG = JoypleUtil.GetClassTagName(GoogleSignService.class);
    private final static int REQUEST_CODE_GOOGLE_SIGNIN_ID_TOKEN = 9001;

    private GoogleSignInClient mGoogleSignInClient;
    private GoogleSignInAccount mGoogleAccount;

    /**
     * Does nothing, because the sign-in client needs provider settings and is created on the first
     * autoLogin or logIn.
     */
    public void init() {
    }

    /**
     * If building the client fails, the same error code and message reach the caller and the
     * client stays null, so the next call tries again.
     */
    public void autoLogin(Activity activity, JoypleResultCallback<Void> result) {
        if (mGoogleSignInClient == null) {
            JoypleResult<GoogleSignInClient> signInClient = getGoogleSignInClient(activity);

            if (!signInClient.isSuccess()) {
                result.onResult(JoypleResult.getFailResult(signInClient.getErrorCode(), signInClient.getErrorMessage()));
                return;
            }
            mGoogleSignInClient = signInClient.getContent();
        }

        mGoogleSignInClient.silentSignIn().addOnCompleteListener(
                new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(Task<GoogleSignInAccount> task) {
                        handleGoogleSignInAccount(activity, task, result);
                    }
                }
        );
    }

    /**
     * As in autoLogin, resultCode is ignored and the outcome comes from the Intent's sign-in task.
     */
    public void logIn(final Activity activity, final JoypleResultCallback<Void> result) {
        if (mGoogleSignInClient == null) {
            JoypleResult<GoogleSignInClient> signInClient = getGoogleSignInClient(activity);

            if (!signInClient.isSuccess()) {
                result.onResult(JoypleResult.getFailResult(signInClient.getErrorCode(), signInClient.getErrorMessage()));
                return;
            }

            mGoogleSignInClient = signInClient.getContent();
        }

        ActivityResultHelper.startActivityForResult(activity, REQUEST_CODE_GOOGLE_SIGNIN_ID_TOKEN, mGoogleSignInClient.getSignInIntent(), new ActivityResultHelper.ActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                handleGoogleSignInAccount(activity, GoogleSignIn.getSignedInAccountFromIntent(data), result);
            }
        });
    }

    /**
     * Fails with -500 when no GOOGLE provider is registered or its provider id is null or empty;
     * otherwise it returns a new client and does not store it.
     */
    private JoypleResult<GoogleSignInClient> getGoogleSignInClient(Activity activity) {
        IIdpAuthInfo googleAuthInfo = Joyple.getInstance().getAuthProvider(AuthType.GOOGLE);
        if (googleAuthInfo == null) {
            return JoypleResult.getFailResult(-500, "Google authorization setting error.");
        }

        String webClientId = googleAuthInfo.getAuthProviderId();
        if (TextUtils.isEmpty(webClientId)) {
            return JoypleResult.getFailResult(-500, "Google authorization setting error.(webClientId is null)");
        }

        // requestIdToken is what lets getIdToken return a token for this web client id, and
        // requestEmail adds the email scope.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(webClientId)
                .requestEmail()
                .build();

        return JoypleResult.getSuccessResult(GoogleSignIn.getClient(activity, signInOptions));
    }

    /**
     * Clears the stored account on any failure, so getUserId and getIdToken return empty strings
     * after a failed attempt. SIGN_IN_CANCELLED maps to -501 and any other status to -500.
     */
    private void handleGoogleSignInAccount(Activity activity, Task<GoogleSignInAccount> completedTask, JoypleResultCallback<Void> result) {
        try {
            mGoogleAccount = completedTask.getResult(ApiException.class);

            JoypleLogger.d(TAG + "Google SignIn Success!!");
            result.onResult(JoypleResult.getSuccessResult());

        } catch (ApiException e) {
            mGoogleAccount = null;

            int joypleErrorCode = -500;
            String msg = "Google Auth Error (" + e.getStatusCode() + ")";

            JoypleLogger.d(TAG + "Google SignInResult : failed code = " + e.getStatusCode());

            if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                joypleErrorCode = -501;
                msg = "User canceled log in.";
            }

            result.onResult(JoypleResult.getFailResult(joypleErrorCode, msg));
            }
    }

    /**
     * Only starts the sign-out; mGoogleAccount is kept, so getUserId and getIdToken still return
     * the previous values until the next sign-in attempt.
     */
    public void logOut() {
        if (mGoogleSignInClient != null) {
            mGoogleSignInClient.signOut();
        }
    }

    public String getUserId() {
        return mGoogleAccount != null ? mGoogleAccount.getId() : "";
    }

    public String getIdToken() {
        return mGoogleAccount != null ? mGoogleAccount.getIdToken() : "";
    }
}
