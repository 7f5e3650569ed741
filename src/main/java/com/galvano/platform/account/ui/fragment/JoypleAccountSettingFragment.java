/*
 * Builds the account settings screen: it shows the local user key and, for the email, Google,
 * Facebook and Apple services, either a linked row or an add row. onCreateView looks up the views
 * and calls init, which underlines two labels, fills the rows and wires one shared click listener
 * and one touch listener. In the account-setting type, setAccountsInfo asks setAddAccountInfo
 * about each entry of SERVICE_LIST, and the per-service layout methods toggle the rows and report
 * whether that service is linked. Add buttons start a link through requestThirdPartyConnect, whose
 * callbacks refresh the rows, set an activity result or show dialogs. The email and password
 * entries switch to other fragments.
 */
package com.galvano.platform.account.ui.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.core.AuthClient;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.model.JoypleService;
import com.galvano.platform.account.model.JoypleUser;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.account.ui.custom.LockableScrollView;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.GalvanoEvent;
import com.galvano.platform.common.GalvanoEventReceiver;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.internal.JoypleDialog;
import com.galvano.platform.common.utils.MessageUtils;

import org.json.JSONObject;

public class JoypleAccountSettingFragment extends BaseFragment
{
    /**
     * Service type keys passed to Profile.getService; the email row is looked up under the
     * "joyple" key.
     */
    private static final String SERVICE_TYPE_EMAIL = "joyple";
    private static final String SERVICE_TYPE_GOOGLE = "google";
    private static final String SERVICE_TYPE_FACEBOOK = "facebook";
    private static final String SERVICE_TYPE_FACEBOOK_CANVAS = "facebook_canvas";
    private static final String SERVICE_TYPE_FACEBOOK_ARCADE = "facebook_arcade";
    private static final String SERVICE_TYPE_APPLE = "sign_in_with_apple";
    /**
     * Order of evaluation in setAccountsInfo. The three Facebook keys share one pair of rows, so
     * whichever of them is found linked first decides what the Facebook rows show.
     */
    private static final String[] SERVICE_LIST = { SERVICE_TYPE_EMAIL, SERVICE_TYPE_GOOGLE, SERVICE_TYPE_FACEBOOK, SERVICE_TYPE_FACEBOOK_CANVAS, SERVICE_TYPE_FACEBOOK_ARCADE, SERVICE_TYPE_APPLE };

    /**
     * Shown in the Facebook row when its service id is empty, and always in the Apple row.
     */
    private static final String NO_INFORMATION = "No info to show up";

    private TextView _txtAccountSettingNumLab;
    private TextView _txtAccountSettingAddLab;
    private TextView _txtAccountSettingConnectLab;
    private TextView _txtChangePassword;

	private LockableScrollView _mainScroll;
	private TextView _txtUserKey	             = null;
	private RelativeLayout _btnUserkeyCopy       = null;
	private RelativeLayout _layoutConnect        = null;
	private RelativeLayout _layoutAdd            = null;
	private RelativeLayout _layoutConnectGoogle  = null;
	private RelativeLayout _btnConnectGoogle     = null;
	private RelativeLayout _layoutConnectFacebook = null;
	private RelativeLayout _btnConnectFacebook   = null;
	private RelativeLayout _layoutConnectEmail   = null;
	private RelativeLayout _btnConnectEmail      = null;
	private RelativeLayout _layoutConnectApple   = null;
	private RelativeLayout _btnConnectApple      = null;
	private RelativeLayout _layoutAddGoogle      = null;
	private RelativeLayout _btnAddGoogle         = null;
	private RelativeLayout _layoutAddFacebook    = null;
	private RelativeLayout _btnAddFacebook       = null;
	private RelativeLayout _layoutAddEmail       = null;
	private RelativeLayout _btnAddEmail          = null;
	private RelativeLayout _layoutAddApple       = null;
	private RelativeLayout _btnAddApple          = null;
	private TextView _txtConnectGoogleAccount    = null;
	private TextView _txtConnectFacebookAccount  = null;
	private TextView _txtConnectEmailAccount    = null;	
	private TextView _txtConnectAppleAccount    = null;
	private TextView _txtUserKeyCopy	         = null;

