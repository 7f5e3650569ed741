/*
 * Collects a person's name and ID number and submits them as a Chinese real-name registration. The
 * confirm button stays disabled until both fields are non-empty. Submitting first runs an optional
 * duplicate-ID check and then calls Joyple.addChineseRealName. Success sets result 15015 and
 * finishes; a failure at either step only reveals the error text, leaving the screen open for
 * another try. The close button and the back key both set result 15016 and finish.
 */
package com.galvano.platform.account.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.china.JoypleChineseRealNameInfo;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.regex.Pattern;

public class JoypleChineseRealNameActivity extends FragmentActivity {
	private static String TAG = JoypleUtil.GetClassTagName(JoypleChineseRealNameActivity.class);

	/**
	 * Kept from onCreate so the same system UI flags can be reapplied by hideSoftHomeKey each time
	 * the window regains focus.
	 */
	private View mDecorView;
	private int mUiOption;
	private RelativeLayout mBtnClose;
    private RelativeLayout mBtnConfirm;
    /**
     * Shown over the confirm area while either field is empty; the text watcher toggles it
     * opposite to the confirm button's enabled state.
     */
    private RelativeLayout mDisableConfirm;

    private EditText mEditName;
    private EditText mEditIdNumber;
    private View mLineFocusName;
    private View mLineFocusIdNumber;

    /**
     * Hidden again only after a successful registration; both failure paths make it visible.
     */
    private TextView mTxtError;

