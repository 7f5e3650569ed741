/*
 * Shows the customer help desk page in a WebView by POSTing the launch intent's extras,
 * URL-encoded, to JOYPLE_CUSTOMER_WEB_URL. While a page loads, a loading dialog is shown; it is
 * hidden when the page finishes or fails, and history is cleared after each finished page.
 * JavaScript alerts are shown as native alerts. File-chooser requests open an image picker through
 * ActivityResultHelper with request code 15003, and onActivityResult must forward results to that
 * helper so startFileUpload can hand the picked Uri back to the page. The close button and the
 * back key both stop loading and finish; onDestroy tears down the WebView and the dialog.
 */
package com.galvano.platform.account.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.common.ActivityResultHelper;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.internal.JoypleLoadingManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.CodecUtils;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.MessageUtils;
import com.galvano.platform.common.webview.JoypleWebClient;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class JoypleCustomerServiceActivity extends FragmentActivity {
	private static String TAG = JoypleUtil.GetClassTagName(JoypleCustomerServiceActivity.class);
	/**
	 * Kept so the same system UI flags can be reapplied whenever the window regains focus.
	 */
	private View mDecorView;
	private int mUiOption;
	private RelativeLayout mBtnClose;
	private WebView mHelpDeskWebView;
	/**
	 * Created by showProgress and dismissed by hideProgress or onDestroy; it is null until the
	 * first page starts loading.
	 */
	private JoypleLoadingManager.JoypleLoadingDialog mJoypleLoadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (GameInfoManager.GetInstance().GetMainContext() == null) {
			Log.d(TAG, "Galvano.getStaticContext() is null");
			finish();
			return;
		}

		mDecorView = getWindow().getDecorView();
		mUiOption = getWindow().getDecorView().getSystemUiVisibility();

		JoypleUtil.hideSoftHomeKey(mDecorView, mUiOption);

		setContentView(JR.layout("joyple_customer_service"));

		// Only on Android 8.0 (API 26) exactly is the orientation left to the sensor; every other
		// version uses the orientation configured in GameInfoManager.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			setRequestedOrientation(GameInfoManager.GetInstance().GetHelpdeskWebviewOrientation().getAndroidScreenValue());
		}

		((TextView)findViewById(JR.id("joyple_customer_service_top_title_tv"))).setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_customer_title"));

		mBtnClose = (RelativeLayout) findViewById(JR.id("joyple_customer_service_close_btn"));
		mHelpDeskWebView = (WebView) findViewById(JR.id("joyple_customer_service_wv"));

		init();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			JoypleUtil.hideSoftHomeKey(mDecorView, mUiOption);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Without this forwarding, the listeners registered by the file choosers would never
		// receive the picker's result.
		ActivityResultHelper.handleOnActivityResult(requestCode, resultCode, intent);
	}

	private void init() {
		mBtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Stops any pending load before the activity finishes.
				if (mHelpDeskWebView != null) {
					mHelpDeskWebView.stopLoading();
				}

				JoypleCustomerServiceActivity.this.finish();
			}
		});

		// Stays empty if encoding fails, in which case the page is posted with an empty body.
		String postParams = "";
		String url = JoypleAccountAPI.JOYPLE_CUSTOMER_WEB_URL;

		Map<String, Object> params = new HashMap<>();
		Bundle extras = getIntent().getExtras();

		// With no extras at all, no parameters are sent; with extras, each missing key is sent as
		// an empty string.
		if (extras != null) {
			params.put("client_secret", extras.getString("client_secret", ""));
			params.put("uid", extras.getString("uid", ""));
			params.put("lan", extras.getString("lan", ""));
			params.put("mcc", extras.getString("mcc", ""));
			params.put("nickname", extras.getString("nickname", ""));
			params.put("server", extras.getString("server", ""));
			params.put("user_fields", extras.getString("user_fields", ""));
		}

		try {
			postParams = CodecUtils.encodeURLParameters(params);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		JoypleLogger.d(TAG + "url : %s", url);
		// Sends the encoded string as bytes in the platform default charset as the POST body.
		mHelpDeskWebView.postUrl(url, postParams.getBytes());

		mHelpDeskWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Back key presses inside the WebView close the whole screen instead of navigating back
		// through page history.
		mHelpDeskWebView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
				if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_BACK:
							if (mHelpDeskWebView != null) {
								mHelpDeskWebView.stopLoading();
							}

							JoypleCustomerServiceActivity.this.finish();
							return true;
						default:
							break;
					}
				}

				// Any other key, and the key-up of back, falls through to the WebView's default
				// handling.
				return false;
			}
		});

		WebSettings settings = mHelpDeskWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(false);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		// Together with setAppCacheEnabled(false), pages are always fetched from the network.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setAppCacheEnabled(false);

		mHelpDeskWebView.setWebViewClient(new JoypleWebClient(this , new JoypleWebClient.WebEventListener() {
			@Override
			public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
				showProgress();
			}

			@Override
			public void onPageFinished(WebView webView, String url) {
				hideProgress();
				JoypleLogger.w(TAG + "clearHistory");
				// Clearing history after each finished page leaves the WebView with no back stack.
				webView.clearHistory();
			}

			@Override
			public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
				// Each error path hides the dialog; otherwise it would stay on screen after a
				// failed load.
				hideProgress();
			}

			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				hideProgress();
			}

			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
				hideProgress();
			}
		}));

		mHelpDeskWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				// The message is shown as a native alert, and confirm() is called right away
				// without waiting for the user to dismiss it.
				MessageUtils.alert(JoypleCustomerServiceActivity.this, message);

				// Handled here, so the WebView shows no alert of its own.
				result.confirm();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				// Confirm dialogs keep the default WebChromeClient behaviour.
				return super.onJsConfirm(view, url, message, result);
			}

			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");

				final ValueCallback<Uri[]> fileUploadMessageWithLollipop = filePathCallback;

				ActivityResultHelper.startActivityForResult(
						JoypleCustomerServiceActivity.this, 15003,
						Intent.createChooser(intent, "Galvano"),
						new ActivityResultHelper.ActivityResultListener() {
							@Override
							public void onActivityResult(int resultCode, Intent intent) {
								startFileUpload(resultCode, intent, null, fileUploadMessageWithLollipop);
							}
						});
				return true;
			}

			// These overloads have no @Override; the two- and three-argument forms drop their
			// extra arguments and delegate to the one-argument form.
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				openFileChooser(uploadMsg);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
				openFileChooser(uploadMsg);
			}

			// Same image picker as onShowFileChooser, but it answers a single-Uri callback instead
			// of an array.
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");

				final ValueCallback<Uri> fileUploadMessage = uploadMsg;

				ActivityResultHelper.startActivityForResult(
						JoypleCustomerServiceActivity.this, 15003,
						Intent.createChooser(intent, "Galvano"),
						new ActivityResultHelper.ActivityResultListener() {
							@Override
							public void onActivityResult(int resultCode, Intent intent) {
								startFileUpload(resultCode, intent, fileUploadMessage, null);
							}
						});
			}
		});
	}

	/**
	 * Exactly one of the two callbacks is non-null, depending on which chooser entry point started
	 * the pick. A cancelled pick, a missing intent or one without data is reported as null.
	 */
	private void startFileUpload(int resultCode, Intent intent,
	                             ValueCallback<Uri> uploadMessage,
	                             ValueCallback<Uri[]> uploadMessageWithLollipop) {

		if (uploadMessage != null) {
			Uri pickedUri = (intent == null || resultCode != RESULT_OK ? null : intent.getData());
			uploadMessage.onReceiveValue(pickedUri);
		} else if (uploadMessageWithLollipop != null) {
			// A single picked item becomes a one-element array; for example, a chosen image
			// content Uri is delivered as new Uri[]{uri}.
			Uri[] pickedUris = (intent == null || resultCode != RESULT_OK || intent.getData() == null ? null : new Uri[]{intent.getData()});
			uploadMessageWithLollipop.onReceiveValue(pickedUris);
		}
	}

	@Override
	protected void onDestroy() {
		// Cleanup order matters: views, history and cache are cleared before destroy(), and the
		// field is nulled so later calls skip it.
		JoypleLogger.d(TAG + " destroyWebView");
		if (mHelpDeskWebView != null){
			mHelpDeskWebView.removeAllViews();
			mHelpDeskWebView.clearHistory();
			mHelpDeskWebView.clearCache(true);
			mHelpDeskWebView.destroyDrawingCache();
			mHelpDeskWebView.destroy();
			mHelpDeskWebView = null;
		}

		// The dialog is dismissed here so it is not left attached to a destroyed activity.
		if (mJoypleLoadingDialog != null && mJoypleLoadingDialog.isShowing()) {
			mJoypleLoadingDialog.dismiss();
			mJoypleLoadingDialog = null;
		}

		super.onDestroy();
	}

	/**
	 * Does nothing if a dialog is already showing, so several onPageStarted calls produce only one
	 * dialog.
	 */
	private void showProgress() {
		if (mJoypleLoadingDialog != null && mJoypleLoadingDialog.isShowing())
			return;

		// No dialog is created while the activity is finishing, because showing one on a closing
		// window can fail.
		if (!isFinishing()) {
			mJoypleLoadingDialog = JoypleLoadingManager.getInstance().createJoypleLoadingDialog(this, false);
			mJoypleLoadingDialog.show();
		}
	}

	private void hideProgress() {
		JoypleLogger.d(TAG + " hideProgress");

		// Called from error and finish callbacks, which can run before showProgress ever created
		// the dialog.
		if (mJoypleLoadingDialog == null) {
			return;
		}

		// Any exception from dismiss is caught and logged, so a page callback never crashes the
		// activity.
		try{
			if(mJoypleLoadingDialog.isShowing()) {
				mJoypleLoadingDialog.dismiss();
			}
		} catch (Exception e){
			JoypleLogger.d(TAG + " dismiss error : " + e);
		}
	}
}
