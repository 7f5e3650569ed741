/*
 * Runs a two-stage password change for an email account, with the stage chosen by the
 * REQUEST_CHANGE_PWD argument. In the first stage the email is shown read-only and the typed
 * current password goes to Profile.requestCheckPassword. On success the fragment switches to a new
 * instance of itself carrying REQUEST_CHANGE_PWD true and the same email. In that second stage
 * both fields hold passwords (new and confirmation), checked locally before
 * Profile.requestEditPassword. A successful edit logs out, logs back in with the email and new
 * password, refreshes profile info and then goes back. onCreateView binds the views first and then
 * calls init, which reads the arguments and wires every listener.
 */
package com.galvano.platform.account.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.account.ui.custom.BackPressEditText;
import com.galvano.platform.account.ui.custom.LockableScrollView;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.utils.JoypleUtil;

import org.json.JSONObject;

public class JoypleChangePasswordFragment extends BaseFragment {
    /**
     * Bundle key for the account email. The check stage forwards it to the confirm-stage instance,
     * which needs it to log back in after the edit.
     */
    public static String EMAIL_ACCOUNT = "email_account";
    /**
     * Bundle key for the stage flag. When it is absent, Bundle.getBoolean yields false, so the
     * fragment runs the current-password check stage.
     */
    public static String REQUEST_CHANGE_PWD = "request_change_pwd";

    private LockableScrollView _scrollView;
    private TextView _txtEmailNPwd;
    private TextView _txtPassword;
    private TextView _txtEmailNPwdErr;
    private TextView _txtPasswordErr;
    private BackPressEditText _editEmailNPwd;
    private BackPressEditText _editPassword;
    private View _lineEmailNPwd;
    private View _linePassword;
    private RelativeLayout _btnNext;
    private RelativeLayout _btnDisableNext;
    private TextView _txtBtnNext;

    /**
     * False means the current-password check stage and true means the new-password stage. init
     * sets it from the arguments, and every listener branches on it.
     */
    private boolean _isRequestChangePwd = false;
    /**
     * Starts as an empty string in init and is replaced by the EMAIL_ACCOUNT argument whenever
     * arguments exist. The check stage displays it, and the edit stage uses it for the re-login.
     */
    private String _email;

