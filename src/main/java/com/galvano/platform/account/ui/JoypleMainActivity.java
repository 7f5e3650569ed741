/*
 * Hosts the account screens (login or account switch, account settings, guest account link, and
 * account deletion) as fragments under a shared title bar with a slide-out menu. onCreate builds
 * the slide menu layout, localizes the menu labels and calls init, which reads the requested UI
 * type from the intent and adds the matching root fragment. Fragments report back through the
 * FragmentAware callbacks, which update the back button, menu button and title. fragmentPushBack
 * is the single back path for the on-screen back button and the system back key, and finishes the
 * activity once the back stack is empty.
 */
package com.galvano.platform.account.ui;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.Joyple;
import com.galvano.platform.account.api.ui.Application;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.core.JoypleUIType;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentAware;
import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.account.ui.common.JoypleActivity;
import com.galvano.platform.account.ui.custom.SlideMenu;
import com.galvano.platform.account.ui.fragment.JoypleAccountSettingFragment;
import com.galvano.platform.account.ui.fragment.JoypleDeleteAccountFragment;
import com.galvano.platform.account.ui.fragment.JoypleLoginFragment;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.JoypleActivityHelper;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.internal.JoypleLoadingManager;
import com.galvano.platform.common.policy.JoyplePolicyInfo;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.policy.PolicyType;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.webview.JoypleWebViewManager;

import java.util.List;

import org.json.JSONObject;

public class JoypleMainActivity extends JoypleActivity implements FragmentAware
{
	private static String TAG	= JoypleUtil.GetClassTagName(JoypleMainActivity.class);
	
	/**
	 * Type of the root fragment chosen in init; fragmentPushBack restores its title on returning
	 * to the root, and the help entry checks it to pick the customer-service call.
	 */
	private FragmentType		mMainFragmentType;
	/**
	 * Screen mode from the intent extras, defaulting to LOGIN_UI; it picks the root fragment, the
	 * login-versus-switch title and whether the menu button comes back after popping to the root.
	 */
	private JoypleUIType        mUiType;
	private RelativeLayout		mMainBackground;
	private RelativeLayout		mMainLayout;
	private RelativeLayout		mBtnBack;
	private RelativeLayout		mBtnMenu;
	private RelativeLayout		mBtnClose;
	private RelativeLayout		mLayoutGames;
	
	private ImageButton			mBtnGames;
	private ImageButton			mBtnCommunity;
	private ImageButton			mBtnHelp;
	private ImageButton			mBtnClauses;
	private ImageButton			mBtnDelete;

	private TextView			mTxtTitle;
	private TextView			mTxtGames;
	private TextView			mTxtCommunity;
	private TextView			mTxtHelp;
	private TextView			mTxtClauses;
	private TextView			mTxtDelete;
	
	private View				mDecorView;
	/**
	 * System UI flags read once in onCreate and re-applied with the decor view whenever the window
	 * regains focus.
	 */
	private int					mUiOption;
	
	private SlideMenu			mSlidingMenu;

