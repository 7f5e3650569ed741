/*
 * Shows a consent screen with two terms toggles, privacy and mobile, each paired with a details
 * button that fetches a policy URL and opens it in a webview. Tapping a toggle flips its checked
 * flag at once and plays the shared agree or cancel animation. When that animation ends, its
 * listener restyles the buttons from the flags. When the agree animation ends with both flags
 * true, the registered listener receives SUCCESS_AGREEMENT. The listener should be set before both
 * terms can be agreed, because doAgreement calls it directly.
 */
package com.galvano.platform.account.ui.view;

import android.app.Activity;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.Joyple;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.ui.common.GalvanoViewEventListener;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.policy.JoyplePolicyManager;

import org.json.JSONObject;

public class GalvanoAgreementView extends RelativeLayout implements
		View.OnClickListener {
	private Activity mActivity;

	private RelativeLayout mTermsContentArea;
	private RelativeLayout mPrivateTermsBtn, mPrivateTermsAddBtn;
	private RelativeLayout mMobileTermsBtn, mMobileTermsAddBtn;
	private Animation mAgreeAni, mCancelAni;
	private TextView mPrivateTermsText, mPrivateTermsTextAni, mMobileTermsText,
			mMobileTermsTextAni;

	/**
	 * These two flags are read by onClick, by both animation end listeners and by doAgreement.
	 * Each one changes before its animation starts, so the listeners see the new state.
	 */
	private boolean mbPrivateChecked = false;
	private boolean mbMobileChecked = false;

	private GalvanoViewEventListener mGalvanoViewEventListener;

	/**
	 * The listener is notified only through doAgreement, with SUCCESS_AGREEMENT.
	 */
	public void setOnGalvanoViewEvent(GalvanoViewEventListener listener) {
		mGalvanoViewEventListener = listener;
	}

	public GalvanoAgreementView(Activity activity) {
		super(activity);
		mActivity = activity;
		createView();
	}

	@Override
	public void onClick(View v) {
		// Picks the branch by comparing the clicked view's id with the ids of the four buttons
		// that createView registered with this listener.
		int id = v.getId();
		if (id == mPrivateTermsBtn.getId()) {
			// Unchecking resets the width to WRAP_CONTENT, which undoes the MATCH_PARENT width set
			// at the end of the agree animation. It also shows the details button again. The gray
			// background is applied later, in the cancel animation's end listener.
			if (mbPrivateChecked) {
				mbPrivateChecked = false;
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				mPrivateTermsBtn.setLayoutParams(params);
				mPrivateTermsBtn.startAnimation(mCancelAni);
				mPrivateTermsAddBtn.setVisibility(View.VISIBLE);
			} else {
				// Checking only sets the flag and starts the animation. Widening the button,
				// swapping its background and hiding the details button all wait for the agree
				// animation to end.
				mbPrivateChecked = true;
				mPrivateTermsBtn.startAnimation(mAgreeAni);
			}
		} else if (id == mPrivateTermsAddBtn.getId()) {
			// The privacy page takes its language from GameInfoManager, while the mobile branch
			// uses Joyple.Common.GetJoypleLanguage.
			Joyple.Common.RequestPolicyUrl(
					mActivity,
					GameInfoManager.GetInstance().GetJoypleLanguage(),
					new JoypleResultCallback<JSONObject>() {
						@Override
						public void onResult(JoypleResult<JSONObject> result) {
							if (!result.isSuccess()) {
								// The error dialog is posted with runOnUiThread instead of being
								// shown directly from the callback.
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										String msg = LanguageDataAdapter.getInstance().getLocalizeString("joyple_alert_network_status");
										AsyncErrorDialog dialog = new AsyncErrorDialog(mActivity, msg);
										dialog.show(result.getErrorCode());
									}
								});
								return;
							}

							// The privacy page uses the "url" key. optString returns an empty
							// string rather than null when the key is missing.
							String url = result.getContent().optString("url");
							Joyple.Common.ShowWebview(mActivity, false, url, null);
						}
			});

		} else if (id == mMobileTermsBtn.getId()) {
			if (mbMobileChecked) {
				mbMobileChecked = false;
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				mMobileTermsBtn.setLayoutParams(params);
				mMobileTermsBtn.startAnimation(mCancelAni);
				mMobileTermsAddBtn.setVisibility(View.VISIBLE);
			} else {
				mbMobileChecked = true;
				mMobileTermsBtn.startAnimation(mAgreeAni);
			}
		} else if (id == mMobileTermsAddBtn.getId()) {
			Joyple.Common.RequestPolicyUrl(
					mActivity,
					Joyple.Common.GetJoypleLanguage(),
					new JoypleResultCallback<JSONObject>() {
						@Override
						public void onResult(JoypleResult<JSONObject> result) {
							if (!result.isSuccess()) {
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										String msg = LanguageDataAdapter.getInstance().getLocalizeString("joyple_alert_network_status");
										AsyncErrorDialog dialog = new AsyncErrorDialog(mActivity, msg);
										dialog.show(result.getErrorCode());
									}
								});
								return;
							}

							// optString returns an empty string when "url2" is absent, so the
							// isEmpty check below handles both a missing key and an empty value.
							String url = result.getContent().optString("url2");
							// Fall back to the default policy page when no second URL is provided
							if (url.isEmpty()) {
								url = JoyplePolicyManager.GetInstance().GetClickBarGalvanoPolicy();
							}
							Joyple.Common.ShowWebview(mActivity, false, url, null);
						}
					});
		}
	}

	private void createView() {
		LayoutInflater inflater = (LayoutInflater) mActivity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(
				JR.layout("fragment_joyple_agreement"),
				this, true);

		// The content area is sized from a dimension resource and anchored to the bottom centre.
		// Its bottom margin depends on orientation; any orientation other than portrait or
		// landscape keeps the default margin of 0.
		mTermsContentArea = (RelativeLayout) findViewById(JR.id("agreement_content_ly"));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				(int) getResources().getDimension(JR.dimen("terms_content_layout")),
				LayoutParams.WRAP_CONTENT);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			params.bottomMargin = (int) getResources().getDimension(JR.dimen("terms_content_margin_bottom"));
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			params.bottomMargin = (int) getResources().getDimension(JR.dimen("terms_content_margin_bottom_land"));
		}
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mTermsContentArea.setLayoutParams(params);

		mPrivateTermsBtn = (RelativeLayout) findViewById(JR.id("private_terms_ani"));
		mPrivateTermsBtn.setOnClickListener(this);
		mPrivateTermsAddBtn = (RelativeLayout) findViewById(JR.id("private_terms_add_ly"));
		mPrivateTermsAddBtn.setOnClickListener(this);
		mPrivateTermsText = (TextView) findViewById(JR.id("private_terms_tv"));
		// The static text view and its animated twin get the same label, so the text matches while
		// the animation plays.
		mPrivateTermsText.setText(LanguageDataAdapter.getInstance()
				.getLocalizeString("ui_agreement_private_btn_title"));
		mPrivateTermsTextAni = (TextView) findViewById(JR.id("private_terms_tv_ani"));
		mPrivateTermsTextAni.setText(LanguageDataAdapter.getInstance()
				.getLocalizeString("ui_agreement_private_btn_title"));

		mMobileTermsBtn = (RelativeLayout) findViewById(JR.id("mobile_terms_ani"));
		mMobileTermsBtn.setOnClickListener(this);
		mMobileTermsAddBtn = (RelativeLayout) findViewById(JR.id("mobile_terms_add_ly"));
		mMobileTermsAddBtn.setOnClickListener(this);
		mMobileTermsText = (TextView) findViewById(JR.id("mobile_terms_tv"));
		mMobileTermsTextAni = (TextView) findViewById(JR.id("mobile_terms_tv_ani"));
		String mobileTextValue = "";
		// If the subtitle is blank after trimming, only the title is shown. Otherwise the label is
		// the title, a newline, then the subtitle. For example, title "Mobile" with subtitle " "
		// gives "Mobile", and subtitle "Optional" gives "Mobile\nOptional".
		if (TextUtils.isEmpty(LanguageDataAdapter.getInstance().getLocalizeString("ui_agreement_mobile_btn_subtitle").trim())) {
			mobileTextValue = LanguageDataAdapter.getInstance()
					.getLocalizeString("ui_agreement_mobile_btn_title");
		} else {
			mobileTextValue = LanguageDataAdapter.getInstance()
					.getLocalizeString("ui_agreement_mobile_btn_title")
					+ "\n"
					+ LanguageDataAdapter.getInstance().getLocalizeString(
					"ui_agreement_mobile_btn_subtitle");
		}
		mMobileTermsText.setText(mobileTextValue);
		mMobileTermsTextAni.setText(mobileTextValue);

		// One Animation instance is shared by both buttons. Its end listener therefore cannot tell
		// which button was animated, and it checks both flags instead.
		mAgreeAni = AnimationUtils.loadAnimation(mActivity,
				JR.anim("terms_agreement"));
		mAgreeAni.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// When the agree animation ends, every button whose flag is set is widened to
				// MATCH_PARENT, given the base background, and has its details button hidden.
				// doAgreement is then called.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				if (mbPrivateChecked) {
					mPrivateTermsBtn.setLayoutParams(params);
					mPrivateTermsBtn
							.setBackgroundResource(JR.drawable("galvano_base_btn"));
					mPrivateTermsAddBtn.setVisibility(View.INVISIBLE);
				}
				if (mbMobileChecked) {
					mMobileTermsBtn.setLayoutParams(params);
					mMobileTermsBtn
							.setBackgroundResource(JR.drawable("galvano_base_btn"));
					mMobileTermsAddBtn.setVisibility(View.INVISIBLE);
				}
				doAgreement();
			}
		});

		mCancelAni = AnimationUtils.loadAnimation(mActivity,
				JR.anim("terms_cancel"));
		mCancelAni.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// When the cancel animation ends, every unchecked button gets the gray background,
				// whichever button played the animation.
				if (!mbPrivateChecked)
					mPrivateTermsBtn
							.setBackgroundResource(JR.drawable("galvano_special_gray_btn"));
				if (!mbMobileChecked)
					mMobileTermsBtn
							.setBackgroundResource(JR.drawable("galvano_special_gray_btn"));
			}
		});
	}

	/**
	 * Fires only when both flags are true. Because it runs at the end of the agree animation, the
	 * event arrives after the second agreement's animation finishes, not on the tap itself.
	 */
	private void doAgreement() {
		if (mbPrivateChecked && mbMobileChecked) {
			mGalvanoViewEventListener
					.onReceiveEvent(GalvanoViewEventListener.GalvanoViewEvent.SUCCESS_AGREEMENT);
		}
	}
}