    /**
     * Handles the keyboard's Next and Done actions. Returning true consumes the action, so a
     * failed check leaves focus where the validator put it instead of letting the default action
     * move on.
     */
    private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if(v.getId() == _editEmailNPwd.getId()) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    String emailNPwd = _editEmailNPwd.getText().toString();
                    if(_isRequestChangePwd) {
                        // In the new-password stage, the first field is checked as a password and
                        // its own error label is used.
                        return !isValidatePassword(_txtEmailNPwdErr, _editEmailNPwd, emailNPwd);
                    } else {
                        return !isValidatePassword(_txtPasswordErr, _editPassword, emailNPwd);
                    }
                }
            } else if (v.getId() == _editPassword.getId()) {
                // Done on the second field runs the same checks and request as the Next button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String emailNPwd = _editEmailNPwd.getText().toString();
                    String password = _editPassword.getText().toString();
                    if(_isRequestChangePwd) {
                        // Checks run in a fixed order: new password format, confirmation format,
                        // then equality. The first failure stops the chain, so only one error is
                        // updated per attempt.
                        if(!isValidatePassword(_txtEmailNPwdErr, _editEmailNPwd, emailNPwd)) {
                            return true;
                        } else if(!isValidatePassword(_txtPasswordErr, _editPassword, password)) {
                            return true;
                        } else if(!isValidatePwdConfirm(emailNPwd, password)) {
                            return true;
                        } else {
                            requestEditPassword(password);
                        }
                    } else {
                        if(!isValidatePassword(_txtPasswordErr, _editPassword, password)) {
                            return true;
                        } else {
                            requestCheckPassword(password);
                        }
                    }
                }
            }
            // Any other action or field falls through to the default editor handling.
            return false;
        }
    };

    /**
     * Each field's underline is visible only while that field has focus. Scrolling on the lockable
     * scroll view is re-enabled on every focus change, gained or lost.
     */
    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            _scrollView.setScrollingEnabled(true);
            int focusTextVisibility = hasFocus ? View.VISIBLE : View.GONE;
            if(v.getId() == _editEmailNPwd.getId()) {
                _lineEmailNPwd.setVisibility(focusTextVisibility);
            } else if(v.getId() == _editPassword.getId()) {
                _linePassword.setVisibility(focusTextVisibility);
            }
        }
    };

    /**
     * Mirrors the Done branch of the editor listener, so the button and the keyboard lead to the
     * same validation and request path.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId() == _btnNext.getId()) {
                String emailNPwd = _editEmailNPwd.getText().toString();
                String password = _editPassword.getText().toString();
                if(_isRequestChangePwd) {
                    if(!isValidatePassword(_txtEmailNPwdErr, _editEmailNPwd, emailNPwd)) {
                        return;
                    } else if(!isValidatePassword(_txtPasswordErr, _editPassword, password)) {
                        return;
                    } else if(!isValidatePwdConfirm(emailNPwd, password)) {
                        return;
                    } else {
                        requestEditPassword(password);
                    }
                } else {
                    if(!isValidatePassword(_txtPasswordErr, _editPassword, password)) {
                        return;
                    } else {
                        requestCheckPassword(password);
                    }
                }
            }
        }
    };

    /**
     * Sets the fragment type and a layout id looked up by name through JR. The confirm-stage
     * instance later overrides the type with setFragmentType.
     */
    public JoypleChangePasswordFragment () {
        fragmentType = FragmentType.JOYPLE_CHANGE_PASSWORD;
        layoutId = JR.layout("fragment_joyple_change_password");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // If the base class produced no root view, the fragment finishes itself and returns no
        // view, so no view lookups run.
        if(rootView == null) {
            finish();
            return null;
        }
        _scrollView = (LockableScrollView) rootView.findViewById(JR.id("joyple_change_email_scroll"));
        _txtEmailNPwd = (TextView) rootView.findViewById(JR.id("joyple_change_email_n_pwd_text"));
        // These labels and hints suit the check stage. init replaces them when the fragment is in
        // the new-password stage.
        _txtEmailNPwd.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_email_account"));
        _txtPassword = (TextView) rootView.findViewById(JR.id("joyple_change_password_password_text"));
        _txtPassword.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_password"));
        _txtEmailNPwdErr = (TextView) rootView.findViewById(JR.id("joyple_change_email_n_pwd_error_text"));
        _txtPasswordErr = (TextView) rootView.findViewById(JR.id("joyple_change_password_error_text"));
        _editEmailNPwd = (BackPressEditText) rootView.findViewById(JR.id("joyple_change_email_n_pwd_edit"));
        _editEmailNPwd.setHint(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_enter_your_email_address"));
        _editPassword = (BackPressEditText) rootView.findViewById(JR.id("joyple_change_password_edit"));
        _editPassword.setHint(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_enter_your_password"));
        _lineEmailNPwd = rootView.findViewById(JR.id("joyple_change_email_n_pwd_edit_focus_line"));
        _linePassword = rootView.findViewById(JR.id("joyple_change_password_edit_focus_line"));
        _btnNext = (RelativeLayout) rootView.findViewById(JR.id("joyple_change_password_next_try_btn"));
        _btnDisableNext = (RelativeLayout) rootView.findViewById(JR.id("joyple_change_password_next_try_disable_btn"));

        _txtBtnNext = (TextView) rootView.findViewById(JR.id("joyple_change_password_try_btn_text"));
        _txtBtnNext.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_button_title_next"));

        init();

        return rootView;
    }

    /**
     * Must run after the views are bound in onCreateView. Every line here dereferences those view
     * fields.
     */
    private void init() {
        _txtEmailNPwdErr.setText("");
        _txtPasswordErr.setText("");

        // INVISIBLE rather than GONE keeps the error rows' space, so showing an error later does
        // not shift the layout.
        _txtEmailNPwdErr.setVisibility(View.INVISIBLE);
        _txtPasswordErr.setVisibility(View.INVISIBLE);

        _lineEmailNPwd.setVisibility(View.GONE);
        _linePassword.setVisibility(View.GONE);

        _editEmailNPwd.setOnEditorActionListener(onEditorActionListener);
        _editPassword.setOnEditorActionListener(onEditorActionListener);

        _editEmailNPwd.setOnFocusChangeListener(onFocusChangeListener);
        _editPassword.setOnFocusChangeListener(onFocusChangeListener);

        _email = "";

        _isRequestChangePwd = false;
        // Without arguments the fragment stays in the check stage with an empty email.
        if(getArguments() != null) {
            _isRequestChangePwd = getArguments().getBoolean(REQUEST_CHANGE_PWD);
            _email = getArguments().getString(EMAIL_ACCOUNT);
        }

        // New-password stage: both fields are relabelled, and the first field switches to masked
        // text input for the new password.
        if(_isRequestChangePwd) {
            _txtEmailNPwd.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_email_new_password"));
            _txtPassword.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_comfirm_password"));
            _editEmailNPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
                    | InputType.TYPE_CLASS_TEXT);
            _editEmailNPwd.setHint(LanguageDataAdapter.getInstance().getLocalizeString("ui_email_enter_your_new_password"));
            _editPassword.setHint(LanguageDataAdapter.getInstance().getLocalizeString("ui_email_confirm_your_new_password"));
        } else {
            // Check stage: the first field is made non-focusable and shows the email in gray. The
            // text is set before the TextWatcher below is attached, so it does not enable the Next
            // button.
            _editEmailNPwd.setFocusable(false);
            _editEmailNPwd.setText(_email);
            _editEmailNPwd.setTextColor(JR.colorData("JoypleGrayText"));
        }

        // Next is enabled whenever either field has text. For example, clearing the first field
        // while the second holds "abc" still leaves Next enabled, and Next is disabled only when
        // both fields are empty.
        _editEmailNPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if(TextUtils.isEmpty(charSequence.toString())) {
                    if(_editPassword.getText().toString().length() == 0) {
                        _btnNext.setEnabled(false);
                        _btnDisableNext.setVisibility(View.VISIBLE);
                    } else {
                        _btnNext.setEnabled(true);
                        _btnDisableNext.setVisibility(View.GONE);
                    }
                } else {
                    _btnNext.setEnabled(true);
                    _btnDisableNext.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) { }
        });

        // In the check stage Next depends only on this field, because the first field holds the
        // fixed email. In the new-password stage Next stays enabled while either field has text.
        _editPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if(TextUtils.isEmpty(charSequence.toString())) {
                    if(_isRequestChangePwd) {
                        if (_editEmailNPwd.getText().toString().length() == 0) {
                            _btnNext.setEnabled(false);
                            _btnDisableNext.setVisibility(View.VISIBLE);
                        } else {
                            _btnNext.setEnabled(true);
                            _btnDisableNext.setVisibility(View.GONE);
                        }
                    } else {
                        _btnNext.setEnabled(false);
                        _btnDisableNext.setVisibility(View.VISIBLE);
                    }
                } else {
                    _btnNext.setEnabled(true);
                    _btnDisableNext.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) { }
        });

        _btnNext.setOnClickListener(onClickListener);

        // Next starts disabled until a TextWatcher sees input.
        _btnNext.setEnabled(false);
    }

    /**
     * Shared format check for one field. Empty input keeps the text and shows the empty-password
     * message. A value that JoypleUtil.isValidatePassword rejects is cleared and gets the invalid
     * message. Either failure focuses the field, hides the keyboard and returns false. On success
     * the error label is blanked and made INVISIBLE.
     */
    private boolean isValidatePassword(TextView errTxt, EditText editText, String password) {
        if(TextUtils.isEmpty(password)) {
            errTxt.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_emptypw_label_title"));
            errTxt.setVisibility(View.VISIBLE);
            editText.requestFocus();
            hideSoftKeyboard(editText);
            return false;
        } else if (!JoypleUtil.isValidatePassword(password)) {
            errTxt.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_invalidpw_label_title"));
            errTxt.setVisibility(View.VISIBLE);
            editText.setText("");
            editText.requestFocus();
            hideSoftKeyboard(editText);
            return false;
        } else {
            errTxt.setText("");
            errTxt.setVisibility(View.INVISIBLE);
            return true;
        }
    }

    /**
     * Compares the new password with its confirmation using exact, case-sensitive String.equals.
     * Both callers reach this only after both values passed isValidatePassword, so a mismatch is
     * the practical failure. A mismatch clears only the confirmation field and leaves the new
     * password in place.
     */
    private boolean isValidatePwdConfirm(String newPassword, String password) {
        if(TextUtils.isEmpty(password)) {
            _txtPasswordErr.setVisibility(View.VISIBLE);
            _txtPasswordErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_emptypw_label_title"));
            _editPassword.requestFocus();
            hideSoftKeyboard(_editPassword);
            return false;
        } else if(!newPassword.equals(password)) {
            _txtPasswordErr.setVisibility(View.VISIBLE);
            _txtPasswordErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_login_differpw_label_title"));
            _editPassword.setText("");
            _editPassword.requestFocus();
            hideSoftKeyboard(_editPassword);
            return false;
        } else {
            _txtPasswordErr.setText("");
            _txtPasswordErr.setVisibility(View.INVISIBLE);
            return true;
        }
    }

    private void requestCheckPassword(final String password) {
        // The result arrives through the receiver. Success and failure each drive their own UI
        // path: success switches fragments, and failure updates the error label.
        Profile.requestCheckPassword(getActivity(), password, new JoypleEventReceiver() {
            @Override
            public void onSuccessEvent(JoypleEvent event, JSONObject result) {
                // Success means the current password was accepted. A fresh instance is built for
                // the new-password stage, with the stage flag and email passed in its bundle and
                // its type set to the confirm variant.
                JoypleChangePasswordFragment fragment = new JoypleChangePasswordFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean(REQUEST_CHANGE_PWD, true);
                bundle.putString(EMAIL_ACCOUNT, _email);
                fragment.setArguments(bundle);
                fragment.setFragmentType(FragmentType.JOYPLE_CHANGE_PASSWORD_CONFIRM);
                fragmentAware.fragmentSwitch(fragment);
            }

            @Override
            public void onFailedEvent(JoypleEvent event, int errorCode, String errorMsg) {
                // Any failure clears the typed password and refocuses it. Error code -114 shows
                // the password-mismatch message, and every other code shows the default error
                // text.
                _editPassword.setText("");
                _editPassword.requestFocus();
                if(errorCode == -114) {
                    _txtPasswordErr.setVisibility(View.VISIBLE);
                    _txtPasswordErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_login_differpw_label_title"));
                } else {
                    _txtPasswordErr.setVisibility(View.VISIBLE);
                    _txtPasswordErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_main_default_error"));
                }
            }
        });
    }

    /**
     * The password parameter is final because the nested login callback reads it after the edit
     * succeeds.
     */
    private void requestEditPassword(final String password) {
        Profile.requestEditPassword(getActivity(), password, new JoypleEventReceiver() {
            @Override
            public void onSuccessEvent(JoypleEvent event, JSONObject result) {
                // After a successful edit, the session is closed and then reopened with the stored
                // email and the new password. The logout callback ignores its state and exception
                // and always attempts the login.
                Joyple.getInstance().logout(getActivity(), new JoypleSession.JoypleStatusCallback() {
                    @Override
                    public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
                        Joyple.getInstance().loginWithEmail(getActivity(), _email, password, new JoypleSession.JoypleStatusCallback() {
                            @Override
                            public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
                                // Only an OPEN session leads to the profile refresh. Any other
                                // state shows an error dialog, and the fragment stays on screen.
                                if (state == JoypleSession.State.OPEN) {
                                    Profile.requestProfileUserInfoServices(getActivity(), new JoypleEventReceiver() {
                                        @Override
                                        public void onSuccessEvent(JoypleEvent event, JSONObject result) {
                                            // The fragment goes back whether or not the profile
                                            // refresh succeeds, because the password change itself
                                            // has already been applied.
                                            JoypleChangePasswordFragment.this.back();
                                        }

                                        @Override
                                        public void onFailedEvent(JoypleEvent event, int errorCode, String errorMsg) {
                                            JoypleChangePasswordFragment.this.back();
                                        }
                                    });
                                } else {
                                    new AsyncErrorDialog(getActivity(), LanguageDataAdapter.getInstance().getLocalizeString("ui_main_default_error")).show();
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailedEvent(JoypleEvent event, int errorCode, String errorMsg) {
                // On failure both password fields are cleared and focus returns to the first
                // field. Error code -124 shows the invalid-password message under the first field,
                // and any other code opens an error dialog.
                _editEmailNPwd.setText("");
                _editPassword.setText("");
                _editEmailNPwd.requestFocus();
                if (errorCode == -124) {
                    _txtEmailNPwdErr.setVisibility(View.VISIBLE);
                    _txtEmailNPwdErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_invalidpw_label_title"));
                } else {
                    new AsyncErrorDialog(getActivity(), LanguageDataAdapter.getInstance().getLocalizeString("ui_main_default_error")).show();
                }
            }
        });
    }
}
