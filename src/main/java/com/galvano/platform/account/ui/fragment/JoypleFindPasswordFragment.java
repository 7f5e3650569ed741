/*
 * Collects an email address, checks it and requests a password reset. The same class also draws
 * the "sent" screen when its fragmentType is JOYPLE_FIND_PASSWROD_FINISHED. A text watcher keeps
 * the next button enabled only while the field holds a non-empty, valid address. isValidateEmail
 * reports input errors inline, and callPasswordFindAPI sends each failure code either to the
 * inline error text or to a dialog. On success the callback builds a new instance set to the
 * finished type and swaps it in through fragmentAware, and on that screen the next button just
 * goes back. Because init reads fragmentType, the type must be set before onCreateView runs.
 */
package com.galvano.platform.account.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.account.ui.custom.BackPressEditText;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.utils.JoypleUtil;

import org.json.JSONObject;

public class JoypleFindPasswordFragment extends BaseFragment {
	private RelativeLayout _layoutSendArea;
	private RelativeLayout _layoutFinish;
	private RelativeLayout _btnNext;
	private RelativeLayout _btnDisableNext;
	private BackPressEditText _editEmail;
	private View _lineEmail;

	private TextView _txtEmail;
	private TextView _txtEmailError;
	private TextView _txtCustomer;
	private TextView _txtPwdGuide;
	private TextView _txtFindPwdNext;
	private TextView _txtFindSendFinish;

	/**
	 * In finished mode the next button only goes back. Otherwise it validates and sends the
	 * request. The customer text opens customer service and does nothing with the result.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int clickId = v.getId();
			if (clickId == _btnNext.getId()) {
				// 비밀번호 찾기 완료
				if (fragmentType == FragmentType.JOYPLE_FIND_PASSWROD_FINISHED) {
					back();
				} else {
					// 비밀번호 찾기
					String userEmailAddress = _editEmail.getText().toString();
					// Validation runs again even though the watcher gates the button, because
					// isValidateEmail is also what shows the error text and moves focus.
					if (isValidateEmail(userEmailAddress)) {
						callPasswordFindAPI(userEmailAddress);
					}
				}
			} else if (clickId == _txtCustomer.getId()) {
				Joyple.getInstance().showCustomerServiceByUI(getActivity(), new JoypleResultCallback<Void>() {
					@Override
					public void onResult(JoypleResult<Void> result) {

					}
				});
			}
		}
	};

	public JoypleFindPasswordFragment() {
		
		// FIND_PASSWORD is the default. setFragmentType, as called in the success callback,
		// overrides it before the view is built.
		this.fragmentType = FragmentType.JOYPLE_FIND_PASSWORD;
		this.layoutId = JR.layout("fragment_joyple_find_password");
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		// If the base call produced no rootView, the fragment finishes and returns null instead of
		// binding views.
		if(rootView == null){
			finish();
			return null;
		}else{
			
			_layoutSendArea = (RelativeLayout)rootView.findViewById(JR.id("joyple_find_password_contents_send_area"));
			_layoutFinish = (RelativeLayout) rootView.findViewById(JR.id("joyple_find_send_finish")); 
			_btnNext = (RelativeLayout)rootView.findViewById(JR.id("joyple_find_password_next_btn"));
			_btnDisableNext = (RelativeLayout)rootView.findViewById(JR.id("joyple_find_password_next_disable_btn"));
			
			_editEmail = (BackPressEditText)rootView.findViewById(JR.id("joyple_find_password_email_edit"));
			_editEmail.setHint(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_enter_your_email_address"));
			_lineEmail = rootView.findViewById(JR.id("joyple_find_password_email_edit_focus_line"));
			_txtEmail = (TextView) rootView.findViewById(JR.id("joyple_find_password_email_text"));
			_txtEmail.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_email_account"));
			_txtEmailError = (TextView) rootView.findViewById(JR.id("joyple_find_password_email_error_text"));
			_txtCustomer = (TextView) rootView.findViewById(JR.id("joyple_find_password_customer_btn"));
			_txtCustomer.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_see_more_game_customer_support"));
			_txtPwdGuide = (TextView) rootView.findViewById(JR.id("joyple_find_password_guide_text"));
			_txtPwdGuide.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_forgot_passsword_temporary_password_send"));
			_txtFindPwdNext = (TextView) rootView.findViewById(JR.id("joyple_find_password_next_text"));
			_txtFindPwdNext.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_button_title_next"));
			_txtFindSendFinish = (TextView) rootView.findViewById(JR.id("joyple_find_send_finish_text"));
			_txtFindSendFinish.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_forgot_passsword_temporary_password_sent"));
			init();
			
			return rootView;
		}
	}
	
	private void init() {
		//오류 메시지 gone
		_txtEmailError.setVisibility(View.GONE);
		
		//고객센터 버튼 밑줄 추가
		SpannableString content = new SpannableString( _txtCustomer.getText());
		// The underline covers the whole customer label, from index 0 to its length, after its
		// localized text has been set in onCreateView.
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		_txtCustomer.setText(content);
		
		_btnNext.setOnClickListener(onClickListener);
		_txtCustomer.setOnClickListener(onClickListener);
		
		// The finished screen swaps the send area for the finish layout and enables next at once,
		// since there is no email to check.
		if (fragmentType == FragmentType.JOYPLE_FIND_PASSWROD_FINISHED) { // 비밀번호 찾기 완료
			_layoutSendArea.setVisibility(View.GONE);
			_layoutFinish.setVisibility(View.VISIBLE);
			_btnNext.setEnabled(true);
			_btnDisableNext.setVisibility(View.GONE);
			
		} else { // 비밀번호 찾기
			
			_layoutSendArea.setVisibility(View.VISIBLE);
			_layoutFinish.setVisibility(View.GONE);
			// Next starts disabled because the email field starts empty and the watcher has not
			// yet run.
			_btnNext.setEnabled(false);
			// _btnDisableNext is visible exactly while _btnNext is disabled; every change here and
			// in the watcher keeps the two in step.
			_btnDisableNext.setVisibility(View.VISIBLE);
			
		}
		
		// The touch listener returns false, so the click still reaches onClickListener. The label
		// turns orange on press and back to white on release or cancel.
		_txtCustomer.setOnTouchListener(new View.OnTouchListener() {
		     @Override
		     public boolean onTouch(final View v, final MotionEvent event) {
		          switch (event.getAction()) {
		          case MotionEvent.ACTION_DOWN:
		               _txtCustomer.setTextColor(JR.colorData("JoypleOrangeText"));
		               break;
		          case MotionEvent.ACTION_UP:
		          case MotionEvent.ACTION_CANCEL:
		               _txtCustomer.setTextColor(JR.colorData("JoypleWhiteText"));
		               break;
		          }
		          return false;
		     }
		});
		
		_editEmail.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String editTxt = s.toString();
				// The whole current text is checked on every change. For example, clearing the
				// field to "" disables next and shows the disabled overlay.
				if (!TextUtils.isEmpty(editTxt) && JoypleUtil.isValidateEmailAddress(editTxt)) {
					_btnNext.setEnabled(true);
					_btnDisableNext.setVisibility(View.GONE);
				} else {
					_btnNext.setEnabled(false);
					_btnDisableNext.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		_editEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				// For the Done action, a valid address sends the request and returns false so
				// default handling goes on. An invalid one returns true, which consumes the
				// action. Other actions always return false.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String userEmailAddress = _editEmail.getText().toString();
					if (isValidateEmail(userEmailAddress)) {
						callPasswordFindAPI(userEmailAddress);
					} else {
						return true;
					}
				}

				return false;
			}
		});
		
		_editEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// While focused, the underline line is shown and the label is orange. On losing
				// focus the line is hidden and the label turns gray.
				int visibleInt = hasFocus ? View.VISIBLE : View.GONE;
				int colorSet = JR.colorData(hasFocus ? "JoypleOrangeText" : "JoypleGrayText");
				
				_lineEmail.setVisibility(visibleInt);
				_txtEmail.setTextColor(colorSet);
			}
		});
	}
	
	/**
	 * The empty case is checked first and keeps the text. A badly formed address also clears the
	 * field. The method returns true only when both checks pass, and then it hides the error.
	 */
	private boolean isValidateEmail(final String userEmailAddress) {
		if (TextUtils.isEmpty(userEmailAddress)) {
			_txtEmailError.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_emptyemail_label_title"));
			_txtEmailError.setVisibility(View.VISIBLE);
			_editEmail.requestFocus();
			hideSoftKeyboard(_editEmail);
			return false;
		} else if (!JoypleUtil.isValidateEmailAddress(userEmailAddress)) {
			_txtEmailError.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_invalidemail_label_title"));
			_txtEmailError.setVisibility(View.VISIBLE);
			// Clearing the text fires the watcher, which disables next again until a valid address
			// is typed.
			_editEmail.setText("");
			_editEmail.requestFocus();
			hideSoftKeyboard(_editEmail);
			return false;
		}
		
		_txtEmailError.setVisibility(View.GONE);
		return true;
	}
	
