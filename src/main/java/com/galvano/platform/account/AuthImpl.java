/*
 * Adapts the account core to the facade. A lazily created singleton initializes the core with an
 * activity and turns the core's session status callbacks into JoypleResult values for the caller.
 */
package com.galvano.platform.account;

import android.app.Activity;
import android.content.Context;

import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.utils.JoypleUtil;

public class AuthImpl {
    private static final String TAG = JoypleUtil.GetClassTagName(AuthImpl.class);

    public static AuthImpl GetInstance() {
        return AuthImplHolder.Instance;
    }

    public void Initialize(Context context) {
        // The cast throws ClassCastException unless the context is an Activity.
        Joyple.getInstance().initialize((Activity) context);
    }

    public void Login(final Activity activity, final JoypleResultCallback<Void> api_callback) {
        Joyple.getInstance().login(activity, new JoypleSession.JoypleStatusCallback() {
            @Override
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
                // OPEN yields a success result; a failure needs a non-null exception to report its
                // code and type, so any other state without one leaves the caller's callback
                // uncalled.
                if (state == JoypleSession.State.OPEN) {
                    api_callback.onResult(JoypleResult.getSuccessResult());
                } else if (exception != null) {
                    api_callback.onResult(JoypleResult.<Void>getFailResult(exception.getAPIError().getErrorCode(), exception.getAPIError().getErrorType()));
                }
            }
        });
    }

    /**
     * The holder is loaded on the first GetInstance call, so the JVM creates the single instance
     * lazily without explicit locking.
     */
    private static final class AuthImplHolder {
        static final AuthImpl Instance = new AuthImpl();
    }
}
