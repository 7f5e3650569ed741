/*
 * Shows an email/password login panel whose widgets live in a host view, and passes credentials or
 * link taps to a listener. The constructor only stores the activity and listener; init(View) must
 * run before any other method, because every widget field stays null until it is looked up there.
 * Text watchers enable the login button as soon as either field is non-empty, while a login tap or
 * the keyboard's Done action runs both local checks and then calls result(email, password). The
 * caller reports the server's answer back through setResultInfo, which shows error labels and
 * clears fields. _emailVisible is the state shared between onClickEmail and init.
 */
package com.galvano.platform.account.ui.view;

import android.app.Activity;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.account.ui.common.JoypleActivity;
import com.galvano.platform.account.ui.custom.BackPressEditText;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.JoypleSharedPreferenceManager;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.utils.JoypleUtil;

/**
 * Email/password login panel. It finds its widgets in a host view, validates input locally and
 * passes the credentials or link taps to a JoypleEmailListener.
 */
public class JoypleEmailLoginView {

    private JoypleActivity _mainActivity;

    private RelativeLayout _layoutEmailContents;

    private RelativeLayout _btnRegister;
    private RelativeLayout _btnFindPassword;
    private RelativeLayout _btnLogin;
    private RelativeLayout _btnDisableLogin;


    private BackPressEditText _editEmail;
    private BackPressEditText _editPassword;
    private TextView _txtEmail;
    private TextView _txtPassword;

    private TextView _txtRegister;
    private TextView _txtFindPassword;
    private TextView _txtLoginTryBtn;

    private TextView _txtEmailError;
    private TextView _txtEmailPasswordError;

    private View _lineEmail;
    private View _linePassword;
    
    /**
     * Holds the visibility of the email form area; init reapplies it, so once onClickEmail has
     * opened the form, a later init on a new host view shows the form straight away.
     */
    private int _emailVisible = View.INVISIBLE;

    private JoypleEmailListener _joypleEmailListener;

    public enum JoypleEmailClickEvent {
        REGISTER_N_ENROLL,
        FIND_EMAIL
    }

    public interface JoypleEmailListener {

        void result(String email, String password);

        void onClick(JoypleEmailClickEvent event);
    }

    /**
     * The activity is cast to JoypleActivity, so passing any other Activity throws
     * ClassCastException here; the cast is needed for the keyboard show/hide helpers.
     */
    public JoypleEmailLoginView(Activity activity, JoypleEmailListener listener) {
        this._mainActivity = (JoypleActivity) activity;
        this._joypleEmailListener = listener;
    }

