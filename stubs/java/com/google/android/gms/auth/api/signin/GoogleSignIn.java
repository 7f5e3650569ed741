/*
 * Stand-in for Google Sign-In's GoogleSignIn (the library is not here). It signs in one plain
 * account: the id comes from the system property "google.account.id" (see SignInActivity), and
 * the last account signed in is kept for silentSignIn until signOut.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static GoogleSignInAccount lastAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /** The account that SignInActivity answered with, or SIGN_IN_CANCELLED when it answered none. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(SignInActivity.EXTRA_ID) == null) {
            return Tasks.forException(new ApiException(new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        }
        lastAccount = new GoogleSignInAccount(data.getStringExtra(SignInActivity.EXTRA_ID), data.getStringExtra(SignInActivity.EXTRA_ID_TOKEN));
        return Tasks.forResult(lastAccount);
    }
}
