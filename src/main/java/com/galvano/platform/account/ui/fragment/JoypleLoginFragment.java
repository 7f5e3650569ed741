/*
 * Drives a login screen that offers Google, Facebook, Apple and email sign-in. Only the provider
 * rows reported by Joyple's auth provider list are shown. Each social button, and the email form,
 * hands its login result to one shared status callback. That callback turns an open session or
 * certain failure codes into an activity result code and closes the fragment, and handles any
 * other failure on the screen. The email view's register action may first run the policy selection
 * UI before switching to the register fragment. A status listener hides the main content when a
 * policy screen appears, unless this fragment opened that screen itself.
 */
package com.galvano.platform.account.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.account.ui.custom.LockableScrollView;
import com.galvano.platform.account.ui.view.JoypleEmailLoginView;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.idp.IIdpAuthInfo;
import com.galvano.platform.common.internal.JoypleLoadingManager;
import com.galvano.platform.common.internal.JoypleStatusManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.policy.JoyplePolicyInfo;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.List;

public class JoypleLoginFragment extends BaseFragment {

    private static String TAG = JoypleUtil.GetClassTagName(JoypleLoginFragment.class);

    /**
     * Created only once per fragment instance, so it survives view recreation; init() rebinds it
     * to each new rootView.
     */
    private JoypleEmailLoginView mJoypleEmailLoginView = null;

    private LockableScrollView mMainScroll;
    private RelativeLayout mBtnGoogle;
    private RelativeLayout mBtnFacebook;
    private RelativeLayout mBtnEmail;
    private RelativeLayout mBtnApple;

    private RelativeLayout mLayoutGoogle;
    private RelativeLayout mLayoutFacebook;
    private RelativeLayout mLayoutApple;

    /**
     * Set just before this fragment opens the policy UI, so the JOYPLE_POLICY_SHOW notification
     * that follows is consumed without hiding the main content. It is cleared either by that
     * notification or by a failed policy result.
     */
    private boolean mbIsClickJoypleRegister = false;

    /**
     * One listener serves all four buttons and dispatches by comparing view ids. Any other view id
     * is ignored.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == mBtnGoogle.getId()) {
                // Disables all four buttons so a second login cannot start while one is pending.
                // They are made clickable again only in the generic ACCESS_FAILED branch of
                // authorizationCallback; success and the special failure codes finish the fragment
                // instead.
                setBtnEnable(false);
                Joyple.getInstance().loginWithType(getActivity(), AuthType.GOOGLE,
                        authorizationCallback);
            } else if (id == mBtnFacebook.getId()) {
                setBtnEnable(false);
                Joyple.getInstance().loginWithType(getActivity(), AuthType.FACEBOOK,
                        authorizationCallback);
            } else if (id == mBtnApple.getId()) {
                setBtnEnable(false);
                Joyple.getInstance().loginWithType(getActivity(), AuthType.APPLE,
                        authorizationCallback);
            } else if (id == mBtnEmail.getId()) {
                //스크롤링 가능
                mbEnableScroll = true;
                // Scrolling is unlocked so the expanded email form can be reached. No shown code
                // sets the flag back to false, and init() reapplies it when the view is recreated.
                mMainScroll.setScrollingEnabled(mbEnableScroll);
                mJoypleEmailLoginView.onClickEmail();
            }

        }

    };

    /**
     * Sets the fragment type and layout resource name through fields inherited from BaseFragment,
     * before onCreateView runs.
     */
    public JoypleLoginFragment() {
        super();
        fragmentType = FragmentType.JOYPLE_LOGIN;
        layoutId = JR.layout("fragment_joyple_login");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Without a root view, none of the lookups below could succeed, so the fragment closes
        // itself and returns no view.
        if (rootView == null) {
            finish();
            return null;
        }
        mMainScroll = rootView.findViewById(JR.id("joyple_login_scroll"));
        mLayoutGoogle = rootView.findViewById(JR.id("joyple_login_google_layout"));
        mLayoutFacebook = rootView.findViewById(JR.id("joyple_login_facebook_layout"));
        mLayoutApple = rootView.findViewById(JR.id("joyple_login_apple_layout"));
        mBtnGoogle = rootView.findViewById(JR.id("joyple_login_google_btn"));
        mBtnFacebook = rootView.findViewById(JR.id("joyple_login_facebook_btn"));
        mBtnEmail = rootView.findViewById(JR.id("joyple_login_email_btn"));
        mBtnApple = rootView.findViewById(JR.id("joyple_login_apple_btn"));
        // Registered once per view creation and removed in onDestroyView, so the listener's
        // lifetime matches the view's.
        JoypleStatusManager.getInstance().addStatusCallback(_joypleStatusCallback);
        init();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        JoypleStatusManager.getInstance().removeStatusCallback(_joypleStatusCallback);
    }

