/*
 * Runs an email-and-password form that either creates a new account or adds an email login to the
 * current one, checking the input before sending. onCreateView binds the views and calls init,
 * which wires text, focus, editor-action and click listeners. The keyboard's Done action on the
 * confirm field and the register button run the same checks in the same order: email, then
 * password, then confirmation, then (in Korea only) the policy checkbox. requestJoin or
 * requestAddEmailAccount then sends the request. Their callbacks either close the screen with a
 * result code or show errors and reset the fields.
 */
package com.galvano.platform.account.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.account.ui.custom.BackPressEditText;
import com.galvano.platform.account.ui.custom.LockableScrollView;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import org.json.JSONObject;

/**
 * The screen layout is fixed in the constructor. The choice between joining and enrolling depends
 * on fragmentType at the moment of submission.
 */
public class JoypleRegisterNEnrollFragment extends BaseFragment {
    private static String TAG = JoypleUtil.GetClassTagName(JoypleRegisterNEnrollFragment.class);

    /**
     * 회원가입 한 후 뷰 어디로 이동해야 하는지 정보
     */
    private FragmentType mMainFragmentType = FragmentType.JOYPLE_ACCOUNT_SETTING;

    /**
     * UI
     */
    private LockableScrollView mScrollView;

    /**
     * These three inputs are read on every submission and cleared by initAccountsField; their text
     * watchers keep the register button's state in sync.
     */
    private BackPressEditText mEditEmail;
    private BackPressEditText mEditPwd;
    private BackPressEditText mEditPwdConfirm;

    private TextView mTxtEmail;
    private TextView mTxtEmailPwd;
    private TextView mTxtEmailConfirm;

    /**
     * These error labels are INVISIBLE rather than GONE when empty, so showing a message does not
     * shift the layout.
     */
    private TextView mTxtEmailErr;
    private TextView mTxtEmailPwdErr;
    private TextView mTxtEmailConfirmErr;

    /**
     * Thin lines under each input; onFocusChangeListener shows the one for the field that has
     * focus.
     */
    private View mLineEmail;
    private View mLinePassword;
    private View mLineConfirm;

    /**
     * The policy row is hidden by default and shown only when GameInfoManager reports Korea. Only
     * then is the checkbox required before submitting.
     */
    private RelativeLayout mLayoutPolicy;
    private CheckBox mCheckPolicy;
    private TextView mTxtPolicy;
    private TextView mTxtPolicyErr;


    private TextView mBtnRegisterText;
    /**
     * mBtnRegister takes the clicks; mBtnDisableRegister is shown over it as a disabled look while
     * all three inputs are empty.
     */
    private RelativeLayout mBtnRegister;
    private RelativeLayout mBtnDisableRegister;

    //프래그먼트 타입과 레이아웃 xml 설정.
    public JoypleRegisterNEnrollFragment()
    {
        super();
        // JOYPLE_REGISTER sends submissions through requestJoin; any other fragmentType value
        // sends them through requestAddEmailAccount.
        this.fragmentType =  FragmentType.JOYPLE_REGISTER;
        this.layoutId = JR.layout("fragment_joyple_register_n_enroll");
    }

    //계정설정 진입시 뷰처리를 위한 설정.
    public void setMainFragmentType(FragmentType mainFragmentType)
    {
        // Only read in the enroll success path, where it decides between popping back and
        // finishing with a result.
        this.mMainFragmentType = mainFragmentType;
    }