	/**
	 * Set once a Facebook variant has shown its linked row. Later Facebook variants in the same
	 * pass then count as connected without touching the rows, so an unlinked variant cannot hide
	 * the linked one. Only init resets it.
	 */
	private boolean _isSettingFacebook = false;

    /**
     * Email id recorded by layoutEmailAccounts, empty when email is not linked. It is handed to
     * the change-password fragment and stays null until that method runs, which it never does on
     * the guest path.
     */
    private String _emailAccount;

	public JoypleAccountSettingFragment()
	{
        // init branches on fragmentType, so any other type must be set before the view is created.
        fragmentType = FragmentType.JOYPLE_ACCOUNT_SETTING;
		layoutId = JR.layout("fragment_joyple_account_settings");
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The base call is what leaves rootView set; the null check below relies on it.
        super.onCreateView(inflater, container, savedInstanceState);

        // Without a root view there is nothing to bind, so the fragment closes itself instead of
        // dereferencing null views.
        if(rootView == null)
        {
            finish();
            return null;
        }

        _txtAccountSettingNumLab = (TextView) rootView.findViewById(JR.id("joyple_account_setting_number_label"));
        _txtAccountSettingNumLab.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_profile_userkey_label_title"));

        _txtAccountSettingAddLab = (TextView) rootView.findViewById(JR.id("joyple_account_setting_add_label"));
        _txtAccountSettingAddLab.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_link_link_now"));

        _txtAccountSettingConnectLab = (TextView) rootView.findViewById(JR.id("joyple_account_setting_connect_label"));
        _txtAccountSettingConnectLab.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_link_already_linked"));

        _txtChangePassword = (TextView) rootView.findViewById(JR.id("joyple_account_connect_email_change_pwd"));
        _txtChangePassword.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_email_change_password"));

		_mainScroll               = (LockableScrollView)rootView.findViewById(JR.id("joyple_account_setting_scroll"));

		_txtUserKey				  = (TextView)rootView.findViewById(JR.id("joyple_account_setting_userkey"));
		_btnUserkeyCopy			  = (RelativeLayout)rootView.findViewById(JR.id("joyple_account_setting_userkey_copy_btn"));
		
		_layoutConnect		      = (RelativeLayout)rootView.findViewById(JR.id("joyple_account_setting_connect_layout"));
		_layoutAdd		          = (RelativeLayout)rootView.findViewById(JR.id("joyple_account_setting_add_layout"));
		_layoutConnectGoogle      = (RelativeLayout)rootView.findViewById(JR.id("joyple_account_connect_google_layout"));
		_layoutConnectFacebook    = (RelativeLayout)rootView.findViewById(JR.id("joyple_account_connect_facebook_layout"));
		_layoutConnectEmail    = (RelativeLayout)rootView.findViewById(JR.id("joyple_account_connect_email_layout"));
		_layoutConnectApple      = (RelativeLayout)rootView.findViewById(JR.id("joyple_account_connect_apple_layout"));
		
		_layoutAddGoogle	      = (RelativeLayout)rootView.findViewById(JR.id("joyple_account_add_google_layout"));
		_layoutAddFacebook	      = (RelativeLayout)rootView.findViewById(JR.id("joyple_account_add_facebook_layout"));
		_layoutAddEmail	      = (RelativeLayout)rootView.findViewById(JR.id("joyple_account_add_email_layout"));
		_layoutAddApple	      = (RelativeLayout)rootView.findViewById(JR.id("joyple_account_add_apple_layout"));
		
		_btnConnectGoogle		  = (RelativeLayout)rootView.findViewById(JR.id("joyple_account_connect_google_btn"));
		_btnConnectFacebook		  = (RelativeLayout)rootView.findViewById(JR.id("joyple_account_connect_facebook_btn"));
		_btnConnectEmail		      = (RelativeLayout)rootView.findViewById(JR.id("joyple_account_connect_email_btn"));
		_btnConnectApple		      = (RelativeLayout)rootView.findViewById(JR.id("joyple_account_connect_apple_btn"));

		_btnAddGoogle		      = (RelativeLayout)rootView.findViewById(JR.id("joyple_account_add_google_btn"));
		_btnAddFacebook		      = (RelativeLayout)rootView.findViewById(JR.id("joyple_account_add_facebook_btn"));
		_btnAddEmail		      = (RelativeLayout)rootView.findViewById(JR.id("joyple_account_add_email_btn"));
		_btnAddApple		      = (RelativeLayout)rootView.findViewById(JR.id("joyple_account_add_apple_btn"));

		_txtUserKeyCopy 		  = (TextView)rootView.findViewById(JR.id("joyple_account_setting_userkey_text"));
		_txtConnectGoogleAccount  = (TextView)rootView.findViewById(JR.id("joyple_account_connect_google_account"));
		_txtConnectFacebookAccount= (TextView)rootView.findViewById(JR.id("joyple_account_connect_facebook_account"));
		_txtConnectEmailAccount= (TextView)rootView.findViewById(JR.id("joyple_account_connect_email_account"));
		_txtConnectAppleAccount= (TextView)rootView.findViewById(JR.id("joyple_account_connect_apple_account"));

		// Runs after the localized labels are set, because init underlines whatever text a label
		// holds at that moment.
		init();
		
		return rootView;
	}