    /**
     * Registered on both the close and the confirm buttons, so any view id other than the close
     * button's is treated as confirm.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == mBtnClose.getId()) {
                setResult(15016);
                finish();
            } else {
                sendAddChineseRealName(mEditName.getText().toString(), mEditIdNumber.getText().toString());
            }
        }
    };
    /**
     * Shared by both fields; each change re-reads both texts, so it does not matter which field
     * fired.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // For example, name "李" with an empty ID number keeps the button disabled; typing one
            // ID character enables it.
            String name = mEditName.getText().toString();
            String idNumber = mEditIdNumber.getText().toString();

            if(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(idNumber)) {
                mDisableConfirm.setVisibility(View.GONE);
                mBtnConfirm.setEnabled(true);
            } else {
                mBtnConfirm.setEnabled(false);
                mDisableConfirm.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    /**
     * Shared by both fields; any view that is not the name field is assumed to be the ID field,
     * whose underline it toggles.
     */
    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {

            final int visible = (hasFocus ? View.VISIBLE : View.GONE);
            if(view.getId() == mEditName.getId()) {
                mLineFocusName.setVisibility(visible);
            } else {
                mLineFocusIdNumber.setVisibility(visible);
            }

        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without the main context the SDK is not set up, so the activity closes before inflating
		// any layout.
		if (GameInfoManager.GetInstance().GetMainContext() == null) {
            Log.d(TAG, "Galvano.getStaticContext() is null");
            finish();
            return;
        }

        mDecorView = getWindow().getDecorView();
        // Both values are read before setContentView and reused by onWindowFocusChanged.
        mUiOption = getWindow().getDecorView().getSystemUiVisibility();

		JoypleUtil.hideSoftHomeKey(mDecorView, mUiOption);

        setContentView(JR.layout("joyple_chinese_realname"));

        mBtnClose = (RelativeLayout) findViewById(JR.id("joyple_chinese_realname_close_btn"));
        mBtnConfirm = (RelativeLayout) findViewById(JR.id("joyple_chinese_realname_confirm_btn"));
        mDisableConfirm = (RelativeLayout) findViewById(JR.id("joyple_chinese_realname_disable_btn"));
        mEditName = (EditText) findViewById(JR.id("joyple_chinese_realname_name_edit"));
        mEditIdNumber = (EditText) findViewById(JR.id("joyple_chinese_realname_idnumber_edit"));

        mLineFocusName = findViewById(JR.id("joyple_chinese_realname_name_focus"));
        mLineFocusIdNumber = findViewById(JR.id("joyple_chinese_realname_idnumber_focus"));

        mTxtError = (TextView) findViewById(JR.id("joyple_chinese_realname_err_text"));

        // Must run after every findViewById above, because init attaches listeners to these
        // fields.
        init();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			JoypleUtil.hideSoftHomeKey(mDecorView, mUiOption);
		}
	}

	private void init() {
        mBtnClose.setOnClickListener(onClickListener);
        mBtnConfirm.setOnClickListener(onClickListener);
        // Starts disabled because both fields start empty and the watcher only reacts to later
        // edits.
        mBtnConfirm.setEnabled(false);

        mEditName.addTextChangedListener(textWatcher);
        mEditIdNumber.addTextChangedListener(textWatcher);

        mEditName.setOnFocusChangeListener(onFocusChangeListener);
        mEditIdNumber.setOnFocusChangeListener(onFocusChangeListener);

        mEditIdNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                // Done on the keyboard submits the same way the confirm button does, once it is enabled.
                if (actionId == EditorInfo.IME_ACTION_DONE && mBtnConfirm.isEnabled()) {
                    sendAddChineseRealName(mEditName.getText().toString(), mEditIdNumber.getText().toString());
                }

                // Returning false lets the keyboard's default Done handling continue after the
                // submit.
                return false;
            }
        });

        // Only input containing CJK characters is accepted for the name
        mEditName.setFilters(new InputFilter[] {
            new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // The leading and trailing .* let the match succeed when at least one
                    // character in the input falls in one of the listed ranges, so pasting "a李" is
                    // accepted whole while typing "a" alone is not.
                    Pattern cjkPattern = Pattern.compile(".*[\\u2e80-\\u2eff\\u31c0-\\u31ef\\u3200-\\u32ff\\u3400-\\u4dbf\\u4e00-\\u9fbf\\uf900-\\ufaff].*");
                    if (!cjkPattern.matcher(source).matches()) {
                        // An empty string discards the inserted text; a null return keeps the
                        // input unchanged.
                        return "";
                    }
                    return null;
                }
            }
        });
    }

    /**
     * Runs as a chain of two async callbacks: the registration call is made only after the
     * duplicate check reports success.
     */
    private void sendAddChineseRealName(final String name, final String idNumber) {

        checkDuplicateExistChineseIDNumber(idNumber, new JoypleResultCallback<JoypleChineseRealNameInfo>() {
            @Override
            public void onResult(JoypleResult<JoypleChineseRealNameInfo> joypleResult) {

                // A failed check stops the chain, so addChineseRealName is never called for that
                // ID.
                if (!joypleResult.isSuccess()) {
                    mTxtError.setVisibility(View.VISIBLE);
                    return;
                }

                Joyple.getInstance().addChineseRealName(JoypleChineseRealNameActivity.this, name, idNumber, new JoypleResultCallback<String>() {
                    @Override
                    public void onResult(JoypleResult<String> joypleResult) {
                        if (!joypleResult.isSuccess()) {
                            mTxtError.setVisibility(View.VISIBLE);
                            return;
                        }

                        // Clears an error left over from an earlier failed attempt before the
                        // activity closes.
                        mTxtError.setVisibility(View.GONE);

                        Intent intent = new Intent();
                        setResult(15015, intent);
                        finish();
                    }
                });
            }
        });
    }

    /**
     * When the duplicate-allowed flag is set, the server call is skipped and the callback gets a
     * success result with null data, synchronously on the caller's thread.
     */
    private void checkDuplicateExistChineseIDNumber(final String idNumber, final JoypleResultCallback<JoypleChineseRealNameInfo> callback) {
        if (GameInfoManager.GetInstance().IsEnableChineseRelaNameDuplicate()) {
            callback.onResult(JoypleResult.getSuccessResult(null));
        } else {
            Joyple.getInstance().checkDuplicateExistChineseIDNumber(this, idNumber, new JoypleResultCallback<JoypleChineseRealNameInfo>() {
                @Override
                public void onResult(JoypleResult<JoypleChineseRealNameInfo> joypleResult) {
                    callback.onResult(joypleResult);
                }
            });
        }
    }

    /**
     * Uses the same result code as the close button.
     */
    @Override
    public void onBackPressed() {
        setResult(15016);
        finish();
    }
}