	/**
	 * Finishes at once and skips all view setup when the shared main context is missing, so init
	 * never runs in that case.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (GameInfoManager.GetInstance().GetMainContext() == null)
		{
			Log.d(TAG, "Galvano.getStaticContext() is null");
			finish();
			
			return;
		}
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		mDecorView  = getWindow().getDecorView();
		mUiOption = getWindow().getDecorView().getSystemUiVisibility();
		
		JoypleUtil.hideSoftHomeKey(mDecorView, mUiOption);
		
		// The content view must be set before the findViewById lookups below, since every view
		// comes from the inflated base layout or its attached menu.
		setContentView(getViewWithCustomMenu());
		setContentViewId(JR.id("joyple_main_content"));
		
		mMainBackground	= (RelativeLayout)findViewById(JR.id("joyple_main_background"));
		mMainLayout		= (RelativeLayout)findViewById(JR.id("joyple_main_layout"));
		mBtnBack		= (RelativeLayout)findViewById(JR.id("joyple_main_pre_btn"));
		mBtnMenu		= (RelativeLayout)findViewById(JR.id("joyple_menu_btn"));
		mBtnClose		= (RelativeLayout)findViewById(JR.id("joyple_main_close_btn"));
		mLayoutGames	= (RelativeLayout)findViewById(JR.id("joyple_menu_game_layout"));
		
		mBtnGames		= (ImageButton)findViewById(JR.id("joyple_menu_game_btn"));
		mBtnCommunity	= (ImageButton)findViewById(JR.id("joyple_menu_community_btn"));
		mBtnHelp        = (ImageButton)findViewById(JR.id("joyple_menu_help_btn"));
		mBtnClauses		= (ImageButton)findViewById(JR.id("joyple_menu_clauses_btn"));
		mBtnDelete        = (ImageButton)findViewById(JR.id("joyple_menu_delete_btn"));
		
		mTxtTitle		= (TextView)findViewById(JR.id("joyple_main_title_text"));
		mTxtGames		= (TextView)findViewById(JR.id("joyple_menu_game_text"));
		mTxtCommunity	= (TextView)findViewById(JR.id("joyple_menu_community_text"));
		mTxtHelp		= (TextView)findViewById(JR.id("joyple_menu_help_text"));
		mTxtClauses		= (TextView)findViewById(JR.id("joyple_menu_clauses_text"));
		mTxtDelete		= (TextView)findViewById(JR.id("joyple_menu_delete_text"));
		
		// Russian uses the English menu labels
		if (GameInfoManager.GetInstance().GetJoypleLanguage().equals("ru"))
		{
			mTxtGames.setText(LanguageDataAdapter.getInstance().GetLocalizeStringWithLanguageCode("ui_see_more_galvano_games", "en"));
			mTxtCommunity.setText(LanguageDataAdapter.getInstance().GetLocalizeStringWithLanguageCode("ui_see_more_community", "en"));
			mTxtHelp.setText(LanguageDataAdapter.getInstance().GetLocalizeStringWithLanguageCode("ui_see_more_game_customer_support", "en"));
			mTxtClauses.setText(LanguageDataAdapter.getInstance().GetLocalizeStringWithLanguageCode("ui_see_more_term_of_use", "en"));
			mTxtDelete.setText(LanguageDataAdapter.getInstance().GetLocalizeStringWithLanguageCode("ui_see_more_delete_platform_account", "en"));
		}
		else
		{
			mTxtGames.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_see_more_galvano_games"));
			mTxtCommunity.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_see_more_community"));
			mTxtHelp.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_see_more_game_customer_support"));
			mTxtClauses.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_see_more_term_of_use"));
			mTxtDelete.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_see_more_delete_platform_account"));
		}

		init();
	}

	/**
	 * The hidden system-bar state is applied again on each regain of focus, not just once in
	 * onCreate.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		if (hasFocus)
			JoypleUtil.hideSoftHomeKey(mDecorView, mUiOption);
	}

	/**
	 * Inflates the base layout and attaches the menu layout to its slide menu, which owns open and
	 * close state for the menu button and back handling.
	 */
	private View getViewWithCustomMenu()
	{
		View base = getLayoutInflater().inflate(JR.layout("joyple_main"), null);
		mSlidingMenu = (SlideMenu)base.findViewById(JR.id("joyple_main_base"));

		// The slide menu is given as parent only for layout parameters; attachToRoot is false
		// because setMenu adds the view.
		View menu = getLayoutInflater().inflate(JR.layout("joyple_menu"), mSlidingMenu, false);
		mSlidingMenu.setMenu(menu);

		return base;
	}
	