	private void init()
	{
		_isSettingFacebook = false;
		
		// Scrolling is switched on explicitly each time the view is built.
		_mainScroll.setScrollingEnabled(true);

		// Underlines the copy label's whole text, from index 0 to its length; the label keeps its
		// layout text.
		SpannableString content = new SpannableString(_txtUserKeyCopy.getText());
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		_txtUserKeyCopy.setText(content);

        // This wraps the localized change-password string set in onCreateView, not the layout
        // default.
        SpannableString changeContent = new SpannableString(_txtChangePassword.getText());
        changeContent.setSpan(new UnderlineSpan(), 0, changeContent.length(), 0);
        _txtChangePassword.setText(changeContent);

		// Any type other than account setting, such as the guest link type, takes the guest path,
		// which never fills the linked section.
		if(fragmentType == FragmentType.JOYPLE_ACCOUNT_SETTING)
		{
			//로컬유저 및 서비스 연결정보 가져오기
			setAccountsInfo();		
		}
		else
			setAccountsInfoWithGuest();

		// Only these two underlined labels recolor on press; the listener returns false, so the
		// click listeners below still fire.
		_btnUserkeyCopy.setOnTouchListener(onTouchListener);
        _txtChangePassword.setOnTouchListener(onTouchListener);

		_btnUserkeyCopy.setOnClickListener(onClickListener);
		_btnConnectGoogle.setOnClickListener(onClickListener);
		_btnConnectFacebook.setOnClickListener(onClickListener);
		_btnConnectEmail.setOnClickListener(onClickListener);
		_btnConnectApple.setOnClickListener(onClickListener);
		_btnAddGoogle.setOnClickListener(onClickListener);
		_btnAddFacebook.setOnClickListener(onClickListener);
        _btnAddEmail.setOnClickListener(onClickListener);
		_btnAddApple.setOnClickListener(onClickListener);
        _txtChangePassword.setOnClickListener(onClickListener);
	}

    /**
     * Fills the user key and every service row, then shows each section only when at least one
     * service belongs in it.
     */
    private void setAccountsInfo() {
        JoypleUser localUser = Profile.getLocalUser();
        // With no local user the key field is left empty.
        String userKey = (localUser != null) ? localUser.getUserKey() : "";
        _txtUserKey.setText(userKey);

        boolean existConnectService = false;
        boolean existAddService = false;

        for(int i = 0; i < SERVICE_LIST.length; i++) {
            String serviceName = SERVICE_LIST[i];
            // A second setAddAccountInfo call runs only when the first did not return CONNECTED.
            // ADD sets the add flag; NOT_SUPPORTED sets neither.
            if(setAddAccountInfo(serviceName) == ConnectServiceState.CONNECTED) {
                existConnectService = true;
            } else if (setAddAccountInfo(serviceName) == ConnectServiceState.ADD) {
                existAddService = true;
            }
        }

        // Example: email linked, Google disabled, Facebook and Apple unlinked gives
        // existConnectService true and existAddService true, so both sections show.
        if (existConnectService) _layoutConnect.setVisibility(View.VISIBLE);
        else                      _layoutConnect.setVisibility(View.GONE);

        if (existAddService) _layoutAdd.setVisibility(View.VISIBLE);
        else                  _layoutAdd.setVisibility(View.GONE);
    }

