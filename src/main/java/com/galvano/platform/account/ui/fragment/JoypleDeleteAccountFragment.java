/*
 * Shows the local user's key with a button that copies it to the clipboard, and a delete button
 * that starts account withdrawal. onCreateView binds the views from rootView and then calls init,
 * which fills the texts and attaches the listeners, so init must run only after every field is
 * bound. One shared click listener tells the two buttons apart by view id. The withdrawal callback
 * either shows an error dialog or, once the session is CLOSED, shows a toast, sets a result on the
 * activity and finishes it.
 */
package com.galvano.platform.account.ui.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.utils.MessageUtils;
import com.galvano.platform.common.utils.ObjectUtils;

public class JoypleDeleteAccountFragment extends BaseFragment {

	private RelativeLayout _btnUserKeyCopy;
	private RelativeLayout _btnDelete;
	private TextView _txtUserKey;
	private TextView _txtUserKeyCopy;
	private TextView _txtDesc;
	private TextView _txtUserKeyLabel;

	/**
	 * One listener serves both buttons by comparing the clicked view's id with each bound field's
	 * id, so it works only after onCreateView has assigned those fields.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int clickId = v.getId();
			if (clickId == _btnUserKeyCopy.getId()) {
				// With no local user the click does nothing at all: nothing is copied and no toast
				// appears.
				if (Profile.getLocalUser() != null) {
					String userKey = Profile.getLocalUser().getUserKey();
					ClipboardManager clipboard = (ClipboardManager) getActivity()
							.getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText(
							"Joyple UserKey Copy", userKey);
					// setPrimaryClip replaces whatever the clipboard held before with the user key
					// as plain text.
					clipboard.setPrimaryClip(clip);
					MessageUtils.toast(getActivity(), "COPYED");
				}
			} else if (clickId == _btnDelete.getId()) {
				Joyple.getInstance().withdraw(getActivity(), new JoypleSession.JoypleStatusCallback() {
					@Override
					public void callback(JoypleSession session, JoypleSession.State status, JoypleException joypleException) {

						// An exception returns before status is read, so a failed withdrawal never
						// finishes the activity.
						if (joypleException != null) {
							new AsyncErrorDialog(getActivity(), LanguageDataAdapter.getInstance().getLocalizeString("joyple_alert_server_status")).show();
							return;
						}

						// States other than CLOSED leave the screen open with no feedback.
						if (status.equals(JoypleSession.State.CLOSED)) {
							MessageUtils.toast(activity, LanguageDataAdapter.getInstance().getLocalizeString("alert_withdraw_end_label_title"));
							// The code 15004 is passed to the calling activity through setResult
							// before finish, so the caller can tell this exit apart from others.
							getActivity().setResult(15004);
							getActivity().finish();
						}

					}
				});
			}
		}
	};

	public JoypleDeleteAccountFragment() {
		
		// Both fields are set in the constructor so they are in place before the base onCreateView
		// runs and supplies rootView.
		this.fragmentType = FragmentType.JOYPLE_DELETE_ACCOUNT;
		this.layoutId = JR.layout("fragment_joyple_delete_account");
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		// If the base call produced no rootView, the fragment finishes and returns null instead of
		// binding views.
		if (rootView == null) {
			finish();
			return null;
		} else {
			_btnUserKeyCopy = (RelativeLayout) rootView
					.findViewById(JR.id("joyple_delete_account_userkey_btn"));
			_btnDelete = (RelativeLayout) rootView
					.findViewById(JR.id("joyple_delete_account_delete_btn"));
			_txtUserKey = (TextView) rootView
					.findViewById(JR.id("joyple_delete_account_userkey_text"));
			_txtUserKeyCopy = (TextView) rootView
					.findViewById(JR.id("joyple_delete_account_userkey_copy_text"));

			_txtDesc = (TextView) rootView.findViewById(JR
					.id("joyple_delete_account_desc_text"));
			_txtUserKeyLabel = (TextView) rootView.findViewById(JR
					.id("joyple_delete_account_number_label"));
			_txtUserKeyLabel.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_profile_userkey_label_title"));

			init();

			return rootView;
		}
	}

	private void init() {

		// The empty default clears the key text when there is no local user, rather than keeping
		// the layout's placeholder.
		String userKey = "";
		if (!ObjectUtils.isEmpty(Profile.getLocalUser())) {
			userKey = Profile.getLocalUser().getUserKey();
		}

		_txtUserKey.setText(userKey);

		SpannableString content = new SpannableString(
				_txtUserKeyCopy.getText());
		// The underline spans the whole copy label, from index 0 to its length, keeping the label
		// text that is already in the layout.
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		_txtUserKeyCopy.setText(content);

		String contactNotice = LanguageDataAdapter.getInstance().getLocalizeString("ui_possible_contact_custmer_support");
		
		String waitNotice = LanguageDataAdapter.getInstance().getLocalizeString("errorui_if_you_unregister_need_wait_seven_days");

		// Builds two bulleted paragraphs separated by a blank line, for example "* A" + "\n\n" +
		// "* B".
		_txtDesc.setText("* " + contactNotice + "\n\n" + "* " + waitNotice);
		
		_btnUserKeyCopy.setOnClickListener(onClickListener);
		_btnDelete.setOnClickListener(onClickListener);

		// The touch listener returns false, so the click still reaches onClickListener. The label
		// turns orange on press and back to white on release or cancel.
		_btnUserKeyCopy.setOnTouchListener(new View.OnTouchListener() {
		     @Override
		     public boolean onTouch(final View v, final MotionEvent event) {
		          switch (event.getAction()) {
		          case MotionEvent.ACTION_DOWN:
		        	   _txtUserKeyCopy.setTextColor(JR.colorData("JoypleOrangeText"));
		               break;
		          case MotionEvent.ACTION_UP:
		          case MotionEvent.ACTION_CANCEL:
		        	   _txtUserKeyCopy.setTextColor(JR.colorData("JoypleWhiteText"));
		               break;
		          }
		          return false;
		     }
		});
		
	}

}