	/**
	 * Wires listeners, hides the back button until a layered fragment starts, applies the shared
	 * background image if one is set, and adds the root fragment for the requested UI type.
	 */
	private void init()
	{
		mMainBackground.setOnClickListener(onClickListener);
		mBtnBack.setOnClickListener(onClickListener);
		mBtnMenu.setOnClickListener(onClickListener);
		mBtnClose.setOnClickListener(onClickListener);
		
		mBtnDelete.setOnClickListener(onClickListener);
		mBtnGames.setOnClickListener(onClickListener);
		mBtnCommunity.setOnClickListener(onClickListener);
		mBtnHelp.setOnClickListener(onClickListener);
		mBtnClauses.setOnClickListener(onClickListener);
		
		mBtnDelete.setOnTouchListener(onTouchListener);
		mBtnGames.setOnTouchListener(onTouchListener);
		mBtnCommunity.setOnTouchListener(onTouchListener);
		mBtnHelp.setOnTouchListener(onTouchListener);
		mBtnClauses.setOnTouchListener(onTouchListener);
		
		mBtnBack.setVisibility(View.INVISIBLE);

		if (GameInfoManager.GetInstance().IsChinaBuild())
		{
			// China builds drop the whole games row, button and label together.
			mLayoutGames.setVisibility(View.GONE);
		}
		
		mUiType = JoypleUIType.LOGIN_UI;
		
		Bundle bundle = getIntent().getExtras();
		
		// Without extras the mode stays LOGIN_UI; with extras but no key, 0 is passed to
		// JoypleUIType.valueOf.
		if (bundle != null)
			mUiType = JoypleUIType.valueOf(bundle.getInt("joyple_main_ui_type", 0));
		
		if (Application.backgroundImage != null)
		{
			BitmapDrawable drawable = new BitmapDrawable(getResources(), Application.backgroundImage);
			
			// setBackground exists only from API 16, so older devices use the deprecated
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				mMainBackground.setBackground(drawable);
			}
			else
			{
				mMainBackground.setBackgroundDrawable(drawable);
			}
		}
		