    /**
     * Result of setAddAccountInfo for one service key, used only to decide which sections appear.
     */
    enum ConnectServiceState {
        NOT_SUPPORTED,
        CONNECTED,
        ADD,
    }

    /**
     * Reads the profile entry for one service key, updates that service's rows and reports its
     * state. A missing entry counts as not linked (connectCheck 0). A disabled provider hides both
     * its rows and returns NOT_SUPPORTED. Anything not shown as linked falls through to ADD. For
     * example, "google" with its provider enabled and isConnected() == 0 shows the add row and
     * returns ADD.
     */
    private ConnectServiceState setAddAccountInfo(String serviceType) {
        JoypleService joypleService = Profile.getService(serviceType);

        int connectCheck = 0;
        String serviceId = "";

        if (joypleService != null) {
            connectCheck = joypleService.isConnected();
            // The service id is kept only when connectCheck is exactly 1; any other value leaves
            // it empty.
            serviceId = (connectCheck == 1) ? joypleService.getServiceId() : "";
        }

        // Email has no provider check, so an unlinked email falls through every later test and
        // ends as ADD.
        if(serviceType.equals(SERVICE_TYPE_EMAIL) && layoutEmailAccounts(connectCheck, serviceId)) {
            return ConnectServiceState.CONNECTED;
        }

        if (serviceType.equals(SERVICE_TYPE_GOOGLE)) {
            if(!Joyple.getInstance().enableAuthProvider(AuthType.GOOGLE)) {
                _layoutConnectGoogle.setVisibility(View.GONE);
                _layoutAddGoogle.setVisibility(View.GONE);
                return ConnectServiceState.NOT_SUPPORTED;
            }

            if(layoutGoogleAccounts(connectCheck, serviceId)) {
                return ConnectServiceState.CONNECTED;
            }
        }

        // All three Facebook keys check the same FACEBOOK provider and drive the same pair of
        // rows.
        if(serviceType.equals(SERVICE_TYPE_FACEBOOK) || serviceType.equals(SERVICE_TYPE_FACEBOOK_CANVAS) || serviceType.equals(SERVICE_TYPE_FACEBOOK_ARCADE)) {
            if(!Joyple.getInstance().enableAuthProvider(AuthType.FACEBOOK)) {
                _layoutConnectFacebook.setVisibility(View.GONE);
                _layoutAddFacebook.setVisibility(View.GONE);
                return ConnectServiceState.NOT_SUPPORTED;
            }

            if(layoutFacebookAccounts(connectCheck, serviceId)) {
                return ConnectServiceState.CONNECTED;
            }
        }

        if(serviceType.equals(SERVICE_TYPE_APPLE)) {
            if (!Joyple.getInstance().enableAuthProvider(AuthType.APPLE)) {
                _layoutConnectApple.setVisibility(View.GONE);
                _layoutAddApple.setVisibility(View.GONE);
                return ConnectServiceState.NOT_SUPPORTED;
            }

            if (layoutAppleAccounts(connectCheck, serviceId)) {
                return ConnectServiceState.CONNECTED;
            }
        }

        // Reached for unlinked enabled services and for keys matched by no branch.
        return ConnectServiceState.ADD;
    }