    /**
     * Fragment 라이프 생명 주기 관련 메소드 (onCreate -> onCreateView -> onStart)
     * 회원가입 화면
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // With no inflated layout, nothing below can be bound, so the screen closes and returns no
        // view.
        if(rootView == null) { finish(); return null; }

        //UI
        mScrollView = (LockableScrollView) rootView.findViewById(JR.id("joyple_register_scroll"));

        // Every view is looked up before init runs, because init and the listeners dereference
        // these fields without null checks.
        mEditEmail = (BackPressEditText) rootView.findViewById(JR.id("joyple_register_email_edit"));
        mEditEmail.setHint(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_enter_your_email_address"));
        mEditPwd = (BackPressEditText) rootView.findViewById(JR.id("joyple_register_password_edit"));
        mEditPwd.setHint(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_enter_your_password"));
        mEditPwdConfirm = (BackPressEditText) rootView.findViewById(JR.id("joyple_register_confirm_password_edit"));
        mEditPwdConfirm.setHint(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_enter_your_password_again"));

        mTxtEmail = (TextView) rootView.findViewById(JR.id("joyple_register_account_text"));
        mTxtEmail.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_email_account"));
        mTxtEmailPwd = (TextView) rootView.findViewById(JR.id("joyple_register_password_text"));
        mTxtEmailPwd.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_password"));
        mTxtEmailConfirm = (TextView)rootView.findViewById(JR.id("joyple_register_confirm_password_text"));
        mTxtEmailConfirm.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_comfirm_password"));

        mTxtEmailErr = (TextView) rootView.findViewById(JR.id("joyple_register_email_error_text"));
        mTxtEmailPwdErr = (TextView) rootView.findViewById(JR.id("joyple_register_password_error_text"));
        mTxtEmailConfirmErr = (TextView)rootView.findViewById(JR.id("joyple_register_confirm_password_error_text"));

        mLineEmail = rootView.findViewById(JR.id("joyple_register_email_edit_focus_line"));
        mLinePassword = rootView.findViewById(JR.id("joyple_register_password_edit_focus_line"));
        mLineConfirm = rootView.findViewById(JR.id("joyple_register_confirm_password_edit_focus_line"));

        mLayoutPolicy = (RelativeLayout) rootView.findViewById(JR.id("joyple_register_policy_layout"));
        mCheckPolicy = (CheckBox)rootView.findViewById(JR.id("joyple_register_policy_checkBox"));
        mTxtPolicy = (TextView)rootView.findViewById(JR.id("joyple_register_policy_text"));
        mTxtPolicyErr = (TextView) rootView.findViewById(JR.id("joyple_register_policy_error_text"));

        mBtnRegisterText = (TextView) rootView.findViewById(JR.id("joyple_register_try_btn_text"));
        mBtnRegisterText.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_button_title_next"));
        mBtnRegister = (RelativeLayout) rootView.findViewById(JR.id("joyple_register_try_btn"));
        mBtnDisableRegister = (RelativeLayout) rootView.findViewById(JR.id("joyple_register_try_disable_btn"));

        // init must run after the findViewById calls above, since it sets listeners on the views
        // they return.
        init();
        return rootView;
    }

    //초기화
    private void init() {

        // Both policy views start hidden; the Korea check below makes only the row visible again,
        // and the error stays hidden until a submit without the box checked.
        mLayoutPolicy.setVisibility(View.GONE);
        mTxtPolicyErr.setVisibility(View.GONE);

        mTxtPolicy.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_policy_14"));
        mTxtPolicyErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_register_policy_14"));

        if(GameInfoManager.GetInstance().IsKorea()) { mLayoutPolicy.setVisibility(View.VISIBLE); }

        //체크 박스에 대한 체크 이벤트 설정.
        mCheckPolicy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the box hides the policy error at once; unchecking shows it right away,
                // even before any submit.
                if(isChecked) { mTxtPolicyErr.setVisibility(View.GONE); }
                else { mTxtPolicyErr.setVisibility(View.VISIBLE); }
            }
        });

        // focus clear
        mLineEmail.setVisibility(View.GONE);
        mLinePassword.setVisibility(View.GONE);
        mLineConfirm.setVisibility(View.GONE);

        // error text clear
        mTxtEmailErr.setText("");
        mTxtEmailPwdErr.setText("");
        mTxtEmailConfirmErr.setText("");
        mTxtEmailErr.setVisibility(View.INVISIBLE);
        mTxtEmailPwdErr.setVisibility(View.INVISIBLE);
        mTxtEmailConfirmErr.setVisibility(View.INVISIBLE);

        // Edit Text Listener
        mEditEmail.setOnEditorActionListener(onEditorActionListener);
        mEditPwd.setOnEditorActionListener(onEditorActionListener);
        mEditPwdConfirm.setOnEditorActionListener(onEditorActionListener);

        mEditEmail.setOnFocusChangeListener(onFocusChangeListener);
        mEditPwd.setOnFocusChangeListener(onFocusChangeListener);
        mEditPwdConfirm.setOnFocusChangeListener(onFocusChangeListener);

        mEditEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button is disabled only when all three fields are empty. Example: email
                // cleared to "" while the password holds "a" keeps the button enabled; clearing
                // the password too, with the confirm field empty, disables it. The watchers on the
                // other two fields apply the same rule.
                if(TextUtils.isEmpty(s.toString())) {
                    if(mEditPwd.getText().toString().length()==0 && mEditPwdConfirm.getText().toString().length()==0) {
                        mBtnRegister.setEnabled(false);
                        mBtnDisableRegister.setVisibility(View.VISIBLE);
                    }
                    else {
                        mBtnRegister.setEnabled(true);
                        mBtnDisableRegister.setVisibility(View.GONE);
                    }
                }
                else {
                    mBtnRegister.setEnabled(true);
                    mBtnDisableRegister.setVisibility(View.GONE);
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });

        // Same rule as the email watcher, with this field's new text in place of the password.
        mEditPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if(TextUtils.isEmpty(s.toString())) {
                    if(mEditEmail.getText().toString().length()==0 && mEditPwdConfirm.getText().toString().length()==0) {
                        mBtnRegister.setEnabled(false);
                        mBtnDisableRegister.setVisibility(View.VISIBLE);
                    }
                    else {
                        mBtnRegister.setEnabled(true);
                        mBtnDisableRegister.setVisibility(View.GONE);
                    }
                }
                else {
                    mBtnRegister.setEnabled(true);
                    mBtnDisableRegister.setVisibility(View.GONE);
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });

        // Same rule again; together the three watchers keep the button enabled whenever any field
        // has text.
        mEditPwdConfirm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if(TextUtils.isEmpty(s.toString())) {
                    if(mEditEmail.getText().toString().length()==0 && mEditPwd.getText().toString().length()==0) {
                        mBtnRegister.setEnabled(false);
                        mBtnDisableRegister.setVisibility(View.VISIBLE);
                    }
                    else {
                        mBtnRegister.setEnabled(true);
                        mBtnDisableRegister.setVisibility(View.GONE);
                    }
                }
                else {
                    mBtnRegister.setEnabled(true);
                    mBtnDisableRegister.setVisibility(View.GONE);
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });

        mBtnRegister.setOnClickListener(onClickListener);
        // Starts disabled because all fields begin empty. The watchers turn it on once any text is
        // typed.
        mBtnRegister.setEnabled(false);
    }

    /**
     * Returning true consumes the keyboard action, so focus stays in the current field after a
     * failed check. Returning false lets the default handling run, such as moving to the next
     * field.
     */
    private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            boolean bHandled = false;
            if (v.getId() == mEditEmail.getId()) {
                // Next on the email field only checks the email; a failure keeps the cursor there
                // instead of moving on to the password.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    String email = mEditEmail.getText().toString();
                    if(!isValidateEmail(email)) { bHandled = true; }
                }
            }
            else if(v.getId() == mEditPwd.getId()) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    String pwd = mEditPwd.getText().toString();
                    if(!isValidatePwd(pwd)) { bHandled = true; }
                }
            }
            else if(v.getId() == mEditPwdConfirm.getId()) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    String email = mEditEmail.getText().toString();
                    String pwd = mEditPwd.getText().toString();
                    String confirmPwd = mEditPwdConfirm.getText().toString();

                    // The else-if chain stops at the first failing check, so only that field's
                    // error is shown and focus goes to it.
                    if(!isValidateEmail(email)) { bHandled = true; }
                    else if(!isValidatePwd(pwd)) { bHandled = true; }
                    else if(!isValidatePwdConfirm(pwd, confirmPwd)) { bHandled = true; }
                    else if(GameInfoManager.GetInstance().IsKorea()) {
                        if(!mCheckPolicy.isChecked()) {
                            mTxtPolicyErr.setVisibility(View.VISIBLE);
                            hideSoftKeyboard(mEditEmail);
                            mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            bHandled = true;
                        }
                        else {
                            // The password passed on is the confirm text, which equals pwd once
                            // isValidatePwdConfirm has passed.
                            if(fragmentType == FragmentType.JOYPLE_REGISTER) {
                                requestJoin(email, confirmPwd);
                            }
                            else {
                                requestAddEmailAccount(email, confirmPwd);
                            }
                        }
                    }
                    else {
                        // Outside Korea the policy is not checked, and the request is sent as soon
                        // as the three fields are valid.
                        if(fragmentType == FragmentType.JOYPLE_REGISTER) {
                            requestJoin(email, confirmPwd);
                        }
                        else {
                            requestAddEmailAccount(email, confirmPwd);
                        }
                    }
                }
            }

            return bHandled;
        }
    };

    /**
     * Highlights the focused field in orange with its underline, and returns a field to gray with
     * no line when it loses focus.
     */
    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Scrolling is turned on again at every focus change, whether the field is gaining or
            // losing focus.
            mScrollView.setScrollingEnabled(true);
            int visible = View.GONE;
            int color = JR.colorData("JoypleGrayText");

            if(hasFocus) { visible = View.VISIBLE; }
            if(hasFocus) { color = JR.colorData("JoypleOrangeText"); }

            if(v.getId() == mEditEmail.getId()) {
                mLineEmail.setVisibility(visible);
                mTxtEmail.setTextColor(color);
            }
            else if(v.getId() == mEditPwd.getId()) {
                mLinePassword.setVisibility(visible);
                mTxtEmailPwd.setTextColor(color);
            }
            else if(v.getId() == mEditPwdConfirm.getId()) {
                mLineConfirm.setVisibility(visible);
                mTxtEmailConfirm.setTextColor(color);
            }
        }

    };

    /**
     * Runs the same checks as the Done action on the confirm field. The difference on an unchecked
     * policy box is that this path only shows the error and does not close the keyboard or scroll.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId() == mBtnRegister.getId()) {

                String email = mEditEmail.getText().toString();
                String pwd = mEditPwd.getText().toString();
                String confirmPwd = mEditPwdConfirm.getText().toString();

                // Each check writes its own error label and moves focus, so the handler only needs
                // to stop at the first failure.
                if(!isValidateEmail(email)) { return; }
                if(!isValidatePwd(pwd)) { return; }
                if(!isValidatePwdConfirm(pwd, confirmPwd)) { return; }

                if(GameInfoManager.GetInstance().IsKorea()) {
                    if(!mCheckPolicy.isChecked()) {
                        mTxtPolicyErr.setVisibility(View.VISIBLE);
                        return;
                    }
                }

                // confirmPwd equals pwd at this point, so either value sends the same password.
                if(fragmentType == FragmentType.JOYPLE_REGISTER) {
                    requestJoin(email, confirmPwd);
                }
                else {
                    requestAddEmailAccount(email, confirmPwd);
                }
            }
        }

    };

    /**
     * An empty email gets the "empty" message and keeps the field as typed. The text is not
     * cleared because there is nothing to clear.
     */
    private boolean isValidateEmail(String strEmail) {
        if(TextUtils.isEmpty(strEmail)) {
            mTxtEmailErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_emptyemail_label_title"));
            mTxtEmailErr.setVisibility(View.VISIBLE);
            mEditEmail.requestFocus();
            hideSoftKeyboard(mTxtEmailErr);
            return false;
        }

        // A non-empty email that fails JoypleUtil's format check gets the "invalid" message and is
        // erased, which also runs the email text watcher.
        if(!JoypleUtil.isValidateEmailAddress(strEmail)) {
            mTxtEmailErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_invalidemail_label_title"));
            mTxtEmailErr.setVisibility(View.VISIBLE);
            mEditEmail.setText("");
            mEditEmail.requestFocus();
            hideSoftKeyboard(mTxtEmailErr);
            return false;
        }

        // On success the error label is emptied and hidden again, clearing any message from an
        // earlier failed try.
        mTxtEmailErr.setText("");
        mTxtEmailErr.setVisibility(View.INVISIBLE);
        return true;
    }

    /**
     * Works like isValidateEmail for the password field: an empty value keeps the field, and a
     * value that fails JoypleUtil.isValidatePassword clears it.
     */
    private boolean isValidatePwd(String strPwd) {
        if(TextUtils.isEmpty(strPwd)) {
            mTxtEmailPwdErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_emptypw_label_title"));
            mTxtEmailPwdErr.setVisibility(View.VISIBLE);
            mEditPwd.requestFocus();
            hideSoftKeyboard(mTxtEmailPwdErr);
            return false;
        }

        if(!JoypleUtil.isValidatePassword(strPwd)) {
            mTxtEmailPwdErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_invalidpw_label_title"));
            mTxtEmailPwdErr.setVisibility(View.VISIBLE);
            mEditPwd.setText("");
            mEditPwd.requestFocus();
            hideSoftKeyboard(mTxtEmailPwdErr);
            return false;
        }

        mTxtEmailPwdErr.setText("");
        mTxtEmailPwdErr.setVisibility(View.INVISIBLE);
        return true;
    }

    /**
     * Only the confirm field is checked for emptiness here, since callers have already passed
     * isValidatePwd for strPwd. A mismatch clears the confirm field alone and keeps the first
     * password.
     */
    private boolean isValidatePwdConfirm(String strPwd, String strPwdConfirm) {
        if(TextUtils.isEmpty(strPwdConfirm)) {
            mTxtEmailConfirmErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_emptypw_label_title"));
            mTxtEmailConfirmErr.setVisibility(View.VISIBLE);
            mEditPwdConfirm.requestFocus();
            hideSoftKeyboard(mTxtEmailConfirmErr);
            return false;
        }

        // An exact, case-sensitive comparison; for example "abc1" against "Abc1" counts as
        // different.
        if(!strPwd.equals(strPwdConfirm)) {
            mTxtEmailConfirmErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_login_differpw_label_title"));
            mTxtEmailConfirmErr.setVisibility(View.VISIBLE);
            mEditPwdConfirm.setText("");
            mEditPwdConfirm.requestFocus();
            hideSoftKeyboard(mTxtEmailConfirmErr);
            return false;
        }

        mTxtEmailConfirmErr.setText("");
        mTxtEmailConfirmErr.setVisibility(View.INVISIBLE);
        return true;
    }

    //회원가입 요청이 잘못 되었을때..
    private void initAccountsField() {
        // Clearing all three fields runs their text watchers, and once all are empty the register
        // button ends up disabled again.
        mEditEmail.setText("");
        mEditPwd.setText("");
        mEditPwdConfirm.setText("");
        mEditEmail.requestFocus();
        // Focus and the keyboard go back to the email field so the user can type again.
        showSoftkeyboard(mEditEmail);
    }

    //회원가입 요청 API
    private void requestJoin(final String userId, final String userPassword) {
        // Signs up and logs in with one call. The callback reports the session state, and for a
        // failure it gives an exception holding the API error.
        Joyple.getInstance().loginWithJoin(getActivity(), userId, userPassword, new JoypleSession.JoypleStatusCallback() {
            @Override
            public void callback(final JoypleSession session, JoypleSession.State state, JoypleException e) {
                // An OPEN session means the join worked. The activity gets result code 15011 and
                // the screen closes.
                if(state == JoypleSession.State.OPEN) {
                    JoypleLogger.i(TAG + "callJoinAPI() - onJoin, SESSION STATE:%s", state);
                    getActivity().setResult(15011);
                    finish();
                }
                else {
                    // Nothing in the UI changes when the state is not OPEN and no exception is
                    // given.
                    if(e != null) {
                        setMainVisibility(View.VISIBLE);
                        JoypleAPIError apiError = e.getAPIError();
                        JoypleLogger.i(TAG + "callJoinAPI() - onException:%s", apiError.getErrorType());
                        // All fields are cleared on every join failure, whether the email was
                        // rejected or another error came back.
                        initAccountsField();
                        // For error code -113 the message goes under the email field; any other
                        // code shows a dialog with the generic enroll message.
                        if(apiError.getErrorCode() == -113){
                            mTxtEmailErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_duplemail_label_title"));
                            mTxtEmailErr.setVisibility(View.VISIBLE);
                        }
                        else{
                            AsyncErrorDialog errorDialog = new AsyncErrorDialog(getActivity(), LanguageDataAdapter.getInstance().getLocalizeString("alert_enroll_unknown_label_title"));
                            errorDialog.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Adds an email and password to the current account, then refreshes the profile before leaving
     * the screen.
     */
    private void requestAddEmailAccount(final String email, final String password){

        Profile.requestEnrollAccount(getActivity(), email, password, new JoypleEventReceiver() {
            @Override
            public void onSuccessEvent(JoypleEvent event, JSONObject response) {
                // The profile fetch runs only after a successful enroll; its result is not read,
                // and the screen moves on whether it succeeds or fails.
                Profile.requestProfileUserInfoServices(activity, new JoypleEventReceiver() {
                    @Override
                    public void onSuccessEvent(JoypleEvent event, JSONObject response) {
                        // When opened from account settings the screen pops back to the previous
                        // fragment. Otherwise it finishes the activity with result code 15010.
                        if(mMainFragmentType == FragmentType.JOYPLE_ACCOUNT_SETTING){
                            fragmentAware.fragmentPushBack();
                        }
                        else{
                            getActivity().setResult(15010);
                            finish();
                        }

                    }

                    @Override
                    public void onFailedEvent(JoypleEvent event, int errorCode, String description) {
                        // The enroll itself succeeded, so the screen moves on as after a fetch.
                        onSuccessEvent(event, null);
                    }
                });
            }

            @Override
            public void onFailedEvent(JoypleEvent event, int errorCode, String description) {
                // For error code -137 the fields are kept so the user can edit the email, which
                // shows the duplemail message. Unlike the join path, the typed values survive this
                // error.
                if(errorCode == -137){
                    mTxtEmailErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_duplemail_label_title"));
                    mTxtEmailErr.setVisibility(View.VISIBLE);
                    mEditEmail.requestFocus();
                    showSoftkeyboard(mEditEmail);
                }
                else{
                    // Any other failure clears every field before showing the generic error
                    // dialog.
                    initAccountsField();
                    AsyncErrorDialog errorDialog = new AsyncErrorDialog(getActivity(), LanguageDataAdapter.getInstance().getLocalizeString("alert_enroll_unknown_label_title"));
                    errorDialog.show();
                }
            }
        });
    }
}