	private void callPasswordFindAPI(final String userEmail){
		// The keyboard is hidden before the request is sent, so it is already closed when the
		// callback switches fragments or shows a dialog.
		hideSoftKeyboard(_editEmail);
		Profile.requestFindPassword(activity, userEmail,
			new JoypleEventReceiver() {
				@Override
				public void onSuccessEvent(JoypleEvent event, JSONObject result) {
					//비밀번호 찾기 완료 UI로 전환
					JoypleFindPasswordFragment newFragment = new JoypleFindPasswordFragment();
					newFragment.setFragmentType(FragmentType.JOYPLE_FIND_PASSWROD_FINISHED);
					fragmentAware.fragmentSwitch(newFragment);
				}

				@Override
				public void onFailedEvent(JoypleEvent event, int errorCode, String errorMsg) {
					// Every failure clears and refocuses the field, and through the watcher this
					// disables next again.
					_editEmail.setText("");
					_editEmail.requestFocus();
					// Codes -100, -115 and -127 each put a different localized message into the
					// inline error text.
					if( errorCode == -100 ){
						_txtEmailError.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_findpw_notexist_label_title"));
						_txtEmailError.setVisibility(View.VISIBLE);
					}else if( errorCode == -115 ){
						_txtEmailError.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_invalidemail_label_title"));
						_txtEmailError.setVisibility(View.VISIBLE);
					}else if( errorCode == -127 ){
						_txtEmailError.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_findpw_withdraw_label_title"));
						_txtEmailError.setVisibility(View.VISIBLE);
					}else if( errorCode == -141 ){
						// Code -141 and any unlisted code show a dialog instead, each with its own
						// message, and the inline error text keeps its current state.
						AsyncErrorDialog alertDialog = new AsyncErrorDialog(
								getActivity(), LanguageDataAdapter.getInstance().getLocalizeString("errorui_findpw_notcert_label_title"));
						alertDialog.show();
					}else{
						AsyncErrorDialog alertDialog = new AsyncErrorDialog(
								getActivity(), LanguageDataAdapter.getInstance().getLocalizeString("alert_common_errortry_label_title"));
						alertDialog.show();
					}
				}
		});
		
	}
	
}