	/**
	 * Guest view: the linked section is hidden and the add section shown regardless of profile
	 * state. Only Google and Facebook are hidden when disabled; the Apple and email rows keep the
	 * visibility the layout gives them.
	 */
	private void setAccountsInfoWithGuest()
	{
		_layoutConnect.setVisibility(View.GONE);
		_layoutAdd.setVisibility(View.VISIBLE);
        
		JoypleUser localUser = Profile.getLocalUser();
		String userKey = (localUser != null) ? localUser.getUserKey() : "";
		
		_txtUserKey.setText(userKey);
        
		if(!Joyple.getInstance().enableAuthProvider(AuthType.GOOGLE))
		{
			_layoutConnectGoogle.setVisibility(View.GONE);
			_layoutAddGoogle.setVisibility(View.GONE);			
		}

		if(!Joyple.getInstance().enableAuthProvider(AuthType.FACEBOOK))
		{
			_layoutConnectFacebook.setVisibility(View.GONE);
			_layoutAddFacebook.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows the linked row with the account id when connectCheck is 1, otherwise the add row;
	 * returns true only in the linked case.
	 */
	private boolean layoutGoogleAccounts(int connectCheck, String serviceId)
	{
		boolean bConnect = false;
		
		if		     (connectCheck == 1) ///< 구글 연결시
		{
			_layoutConnectGoogle.setVisibility(View.VISIBLE);
			_layoutAddGoogle.setVisibility(View.GONE);
			_txtConnectGoogleAccount.setText(serviceId);
			
			bConnect = true;
		}
		else
		{
			_layoutConnectGoogle.setVisibility(View.GONE);
			_layoutAddGoogle.setVisibility(View.VISIBLE);
		}
		
		return bConnect;
	}
	
	/**
	 * A true _isSettingFacebook short-circuits to true without changing any view, so a later
	 * unlinked variant cannot switch the rows back to "add".
	 */
	private boolean layoutFacebookAccounts(int connectCheck, String serviceId)
	{
		boolean bConnect = false;

		if		     (_isSettingFacebook)
		{
			bConnect = true;
		}
		else if (connectCheck == 1)
		{
			_isSettingFacebook = true;
			_layoutConnectFacebook.setVisibility(View.VISIBLE);
			_layoutAddFacebook.setVisibility(View.GONE);

			// An empty id, which is also what setAddAccountInfo passes when no id was read, falls
			// back to NO_INFORMATION.
			if    (!serviceId.isEmpty() && serviceId.length() > 0) 
				_txtConnectFacebookAccount.setText(serviceId);
			else
				_txtConnectFacebookAccount.setText(NO_INFORMATION);
			
			bConnect = true;
		}
		else
		{
			_layoutConnectFacebook.setVisibility(View.GONE);
			_layoutAddFacebook.setVisibility(View.VISIBLE);
		}
		
		return bConnect;
	}
	
    /**
     * The Apple row never shows the service id; the linked row always reads NO_INFORMATION.
     */
    private boolean layoutAppleAccounts(int connectCheck, String serviceId)
    {
        boolean bConnect = false;

        if     (connectCheck == 1)
        {
            _layoutConnectApple.setVisibility(View.VISIBLE);
            _layoutAddApple.setVisibility(View.GONE);

            _txtConnectAppleAccount.setText(NO_INFORMATION);

            bConnect = true;
        }
        else
        {
            _layoutConnectApple.setVisibility(View.GONE);
            _layoutAddApple.setVisibility(View.VISIBLE);
        }

        return bConnect;
    }

	/**
	 * Records serviceId in _emailAccount before branching, so an unlinked email leaves it empty
	 * rather than keeping a stale value.
	 */
	private boolean layoutEmailAccounts(int connectCheck, String serviceId)
	{
		boolean bConnect = false;

        _emailAccount = serviceId;
        
		if		     (connectCheck == 1)
		{
			_layoutConnectEmail.setVisibility(View.VISIBLE);
			_layoutAddEmail.setVisibility(View.GONE);

			_txtConnectEmailAccount.setText(serviceId);
			
			bConnect = true;
		}
		else
		{
			_layoutConnectEmail.setVisibility(View.GONE);
			_layoutAddEmail.setVisibility(View.VISIBLE);
		}
		
		return bConnect;
	}	

	/**
	 * Links the given provider to the current account, then reloads the profile services so the
	 * rows reflect the new link.
	 */
	private void requestThirdPartyConnect(final AuthType authType)
	{		
		// Turns off the auth client's own link-error dialog flag, leaving error display to
		// failed() below.
		AuthClient.getInstance(authType.getLoginType()).setShowThirdPartyLinkErrorDialog(false);
		
		Joyple.getInstance().linkServiceWithAuthType(activity, authType, new AuthClient.ThirdConnectServiceCallback()
		{
			@Override
			public void success(JSONObject jsonData)
			{
				// The profile reload decides what follows: the setting screen redraws its rows,
				// and any other type returns a result to the activity.
				Profile.requestProfileUserInfoServices(getActivity(), new JoypleEventReceiver()
				{					
					@Override
					public void onSuccessEvent(JoypleEvent joypleEvent, JSONObject jsonData)
					{
						if(fragmentType == FragmentType.JOYPLE_ACCOUNT_SETTING)
						{
							setAccountsInfo();
						}
						else
						{
							// The activity gets result 15010 and the fragment closes.
							getActivity().setResult(15010);
							finish();
						}
					}
					
					@Override
					public void onFailedEvent(JoypleEvent joypleEvent, int errorCode, String errorMsg)
					{
						// The link itself succeeded, so the screen goes on as after a refresh.
						onSuccessEvent(joypleEvent, null);
					}
				});
			}
			
			@Override
			public void failed(int errorCode, String errorMsg)
			{
				// Code -501 ends the callback with no dialog and no result.
				if (errorCode == -501)
					return;

				// Codes -121 and -122 take their own path; every other code gets the server status
				// dialog.
				if (errorCode == -121 || errorCode == -122)
				{
					if (fragmentType != FragmentType.JOYPLE_ACCOUNT_SETTING)
					{
						new AsyncErrorDialog(getActivity(), LanguageDataAdapter.getInstance().getLocalizeString("errorui_account_connected_label_title")).show();
					}
					else
					{
						// With this game flag false, the error goes back to the activity as result
						// 15019, carrying an "error" bundle with the code and message.
						if (GameInfoManager.GetInstance().IsUIAccountLinkByDuplicate() == false)
						{
							Intent i = new Intent();
							Bundle b = new Bundle();
							b.putInt("errorCode", errorCode);
							b.putString("errorMsg", errorMsg);
							i.putExtra("error", b);
							getActivity().setResult(15019, i);
							getActivity().finish();
						}
						else
						{
							// With the flag set, the account is checked first. A dup_type of 2
							// offers the duplication dialog; any other value shows the
							// already-connected error.
							Joyple.getInstance().requestVerityAccount(getActivity(), new GalvanoEventReceiver()
							{
								@Override
								public void onSuccessEvent(GalvanoEvent galvanoEvent, JSONObject jsonData)
								{
									if (jsonData.optInt("dup_type") == 2) 
									{
										showLinkDialog(jsonData);
									}
									else
									{
										new AsyncErrorDialog(activity, LanguageDataAdapter.getInstance().getLocalizeString("errorui_account_connected_label_title")).show();
									}
								}
								
								@Override
								public void onFailedEvent(GalvanoEvent galvanoEvent, int errorCode, String errorMsg)
								{
									new AsyncErrorDialog(getActivity(), 
											LanguageDataAdapter.getInstance().getLocalizeString("joyple_alert_server_status")).show();
								}
							});
						}
					}
				}
				else
				{
					new AsyncErrorDialog(getActivity(), LanguageDataAdapter.getInstance().getLocalizeString("joyple_alert_server_status")).show();
				}
			}
		});
	}

    /**
     * Duplication dialog. Confirming returns the check response to the activity as result 15009
     * and finishes it; declining leaves the screen as it is.
     */
    private void showLinkDialog(final JSONObject jsonData)
    {
        String guideText = LanguageDataAdapter.getInstance().getLocalizeString("alert_duplication_account_guide_label_text");
        String selectText = LanguageDataAdapter.getInstance().getLocalizeString("alert_duplication_account_select_label_text");
        String smallGuideText = LanguageDataAdapter.getInstance().getLocalizeString("alert_duplication_account_small_guide_label_text");

        JoypleDialog.Builder builder = new JoypleDialog.Builder(getActivity());

        builder.setTitle(LanguageDataAdapter.getInstance().getLocalizeString("alert_duplication_account_head_label_title"));
        // Body text is the guide line, the select line, a blank line, then the small guide line.
        builder.setMainContent(guideText + "\n" + selectText + "\n\n" + smallGuideText);

        builder.setPositiveButton(null, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent i = new Intent();
                // A null response is sent as an empty string, so the "data" extra is always
                // present.
                i.putExtra("data", jsonData == null ? "" : jsonData.toString());

                getActivity().setResult(15009, i);
                getActivity().finish();
            }
        }).setNegativeButton(null, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                return;
            }
        });

        builder.create().show();
    }

	private void requestDisconnectService(final AuthType authType)
	{
	}
	
	/**
	 * Picks the action by comparing view ids, so each bound button needs a distinct id for its
	 * branch to be reached.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int id = v.getId();
			
			if       (id == _btnUserkeyCopy.getId())
			{
				// With no local user the copy does nothing.
				if(Profile.getLocalUser() == null)
					return;
				
				String userKey = Profile.getLocalUser().getUserKey();
			    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			    ClipData clip = ClipData.newPlainText("Joyple UserKey Copy", userKey);
			    clipboard.setPrimaryClip(clip);
				MessageUtils.toast(getActivity(), "COPYED");			     
			}
			else if (id == _btnConnectGoogle.getId())
			{
				requestDisconnectService(AuthType.GOOGLE);
			}
			else if (id == _btnConnectFacebook.getId())
			{
				requestDisconnectService(AuthType.FACEBOOK);
			}
			else if (id == _btnConnectApple.getId())
			{
			    requestDisconnectService(AuthType.APPLE);
			}
            else if (id == _btnConnectEmail.getId())
            {
                requestDisconnectService(AuthType.JOYPLE);
            }
			else if (id == _btnAddGoogle.getId())
			{
				// In the guest link type the session is restored from token info before linking;
				// each add branch repeats this.
				if(fragmentType == FragmentType.JOYPLE_GUEST_ACCOUNT_LINK_UI)
				{
					JoypleSession.restoreSessionByTokenInfo();
				}
				
				requestThirdPartyConnect(AuthType.GOOGLE);
			}
	        else if (id == _btnAddFacebook.getId())
			{
				if(fragmentType == FragmentType.JOYPLE_GUEST_ACCOUNT_LINK_UI)
				{
					JoypleSession.restoreSessionByTokenInfo();
				}
				
				requestThirdPartyConnect(AuthType.FACEBOOK);
			}			
			else if (id == _btnAddApple.getId())
			{
				if(fragmentType == FragmentType.JOYPLE_GUEST_ACCOUNT_LINK_UI)
				{
					JoypleSession.restoreSessionByTokenInfo();
				}
			    
			    requestThirdPartyConnect(AuthType.APPLE);
			}
            else if (id == _btnAddEmail.getId())
            {                                        
                // Email linking opens the enroll form and passes along the current screen type.
                JoypleRegisterNEnrollFragment registerEnrollFragment = new JoypleRegisterNEnrollFragment();
                registerEnrollFragment.setFragmentType(FragmentType.JOYPLE_ENROLL);
                registerEnrollFragment.setMainFragmentType(fragmentType);
                fragmentAware.fragmentSwitch(registerEnrollFragment);
            } else if (id == _txtChangePassword.getId()) {
                JoypleChangePasswordFragment changePasswordFragment = new JoypleChangePasswordFragment();
                Bundle bundle = new Bundle();
                // Passes the email id recorded when the email row was laid out.
                bundle.putString(JoypleChangePasswordFragment.EMAIL_ACCOUNT, _emailAccount);
                changePasswordFragment.setArguments(bundle);

                fragmentAware.fragmentSwitch(changePasswordFragment);
            }
		}
	};

	/**
	 * Gives the two underlined labels a pressed color: orange on touch down, white on release or
	 * cancel.
	 */
	private View.OnTouchListener onTouchListener = new View.OnTouchListener()
	{	
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			int id = v.getId();
			
			switch (event.getAction())
			{
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				
				if       (id == _btnUserkeyCopy.getId())
					_txtUserKeyCopy.setTextColor(JR.colorData("JoypleWhiteText"));
				else if (id == _txtChangePassword.getId())
					_txtChangePassword.setTextColor(JR.colorData("JoypleWhiteText"));
				break;
			case MotionEvent.ACTION_DOWN:
				
				if       (id == _btnUserkeyCopy.getId())
					_txtUserKeyCopy.setTextColor(JR.colorData("JoypleOrangeText"));
				else if (id == _txtChangePassword.getId())
					_txtChangePassword.setTextColor(JR.colorData("JoypleOrangeText"));
				break;
			}
			// Returning false leaves the event unconsumed, so the click listener still receives
			// the tap.
			return false;
		}
	};
}