		switch (mUiType)
		{
			case LOGIN_UI:
			// Both modes show the login fragment; the title still differs, since setMainTitle
			// checks mUiType for JOYPLE_LOGIN.
			case SWITCH_ACCOUNT_UI:
			{
				JoypleLoginFragment fragment = new JoypleLoginFragment();
				// The login fragment supplies its own type, while the two settings branches below
				// set it explicitly on a shared fragment class.
				mMainFragmentType = fragment.getFragmentType();
				setMainTitle(mMainFragmentType);
				addFragment(fragment);
			} break;
			
			case ACCOUNT_SETTING_UI :
			{
				mBtnMenu.setVisibility(View.VISIBLE);
				
				JoypleAccountSettingFragment fragment = new JoypleAccountSettingFragment();
				fragment.setFragmentType(FragmentType.JOYPLE_ACCOUNT_SETTING);
				mMainFragmentType = FragmentType.JOYPLE_ACCOUNT_SETTING;
				setMainTitle(mMainFragmentType);
				addFragment(fragment);
			} break;
			
			case GUEST_ACCOUNT_LINK_UI :
			{	
				mBtnMenu.setVisibility(View.VISIBLE);
				
				// Guest link mode hides the delete entry in the menu, both button and label.
				mBtnDelete.setVisibility(View.GONE);
				mTxtDelete.setVisibility(View.GONE);
				
				JoypleAccountSettingFragment fragment = new JoypleAccountSettingFragment();
				fragment.setFragmentType(FragmentType.JOYPLE_GUEST_ACCOUNT_LINK_UI);
				mMainFragmentType = FragmentType.JOYPLE_GUEST_ACCOUNT_LINK_UI;
				setMainTitle(mMainFragmentType);
				addFragment(fragment);
			} break;
		}
	}

	/**
	 * Single click handler that dispatches on view id to each button's action.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			int vId = v.getId();

			if (vId == mMainBackground.getId())
			{
				hideSoftKeyboard(mMainBackground);
			}
			else if (vId == mBtnBack.getId())
			{
				fragmentPushBack();
			}
			else if (vId == mBtnMenu.getId())
			{
				if (mSlidingMenu.isShowMenu())
				{
					mSlidingMenu.closeMenu();
				}
				else
				{
					mSlidingMenu.openMenu();
				}
			}
			else if (vId == mBtnClose.getId())
			{
				// Same result code and finish as fragmentPushBack uses when the back stack is
				// empty.
				setResult(15012);
				finish();
			}
			else if (vId == mBtnGames.getId())
			{
				// The base URL already carries a query string, which is why getUrlWithLanguage
				// appends with "&".
				String url        = getUrlWithLanguage("http://games.example/?platform=Y");
				String titleText  = LanguageDataAdapter.getInstance().getLocalizeString("ui_joycitygame_joycitygame_top_title");
				
				JoypleWebViewManager.getInstance().showWebView(JoypleMainActivity.this, true, url, titleText, null);
			}
			else if (vId == mBtnCommunity.getId())
			{
				// The community URL is fetched asynchronously; the web view opens only on success,
				// and a failed result shows nothing.
				GameInfoManager.GetInstance().RequestCommunityUrl(new JoypleResultCallback<String>()
				{
					@Override
					public void onResult(JoypleResult<String> result)
					{
						if(result.isSuccess())
						{
							String url 		  = result.getContent();
							boolean showTitle = false;
							
							Joyple.Common.ShowWebview(JoypleMainActivity.this, showTitle, url, null);
						}
					}
				});
			}
			else if (vId == mBtnHelp.getId())
			{
				// On the account settings root, nickname, server name and user fields from the
				// core account singleton go to customer service; every other mode uses the shorter
				// overload.
				if (mMainFragmentType == FragmentType.JOYPLE_ACCOUNT_SETTING)
				{
					String nickName   = com.galvano.platform.account.core.Joyple.getInstance().getNickName();
					String serverName = com.galvano.platform.account.core.Joyple.getInstance().getServerName();
					String userFields = com.galvano.platform.account.core.Joyple.getInstance().getUserFields();
					
					com.galvano.platform.account.core.Joyple.getInstance().showCustomerServiceByUI(JoypleMainActivity.this, nickName, serverName, userFields, new JoypleResultCallback<Void>() {
						@Override
						public void onResult(JoypleResult<Void> result)
						{
						}
					});
				}
				else
				{
					com.galvano.platform.account.core.Joyple.getInstance().showCustomerServiceByUI(JoypleMainActivity.this, new JoypleResultCallback<Void>()
					{
						@Override
						public void onResult(JoypleResult<Void> result)
						{

						}
					});
				}
			}
			else if (vId == mBtnClauses.getId())
			{
				showPolicyWebView();
			}
			else if (vId == mBtnDelete.getId())
			{
				// The menu is closed before switching so the delete screen is not left behind an
				// open menu.
				mSlidingMenu.closeMenu();
				fragmentSwitch(new JoypleDeleteAccountFragment());
			}
		}
	};

	/**
	 * Turns a menu label white while its button is pressed and gray on release or cancel.
	 */
	private View.OnTouchListener onTouchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			int viewId = v.getId();
			
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN :
				{
					if (viewId == mBtnGames.getId())
					{
						mTxtGames.setTextColor(JR.colorData("JoypleWhiteText"));
					}
					else if (viewId == mBtnCommunity.getId())
					{
						mTxtCommunity.setTextColor(JR.colorData("JoypleWhiteText"));
					}
					else if (viewId == mBtnHelp.getId())
					{
						mTxtHelp.setTextColor(JR.colorData("JoypleWhiteText"));
					}
					else if (viewId == mBtnClauses.getId())
					{
						mTxtClauses.setTextColor(JR.colorData("JoypleWhiteText"));
					}
					else if (viewId == mBtnDelete.getId())
					{
						mTxtDelete.setTextColor(JR.colorData("JoypleWhiteText"));
					}
				} break;

				case MotionEvent.ACTION_UP :
				case MotionEvent.ACTION_CANCEL :
				{
					if (viewId == mBtnGames.getId())
					{
						mTxtGames.setTextColor(JR.colorData("JoypleGrayText"));
					}
					else if (viewId == mBtnCommunity.getId())
					{
						mTxtCommunity.setTextColor(JR.colorData("JoypleGrayText"));
					}
					else if (viewId == mBtnHelp.getId())
					{
						mTxtHelp.setTextColor(JR.colorData("JoypleGrayText"));
					}
					else if (viewId == mBtnClauses.getId())
					{
						mTxtClauses.setTextColor(JR.colorData("JoypleGrayText"));
					}
					else if (viewId == mBtnDelete.getId())
					{
						mTxtDelete.setTextColor(JR.colorData("JoypleGrayText"));
					}
				} break;
			}
			
			// Returning false leaves the event unconsumed, so the click listener on the same
			// button still fires.
			return false;
		}
	};

	/**
	 * Maps a fragment type to the localized title text; types with no case leave the current title
	 * unchanged.
	 */
	private void setMainTitle(FragmentType fragmentType)
	{
		switch (fragmentType)
		{
			case JOYPLE_LOGIN :
			{
				if (mUiType == JoypleUIType.LOGIN_UI)
				{
					mTxtTitle.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_login_title"));
				}
				else
				{
					mTxtTitle.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_switch_account_title"));
				}
			} break;
			
			case JOYPLE_ACCOUNT_SETTING :
			{
				mTxtTitle.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_account_settings_title"));
			} break;
			
			case JOYPLE_GUEST_ACCOUNT_LINK_UI :
			{
				mTxtTitle.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_link_account_title"));
			} break;
			
			case JOYPLE_ENROLL :
			case JOYPLE_REGISTER :
			{
				mTxtTitle.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_title"));
			} break;
			
			case JOYPLE_FIND_PASSWORD :
			{
				mTxtTitle.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_finding_password"));
			} break;
			
			case JOYPLE_DELETE_ACCOUNT :
			{
				mTxtTitle.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_see_more_delete_platform_account"));
			} break;
			
			case JOYPLE_CHANGE_PASSWORD :
			case JOYPLE_CHANGE_PASSWORD_CONFIRM :
			{
				mTxtTitle.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_email_change_password"));
			} break;
		}
	}

	/**
	 * Opens the terms of use page, using the policy list when the new policy UI is enabled and the
	 * legacy policy URL request otherwise.
	 */
	private void showPolicyWebView()
	{
		if (Joyple.Common.IsEnableNewPolicyUI())
		{
			Joyple.Common.RequestPolicyInfo(JoypleMainActivity.this, new JoypleResultCallback<List<JoyplePolicyInfo>>()
			{
				@Override
				public void onResult(JoypleResult<List<JoyplePolicyInfo>> result)
				{
					if (result.isSuccess())
					{
						String url = "";
						
						List<JoyplePolicyInfo> policyInfos = result.getContent();
						
						// Every SERVICE or SERVICE_AD entry overwrites url, so the last match in
						// list order wins; with no match an empty URL is passed on.
						for (JoyplePolicyInfo policyInfo : policyInfos)
						{
							if (policyInfo.getType() == PolicyType.SERVICE || policyInfo.getType() == PolicyType.SERVICE_AD)
							{
								url = policyInfo.getUrl();
							}
						}

						boolean showTitle = false;
						Joyple.Common.ShowWebview(JoypleMainActivity.this, showTitle, url, null);
					}
					else
					{
						// The error dialog is built on the UI thread, whichever thread delivers
						// the callback, and is parented to the core singleton's main activity, not
						// to this one.
						JoypleMainActivity.this.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								String errorMessage = LanguageDataAdapter.getInstance().getLocalizeString("joyple_alert_network_status");
								AsyncErrorDialog errorDialog = new AsyncErrorDialog(com.galvano.platform.account.core.Joyple.getInstance().getMainActivity(), errorMessage);
								errorDialog.show(result.getErrorCode());
							}
						});
					}
				}
			});
		}
		else
		{
			Joyple.Common.RequestPolicyUrl(JoypleMainActivity.this, GameInfoManager.GetInstance().GetJoypleLanguage(), new JoypleResultCallback<JSONObject>()
			{
				@Override
				public void onResult(JoypleResult<JSONObject> result)
				{
					if (result.isSuccess())
					{
						JSONObject json = result.getContent();
						
						// optString returns an empty string when "url2" is absent, and that
						// triggers the fallback to the policy manager's URL.
						String url = json.optString("url2");
						
						if (url.isEmpty())
						{
							url = JoyplePolicyManager.GetInstance().GetClickBarGalvanoPolicy();
						}

						boolean showTitle = false;
						Joyple.Common.ShowWebview(JoypleMainActivity.this, showTitle, url, null);
					}
					else
					{
						JoypleMainActivity.this.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								String errorMessage = LanguageDataAdapter.getInstance().getLocalizeString("joyple_alert_network_status");
								AsyncErrorDialog errorDialog = new AsyncErrorDialog(com.galvano.platform.account.core.Joyple.getInstance().getMainActivity(), errorMessage);
								errorDialog.show(result.getErrorCode());
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Appends a lang parameter for ko, en, ja, zh and zt; any other code, including null, falls
	 * back to ko, so "ja" gives "&lang=ja" and "ru" gives "&lang=ko".
	 */
	private String getUrlWithLanguage(String url)
	{
		String result   = url;
		String language = GameInfoManager.GetInstance().GetJoypleLanguage();
		
		if ("ko".equals(language))
		{
			result = url + "&lang=ko";
		}
		else if ("en".equals(language))
		{
			result = url + "&lang=en";
		}
		else if ("ja".equals(language))
		{
			result = url + "&lang=ja";
		}
		else if ("zh".equals(language))
		{
			result = url + "&lang=zh";
		}
		else if ("zt".equals(language))
		{
			result = url + "&lang=zt";
		}
		else
		{
			result = url + "&lang=ko";
		}
		
		return result;
	}
	
	private String getPolicyTitle()
	{
		return LanguageDataAdapter.getInstance().getLocalizeString("ui_setting_clickwrap_label_title_");
	}

	/**
	 * Fragments of the LAYER menu type show the back button and hide the menu button; other types
	 * leave both as they are.
	 */
	@Override
	public void fragmentOnStart(BaseFragment fragment)
	{
		FragmentType.MenuType menuType = fragment.getFragmentType().getMenuType();

		if (menuType == FragmentType.MenuType.LAYER)
		{
			if (mBtnBack != null)
				mBtnBack.setVisibility(View.VISIBLE);

			if (mBtnMenu != null)
				mBtnMenu.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Replaces the current fragment through the base activity and sets the title from the new
	 * fragment's type.
	 */
	@Override
	public void fragmentSwitch(BaseFragment fragment)
	{
		switchFragment(fragment);
		setMainTitle(fragment.getFragmentType());
	}

	/**
	 * Back handling: ignored while loading is shown, closes an open menu first, and finishes with
	 * the close result code when the back stack is already empty.
	 */
	@Override
	public void fragmentPushBack()
	{
		if (JoypleLoadingManager.getInstance().isLoading(this))
			return;

		if (mSlidingMenu.isShowMenu())
		{
			mSlidingMenu.closeMenu();
			return;
		}
		
		if ( _fragmentManager.getBackStackEntryCount()==0 )
		{
			setResult(15012);
			finish();
			return;
		}
		hideSoftKeyboard(mMainBackground);
		// popFragment's return value sets the threshold, 1 when true and 2 when false; if the
		// back-stack count read afterwards is at or below it, the screen returns to its root
		// state.
		int index=0;
		if(popFragment())
		{
			index = 1;
		}
		else
		{
			index = 2;
		}
		// Example: with a threshold of 1 and one entry left, the back button hides and the root
		// title returns; with three entries left, the title comes from the top entry.
		if ( _fragmentManager.getBackStackEntryCount() <= index)
		{
			mBtnBack.setVisibility(View.INVISIBLE);

			if (mUiType == JoypleUIType.GUEST_ACCOUNT_LINK_UI || mUiType == JoypleUIType.ACCOUNT_SETTING_UI)
				mBtnMenu.setVisibility(View.VISIBLE);

			setMainTitle(mMainFragmentType);
		}
		else
		{
			// Back stack entry names must match FragmentType constant names, since Enum.valueOf
			// throws IllegalArgumentException for any other name.
			FragmentType fragmentType = FragmentType.valueOf(_fragmentManager.getBackStackEntryAt(_fragmentManager.getBackStackEntryCount()-1).getName());
			setMainTitle(fragmentType);
		}
	}

	@Override
	public void fragmentFinish(BaseFragment fragment)
	{
		finish();
	}

	/**
	 * The change is posted to the UI thread so fragments may call this from any thread; nothing
	 * happens before mMainLayout has been found.
	 */
	@Override
	public void setMainVisibility(final int visible)
	{
		if(mMainLayout!=null)
		{
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mMainLayout.setVisibility(visible);
				}
			});
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// The shared background bitmap is recycled and cleared so a later launch applies a
		// background only if a new image is set.
		if (Application.backgroundImage != null)
		{
			Application.backgroundImage.recycle();
			Application.backgroundImage = null;
		}
	}
	
	/**
	 * Results go to the default handling first, then to the shared activity helper.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		JoypleActivityHelper.getInstance().onActivityResult(this, requestCode, resultCode, data);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		JoypleActivityHelper.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}
	
	/**
	 * The system back key takes the same path as the on-screen back button, so loading, menu and
	 * back-stack rules apply to both.
	 */
	@Override
	public void onBackPressed()
	{
		fragmentPushBack();
	}
}