    /**
     * Runs in a fixed order: it restores the scroll lock, wires the buttons, binds the email view,
     * and then sets which provider rows are visible.
     */
    private void init() {
        mMainScroll.setScrollingEnabled(mbEnableScroll);
        mBtnGoogle.setOnClickListener(onClickListener);
        mBtnFacebook.setOnClickListener(onClickListener);
        mBtnEmail.setOnClickListener(onClickListener);
        mBtnApple.setOnClickListener(onClickListener);

        if (mJoypleEmailLoginView == null) {
            mJoypleEmailLoginView = new JoypleEmailLoginView(getActivity(),
                    new JoypleEmailLoginView.JoypleEmailListener() {
                        @Override
                        public void result(String email, String password) {
                            requestJoypleLoginAPI(email, password);
                        }

                        @Override
                        public void onClick(JoypleEmailLoginView.JoypleEmailClickEvent event) {
                            // Only REGISTER_N_ENROLL leads to registration. Every other event
                            // opens the find-password screen.
                            if (event == JoypleEmailLoginView.JoypleEmailClickEvent.REGISTER_N_ENROLL) {
                                // EULA consent is cleared before each registration attempt. When
                                // EULA is ignored, registration opens at once without the policy
                                // UI.
                                Joyple.getInstance().setAllowedEULA(false);
                                if (Joyple.getInstance().isIgnoreEURA()) {

                                    JoypleRegisterNEnrollFragment joypleRegisterNEnrollFragment = new JoypleRegisterNEnrollFragment();
                                    joypleRegisterNEnrollFragment.setFragmentType(FragmentType.JOYPLE_REGISTER);
                                    fragmentAware.fragmentSwitch(joypleRegisterNEnrollFragment);
                                } else {
                                    mbIsClickJoypleRegister = true;
                                    JoypleLoadingManager.getInstance().showProgress(getActivity());
                                    JoyplePolicyManager.GetInstance().ShowSelectPolicyUI(getActivity(),
                                            new JoypleResultCallback<List<JoyplePolicyInfo>>() {
                                                @Override
                                                public void onResult(JoypleResult<List<JoyplePolicyInfo>> result) {
                                                    JoypleLoadingManager.getInstance().hideProgress(getActivity());
                                                    // On failure the flag is cleared, since no policy
                                                    // screen may have consumed it. Error dialog -521 is
                                                    // then shown on the UI thread and registration does
                                                    // not proceed.
                                                    if (result.isSuccess() == false) {
                                                        // The flag may be left unconsumed when no policy screen was shown.
                                                        mbIsClickJoypleRegister = false;
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                new AsyncErrorDialog(getActivity()).show(-521);
                                                            }
                                                        });
                                                        return;
                                                    }

                                                    // Restores the main content, which the status
                                                    // listener may have hidden while a policy screen was
                                                    // shown.
                                                    setMainVisibility(View.VISIBLE);

                                                    JoypleRegisterNEnrollFragment joypleRegisterNEnrollFragment = new JoypleRegisterNEnrollFragment();
                                                    joypleRegisterNEnrollFragment.setFragmentType(FragmentType.JOYPLE_REGISTER);
                                                    fragmentAware.fragmentSwitch(joypleRegisterNEnrollFragment);
                                                }
                                            });
                                }
                            } else {
                                fragmentAware.fragmentSwitch(new JoypleFindPasswordFragment());
                            }
                        }
                    });
        }
        mJoypleEmailLoginView.init(rootView);

        // All three rows start hidden and are revealed per provider. Null entries and other auth
        // types are skipped, and a provider listed twice just sets VISIBLE again. For example, a
        // list of [GOOGLE, null] shows only the Google row.
        mLayoutGoogle.setVisibility(View.GONE);
        mLayoutFacebook.setVisibility(View.GONE);
        mLayoutApple.setVisibility(View.GONE);

        List<IIdpAuthInfo> authProviders = Joyple.getInstance().getIAuthProviders();
        for (IIdpAuthInfo authInfo : authProviders) {
            if (authInfo != null) {
                AuthType authType = authInfo.getAuthType();
                if (authType == AuthType.GOOGLE) {
                    mLayoutGoogle.setVisibility(View.VISIBLE);
                } else if (authType == AuthType.FACEBOOK) {
                    mLayoutFacebook.setVisibility(View.VISIBLE);
                } else if (authType == AuthType.APPLE) {
                    mLayoutApple.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Only clickability changes; the buttons stay visible.
     */
    private void setBtnEnable(boolean enable) {
        mBtnGoogle.setClickable(enable);
        mBtnFacebook.setClickable(enable);
        mBtnEmail.setClickable(enable);
        mBtnApple.setClickable(enable);
    }

    /**
     * Login Status Callback
     */
    private JoypleSession.JoypleStatusCallback authorizationCallback = new JoypleSession.JoypleStatusCallback() {
        @Override
        public void callback(JoypleSession session, JoypleSession.State state,
                             final JoypleException exception) {
            JoypleLogger.d(TAG + "authorizationCallback, callback() , state:%s", state.name());
            // An OPEN session returns result 15010 to the activity and closes. Any exception from
            // these calls is printed rather than propagated. States other than OPEN and
            // ACCESS_FAILED are ignored.
            if (state == JoypleSession.State.OPEN) {
                try {
                    getActivity().setResult(15010);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (state == JoypleSession.State.ACCESS_FAILED) {
                // Error -517 maps to result 15018. Error -104 maps to 15012, with the code and the
                // API error type placed in the "error_code" and "error_msg" extras. Every other
                // code stays on screen: on the UI thread it re-enables the buttons, reports the
                // error and restores the main content.
                if (exception.getErrorCode() == -517) {
                    getActivity().setResult(15018);
                    finish();
                } else if (exception.getErrorCode() == -104) {
                    Intent intent = new Intent();
                    intent.putExtra("error_code", exception.getErrorCode());
                    intent.putExtra("error_msg", exception.getAPIError().getErrorType());
                    getActivity().setResult(15012, intent);
                    finish();
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setBtnEnable(true);
                            finishLoginActivityByLoginError(exception);
                            setMainVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }
    };

    /**
     * Joyple Email Login API Request
     *
     * @param email    email
     * @param password password
     */
    private void requestJoypleLoginAPI(String email, String password) {
        // Email login shares authorizationCallback, so its success and failure result codes match
        // the social buttons.
        Joyple.getInstance().loginWithEmail(getActivity(), email, password,
                new JoypleSession.JoypleStatusCallback() {

                    @Override
                    public void callback(JoypleSession session, JoypleSession.State state,
                                         final JoypleException exception) {
                        // On any non-open state, the email view gets the API error code. That
                        // update is posted to the UI thread, so it may run after
                        // authorizationCallback below has already handled the same result.
                        if (state != JoypleSession.State.OPEN) {
                            getActivity().runOnUiThread(new Runnable() {

                                public void run() {
                                    int nErrorCode = exception.getAPIError().getErrorCode();
                                    mJoypleEmailLoginView.setResultInfo(nErrorCode);
                                }

                            });
                        }

                        authorizationCallback.callback(session, state, exception);
                    }
                });
    }

    /**
     * Reacts only to JOYPLE_POLICY_SHOW. After a register click the first such notification just
     * clears the flag; otherwise the main content is made invisible.
     */
    private JoypleStatusManager.StatusCallback _joypleStatusCallback = new JoypleStatusManager.StatusCallback() {
        @Override
        public void notityStatus(JoypleStatusManager.Status status) {
            if (status == JoypleStatusManager.Status.JOYPLE_POLICY_SHOW) {
                if (mbIsClickJoypleRegister) {
                    mbIsClickJoypleRegister = false;
                } else {
                    setMainVisibility(View.INVISIBLE);
                }
            }
        }
    };

    /**
     * Initialised at construction even though it is declared last. init() reads it, so the scroll
     * lock state carries over when the view is recreated on the same instance.
     */
    private boolean mbEnableScroll = false;
}