    /**
     * Looks up each widget by resource name through JR, fills labels and hints from the localized
     * string table, resets error and focus-line state, restores the last login email and then
     * wires the listeners; calling it again rebinds everything to the given view.
     */
    public void init(View view) {

        this._layoutEmailContents = (RelativeLayout) view.findViewById(JR.id("joyple_email_contents_area"));

        this._btnRegister = (RelativeLayout) view.findViewById(JR.id("joyple_email_register_btn"));
        this._btnFindPassword = (RelativeLayout) view.findViewById(JR.id("joyple_email_forgot_password_btn"));
        this._btnLogin = (RelativeLayout) view.findViewById(JR.id("joyple_email_login_try_btn"));
        this._btnDisableLogin = (RelativeLayout) view.findViewById(JR.id("joyple_email_login_try_disable_btn"));

        this._txtLoginTryBtn = (TextView) view.findViewById(JR.id("joyple_email_login_try_text"));
        this._txtLoginTryBtn.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_login_login_top_title"));

        this._editEmail = (BackPressEditText) view.findViewById(JR.id("joyple_email_account_edit"));
        this._editEmail.setHint(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_enter_your_email_address"));

        this._editPassword = (BackPressEditText) view.findViewById(JR.id("joyple_email_password_edit"));
        this._editPassword.setHint(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_enter_your_password"));

        this._txtRegister = (TextView) view.findViewById(JR.id("joyple_email_register_text"));
        this._txtRegister.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_with_email"));

        this._txtFindPassword = (TextView) view.findViewById(JR.id("joyple_email_forgot_password_text"));
        this._txtFindPassword.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_forgot_passsword"));

        this._txtEmailError = (TextView) view.findViewById(JR.id("joyple_email_account_error_text"));
        this._txtEmailPasswordError = (TextView) view.findViewById(JR.id("joyple_email_password_error_text"));

        this._txtEmail = (TextView) view.findViewById(JR.id("joyple_email_account_text"));
        this._txtEmail.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_email_account"));
        this._txtPassword = (TextView) view.findViewById(JR.id("joyple_email_password_text"));
        this._txtPassword.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_password"));

        this._lineEmail = view.findViewById(JR.id("joyple_email_account_edit_focus_line"));
        this._linePassword = view.findViewById(JR.id("joyple_email_password_edit_focus_line"));

        // The focus underlines start hidden; only onFocusChangeListener shows them while a field
        // has focus.
        this._lineEmail.setVisibility(View.GONE);
        this._linePassword.setVisibility(View.GONE);

        this._layoutEmailContents.setVisibility(_emailVisible);

        this._txtEmailError.setText("");
        this._txtEmailPasswordError.setText("");

        // Each span covers the whole localized text (0 to length), so the link-style underline
        // follows whatever string the language table returned.
        SpannableString spanStringRegister = new SpannableString(this._txtRegister.getText());
        spanStringRegister.setSpan(new UnderlineSpan(), 0, spanStringRegister.length(), 0);
        this._txtRegister.setText(spanStringRegister);

        SpannableString spanStringFind = new SpannableString(this._txtFindPassword.getText());
        spanStringFind.setSpan(new UnderlineSpan(), 0, spanStringFind.length(), 0);
        this._txtFindPassword.setText(spanStringFind);

        this._txtEmailError.setVisibility(View.INVISIBLE);
        this._txtEmailPasswordError.setVisibility(View.INVISIBLE);


        // 이전에 로그인 했던 이메일 있으면 붙여 넣는다.
        this._editEmail.setText(JoypleSharedPreferenceManager.getLoginEmail(_mainActivity));

        this._btnRegister.setOnClickListener(onClickListener);
        this._btnFindPassword.setOnClickListener(onClickListener);

        this._btnRegister.setOnTouchListener(onTouchListener);
        this._btnFindPassword.setOnTouchListener(onTouchListener);

        this._btnLogin.setOnClickListener(onClickListener);
        // Login starts disabled; only the text watchers below enable it.
        this._btnLogin.setEnabled(false);

        this._editEmail.setOnEditorActionListener(onEditorActionListener);
        this._editPassword.setOnEditorActionListener(onEditorActionListener);

        this._editEmail.setOnFocusChangeListener(onFocusChangeListener);
        this._editPassword.setOnFocusChangeListener(onFocusChangeListener);

        // The watchers are attached after the saved email has been written into the field, so that
        // prefill does not fire them, and the button stays disabled until the user edits a field.
        this._editEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The button is enabled when either field has text and disabled only when both are
                // empty; for example, email "" with password "abc" enables it. The grey disabled
                // overlay is shown exactly when the button is disabled.
                if (TextUtils.isEmpty(charSequence.toString())) {
                    String password = _editPassword.getText().toString();
                    if (password.length() == 0) {
                        _btnLogin.setEnabled(false);
                        _btnDisableLogin.setVisibility(View.VISIBLE);
                    } else {
                        _btnLogin.setEnabled(true);
                        _btnDisableLogin.setVisibility(View.GONE);
                    }
                } else {
                    _btnLogin.setEnabled(true);
                    _btnDisableLogin.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        this._editPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Mirrors the email watcher with the fields swapped, so typing in either field
                // gives the same enabled state.
                if (TextUtils.isEmpty(charSequence.toString())) {
                    String email = _editEmail.getText().toString();
                    if (email.length() == 0) {
                        _btnLogin.setEnabled(false);
                        _btnDisableLogin.setVisibility(View.VISIBLE);
                    } else {
                        _btnLogin.setEnabled(true);
                        _btnDisableLogin.setVisibility(View.GONE);
                    }
                } else {
                    _btnLogin.setEnabled(true);
                    _btnDisableLogin.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Reveals the form, records that in _emailVisible for later init calls, and puts focus and the
     * soft keyboard on the email field.
     */
    public void onClickEmail() {
        _emailVisible = View.VISIBLE;
        _layoutEmailContents.setVisibility(_emailVisible);
        _editEmail.setFocusable(true);
        _editEmail.requestFocus();
        _mainActivity.showSoftkeyboard(_editEmail);
    }

    /**
     * Maps a result code to the form state. -100 and -113 show different localized labels under
     * the email field and clear both fields; -101 shows the password label and clears only the
     * password. -513 clears the password without any label, and any other code clears both fields
     * silently. Earlier error labels are not hidden here.
     */
    public void setResultInfo(int code) {
        if (code == -100) {
            _txtEmailError.setVisibility(View.VISIBLE);
            _txtEmailError.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_findpw_notexist_label_title"));
            _editEmail.setText("");
            _editPassword.setText("");
            _editEmail.requestFocus();
        } else if (code == -101) {
            _txtEmailPasswordError.setVisibility(View.VISIBLE);
            _txtEmailPasswordError.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_invalid_account_password"));
            _editPassword.setText("");
            _editPassword.requestFocus();
        } else if (code == -113) {
            // 이미 가입된 이메일 주소가 화면에 붙었을때 오류 라벨 보이기.
            _txtEmailError.setVisibility(View.VISIBLE);
            _txtEmailError.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_duplemail_label_title"));
            _editEmail.setText("");
            _editPassword.setText("");
            _editEmail.requestFocus();
        } else if (code == -513) {
            _editPassword.setText("");
            _editPassword.requestFocus();
        } else {
            _editEmail.setText("");
            _editPassword.setText("");
            _editEmail.requestFocus();
        }
    }

    /**
     * Checks the email and, as a side effect, updates the email error label, focus and keyboard.
     * An empty value keeps the field as it is, while a value the address check rejects is also
     * erased; for example, "abc" shows the invalid-email label and empties the field.
     */
    private boolean isValidateEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            _txtEmailError.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_emptyemail_label_title"));
            _txtEmailError.setVisibility(View.VISIBLE);
            _editEmail.requestFocus();
            _mainActivity.hideSoftKeyboard(_editEmail);
            return false;
        }
        if (JoypleUtil.isValidateEmailAddress(email) == false) {
            _txtEmailError.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_invalidemail_label_title"));
            _txtEmailError.setVisibility(View.VISIBLE);
            _editEmail.setText("");
            _editEmail.requestFocus();
            _mainActivity.hideSoftKeyboard(_editEmail);
            return false;
        }
        // On success the label is cleared and made INVISIBLE rather than GONE, so the layout keeps
        // its space.
        _txtEmailError.setText("");
        _txtEmailError.setVisibility(View.INVISIBLE);
        return true;
    }

    /**
     * Password is checked only for being empty; no length or content rule is applied here.
     */
    private boolean isValidatePassword(String password) {
        if (TextUtils.isEmpty(password)) {
            _txtEmailPasswordError.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_emptypw_label_title"));
            _txtEmailPasswordError.setVisibility(View.VISIBLE);
            _editPassword.requestFocus();
            _mainActivity.hideSoftKeyboard(_editPassword);
            return false;
        }
        _txtEmailPasswordError.setText("");
        _txtEmailPasswordError.setVisibility(View.INVISIBLE);
        return true;
    }


    /**
     * One listener serves the register, find-password and login buttons, told apart by comparing
     * view ids.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == _btnRegister.getId()) {
                _mainActivity.hideSoftKeyboard(_editEmail);
                _joypleEmailListener.onClick(JoypleEmailClickEvent.REGISTER_N_ENROLL);
            } else if (id == _btnFindPassword.getId()) {
                _mainActivity.hideSoftKeyboard(_editEmail);
                _joypleEmailListener.onClick(JoypleEmailClickEvent.FIND_EMAIL);
            } else if (id == _btnLogin.getId()) {
                String email = _editEmail.getText().toString();
                String password = _editPassword.getText().toString();

                // The email is checked first and the method returns on failure, so the password
                // error label only appears once the email has passed.
                if (isValidateEmail(email) == false)
                    return;

                if (isValidatePassword(password) == false)
                    return;

                // The keyboard is hidden before the listener runs, so the next screen does not
                // open with it still showing.
                _mainActivity.hideSoftKeyboard(_editEmail);
                _joypleEmailListener.result(email, password);
            }
        }
    };


    /**
     * Returning true consumes the IME action. When the email is invalid, Next therefore does not
     * move focus on to the password field, and Done with bad input leaves the platform's default
     * handling unrun.
     */
    private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handle = false;
            int id = v.getId();
            if (id == _editEmail.getId()) {
                // Next on the email field validates the email only; a valid email lets focus move
                // on to the password field as usual.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {

                    String email = _editEmail.getText().toString();
                    if (isValidateEmail(email) == false)
                        handle = true;
                }
            } else if (id == _editPassword.getId()) {
                // Done on the password field runs the same checks as the login button and submits
                // on success, except that this path does not call hideSoftKeyboard itself.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String email = _editEmail.getText().toString();
                    String password = _editPassword.getText().toString();

                    if (isValidateEmail(email) == false)
                        handle = true;
                    else if (isValidatePassword(password) == false)
                        handle = true;

                    if (handle == false)
                        _joypleEmailListener.result(email, password);
                } 
            }
            return handle;
        }
    };


    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            int id = v.getId();
            // Focus shows that field's underline and turns its caption orange; losing focus hides
            // the underline (GONE) and turns the caption grey.
            int visibility = hasFocus ? View.VISIBLE : View.GONE;
            int hintTextColor = JR.colorData(hasFocus ? "JoypleOrangeText" : "JoypleGrayText");
            if (id == _editEmail.getId()) {
                _lineEmail.setVisibility(visibility);
                _txtEmail.setTextColor(hintTextColor);
            } else if (id == _editPassword.getId()) {
                _linePassword.setVisibility(visibility);
                _txtPassword.setTextColor(hintTextColor);
            }
        }
    };


    /**
     * Gives the register and find-password links a pressed color: orange on ACTION_DOWN, and white
     * again on ACTION_UP or ACTION_CANCEL, so a drag that cancels the press also resets the color.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            int id = view.getId();
            switch (motionEvent.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    if (id == _btnRegister.getId())
                        _txtRegister.setTextColor(JR.colorData("JoypleOrangeText"));
                    else if (id == _btnFindPassword.getId())
                        _txtFindPassword.setTextColor(JR.colorData("JoypleOrangeText"));
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (id == _btnRegister.getId()) {
                        _txtRegister.setTextColor(JR.colorData("JoypleWhiteText"));
                    } else if (id == _btnFindPassword.getId()) {
                        _txtFindPassword.setTextColor(JR.colorData("JoypleWhiteText"));
                    }
                    break;

                default:
                    break;
            }
            // Returning false leaves the event unconsumed, so the button's own click handling
            // still runs and onClickListener fires on release.
            return false;
        }
    };

}
