/*
 * Hosts a full-screen web view that either loads a page with GET or, in Apple sign-in mode, posts
 * a form body to it, and it reports back to its launcher through the activity result. The launch
 * extras decide the URL, the title bar, the loading dialog and the sign-in mode, and init then
 * wires the buttons, key handling, web settings, page-event handlers and a file chooser. Page
 * events drive a loading dialog and a 5-second timer for the first load only, and they show the
 * not-found layout when the launch URL itself fails. Calls from page script arrive off the main
 * thread and are posted to mWebViewHandler. They act only while the shown page has mUrl's scheme,
 * host and port.
 */
package com.galvano.platform.common.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.webkit.JavascriptInterface;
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

import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.common.ActivityResultHelper;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.internal.JoypleLoadingManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

public class JoypleWebViewActivity extends FragmentActivity {

    private static String TAG = JoypleUtil.GetClassTagName(JoypleWebViewActivity.class);

    private String mTitle;
    private String mUrl;
    /** The page the web view shows now; the bridge answers only while it is on mUrl's origin. */
    private String mPageUrl;

    /**
     * Read from the launch extras. It selects the POST request, the script interface name
     * "Signinwithapple", and it turns off HTTP-error handling.
     */
    boolean mbAppleLogin = false;
    /**
     * Becomes true when the first page finishes or fails, so the dialog and timer only ever run
     * for the first load; later navigations never show the dialog.
     */
    private boolean mbViewOpened = false;
    /**
     * init first sets this to true, but it becomes false whenever extras exist without the key, so
     * the dialog appears only when the launcher asks for it.
     */
    private boolean mbEnableLoadingBar;

    private View mDecorView;
    /**
     * System UI visibility flags captured at creation and reapplied each time the window regains
     * focus.
     */
    private int mUiOption;

    private Timer mTimer;
    private JoypleLoadingManager.JoypleLoadingDialog mJoypleLoadingDialog;

    private RelativeLayout mLayoutTopNavigation;
    private RelativeLayout mLayoutTop;
    private RelativeLayout mLayoutNotFound;
    private RelativeLayout mBtnNavigationClose;
    private RelativeLayout mBtnClose;
    private RelativeLayout mBtnBack;

    private TextView mTxtTitle;

    private WebView mJoypleWebView;

    /**
     * Built during construction on the main thread, so its Looper is the main one and the
     * Runnables posted by the bridge run on the UI thread.
     */
    Handler mWebViewHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Starts empty so that the later equals calls and Uri.parse never see null, even when the
        // intent carries no extras.
        mUrl = "";

        super.onCreate(savedInstanceState);

        // Without a main context in GameInfoManager the screen closes at once and init never runs.
        if (GameInfoManager.GetInstance().GetMainContext() == null) {
            Log.d(TAG, "Galvano.getStaticContext() is null");
            finish();
            return;
        }

        mDecorView = getWindow().getDecorView();
        mUiOption = getWindow().getDecorView().getSystemUiVisibility();
        JoypleUtil.hideSoftHomeKey(mDecorView, mUiOption);

        setContentView(JR.layout("joyple_notice_webview"));
        // API 26 alone follows the sensor; every other level uses the orientation configured in
        // GameInfoManager.
        if (Build.VERSION.SDK_INT == 26) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(GameInfoManager.GetInstance().GetWebviewOrientation().getAndroidScreenValue());
        }

        mLayoutTopNavigation = findViewById(JR.id("joyple_webview_topbar_navigation_layout"));
        mLayoutTop = findViewById(JR.id("joyple_webview_topbar_layout"));
        mLayoutNotFound = findViewById(JR.id("joyple_webview_not_found"));

        mTxtTitle = findViewById(JR.id("joyple_webview_topbar_navigation_title"));
        mBtnNavigationClose = findViewById(JR.id("joyple_webview_topbar_navigation_close_btn"));
        mBtnBack = findViewById(JR.id("webview_back_iv"));
        mBtnClose = findViewById(JR.id("webview_close_iv"));

        mJoypleWebView = findViewById(JR.id("joyple_webview_content"));

        // Must run after every findViewById above, because init dereferences all these views.
        init();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            JoypleUtil.hideSoftHomeKey(mDecorView, mUiOption);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes every result on to ActivityResultHelper, which was also given the listeners for
        // the file chooser requests in init.
        ActivityResultHelper.handleOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        JoypleLogger.d(TAG + " destroyWebView");
        if (mJoypleWebView != null) {
            mJoypleWebView.removeAllViews();
            mJoypleWebView.clearHistory();
            mJoypleWebView.clearCache(true);
            mJoypleWebView.destroyDrawingCache();
            mJoypleWebView.destroy();
            mJoypleWebView = null;
        }

        if (mJoypleLoadingDialog != null && mJoypleLoadingDialog.isShowing()) {
            JoypleLogger.d(TAG + "Dialog destroy");
            mJoypleLoadingDialog.dismiss();
            mJoypleLoadingDialog = null;
        }

        stopTimeTask();

        super.onDestroy();
    }

    @SuppressLint("JavascriptInterface")
    private void init() {
        mbEnableLoadingBar = true;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mUrl = extras.getString(JoypleWebViewManager.JOYPLE_WEBVIEW_URL_PARAM_KEY, "");
            mTitle = extras.getString(JoypleWebViewManager.JOYPLE_WEBVIEW_TITLE_PARAM_KEY, "");
            mbEnableLoadingBar = extras.getBoolean(JoypleWebViewManager.JOYPLE_WEBVIEW_ENABLE_LOADING_BAR_PARAM_KEY, false);
            mbAppleLogin = extras.getBoolean(JoypleWebViewManager.JOYPLE_WEBVIEW_APPLE_LOGIN, false);
            Log.d(TAG, "isAppleLogin : " + mbAppleLogin);
        }

        // The page URL starts equal to the launch URL, so the origin check passes before the first
        // onPageStarted arrives.
        mPageUrl = mUrl;
        mLayoutTop.setVisibility(View.GONE);
        // The back button stays hidden until a finished page reports history.
        mBtnBack.setVisibility(View.GONE);

        // Without a title the navigation bar is hidden. The plain top bar then appears at once
        // only when no loading dialog is used; otherwise hideProgress reveals it.
        if (TextUtils.isEmpty(mTitle)) {
            mLayoutTopNavigation.setVisibility(View.GONE);
            if(!mbEnableLoadingBar) {
                mLayoutTop.setVisibility(View.VISIBLE);
            }
        } else {
            mLayoutTopNavigation.setVisibility(View.VISIBLE);
            mTxtTitle.setText(mTitle);
        }

        // Sign-in mode sends a URL-encoded form with the Apple login type and the client secret as
        // a POST, instead of loading the URL with GET.
        if (mbAppleLogin) {
            String body = null;

            try {
                body = "login_type=" + URLEncoder.encode(String.valueOf(AuthType.APPLE.getLoginType()),"UTF-8") + "&client_secret=" + URLEncoder.encode(GameInfoManager.GetInstance().GetClientSecret(),"UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            mJoypleWebView.postUrl(mUrl,body.getBytes());
            mJoypleWebView.addJavascriptInterface(new JoypleAndroidBridge(), "Signinwithapple");
        }
        else {
            mJoypleWebView.addJavascriptInterface(new JoypleAndroidBridge(), "JoypleData");
            mJoypleWebView.loadUrl(mUrl);
        }

        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mJoypleWebView.goBack();
            }
        });

        // Both close buttons and the hardware back key stop loading and finish the screen. Only
        // the on-screen back button moves through web history.
        mBtnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mJoypleWebView != null) {
                    mJoypleWebView.stopLoading();
                }
                doWebviewClose();
            }
        });

        mBtnNavigationClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mJoypleWebView != null) {
                    mJoypleWebView.stopLoading();
                }
                doWebviewClose();
            }
        });

        mJoypleWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mJoypleWebView.setOnKeyListener(new OnKeyListener() {
            @SuppressLint("LongLogTag")
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is handled, so the screen closes once per press; returning true
                // consumes the key.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    if (mJoypleWebView != null) {
                        mJoypleWebView.stopLoading();
                    }
                    doWebviewClose();
                    return true;
                }
                return false;
            }
        });

        WebSettings setting = mJoypleWebView.getSettings();
        // JavaScript must stay on for the bridge to work. Script may also open windows and use DOM
        // storage, and file access is allowed.
        setting.setJavaScriptEnabled(true);
        setting.setSupportZoom(false);
        setting.setJavaScriptCanOpenWindowsAutomatically(true);
        setting.setDomStorageEnabled(true);
        setting.setAllowFileAccess(true);

        // The mixed-content setting exists only from Lollipop on, so older versions keep their
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setting.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // These handlers share mbViewOpened, so whichever comes first (finish, error or HTTP
        // error) ends the loading state.
        JoypleWebClient webViewClient = new JoypleWebClient(this, new JoypleWebClient.WebEventListener() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                JoypleLogger.d(TAG + "setWebViewClient onPageStarted() ");
                Log.d("onPageStarted URL : ", url);
                // Every navigation records its URL here, and the bridge's origin check reads it
                // from the main thread.
                mPageUrl = url;
                if (!mbViewOpened) {
                    showProgress();
                    startTimeTask();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                JoypleLogger.d(TAG + "setWebViewClient onPageFinished(), url : " + url);
                // The first finish cancels the timer and hides the dialog even if the timer
                // already did, then marks the view as opened.
                if (!mbViewOpened) {
                    hideProgress();
                    stopTimeTask();

                    mbViewOpened = true;
                }

                // onDestroy sets the web view to null, so a callback that arrives late stops here.
                if (mJoypleWebView == null) {
                    return;
                }

                if (mJoypleWebView.canGoBack()) {
                    mBtnBack.setVisibility(View.VISIBLE);
                } else {
                    mBtnBack.setVisibility(View.GONE);

                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String errorMsg, String url) {
                JoypleLogger.d(TAG + "onReceivedError, errorCode : %d, errorMsg : %s, url : %s", errorCode, errorMsg, url);

                if (!mbViewOpened) {
                    hideProgress();
                    stopTimeTask();

                    mbViewOpened = true;
                }

                // Only a failure of the launch URL itself swaps the web view for the not-found
                // layout and the top bar. Failures of any other URL are only logged.
                if (!mUrl.equals(url)) {
                    return;
                }

                if (mJoypleWebView != null) {
                    mJoypleWebView.setVisibility(View.GONE);
                }

                if (mLayoutNotFound != null) {
                    mLayoutNotFound.setVisibility(View.VISIBLE);
                }

                if (mLayoutTop != null) {
                    mLayoutTop.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                JoypleLogger.d(TAG + "onReceivedError2, errorCode : " + error.getErrorCode() + ", msg : " + error.getDescription());
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                JoypleLogger.d(TAG + "setWebViewClient onReceivedHttpError");
                if (!mbViewOpened) {
                    hideProgress();
                    stopTimeTask();

                    mbViewOpened = true;
                }
                // In sign-in mode an HTTP error never replaces the page.
                if(mbAppleLogin) {
                    return;
                }

                // For the launch URL only 404 and 500 hide the page; a 403 on mUrl, for example,
                // leaves the server's error page visible.
                if (mUrl.equals(request.getUrl().toString())) {
                    JoypleLogger.d(TAG + "Webview Http Error : %d, url : %s", errorResponse.getStatusCode(), request.getUrl().toString());
                    if (errorResponse.getStatusCode() == 404 || errorResponse.getStatusCode() == 500) {
                        if (mJoypleWebView != null) {
                            mJoypleWebView.setVisibility(View.GONE);
                        }

                        if (mLayoutNotFound != null) {
                            mLayoutNotFound.setVisibility(View.VISIBLE);
                        }

                        if (mLayoutTop != null) {
                            mLayoutTop.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });

        mJoypleWebView.setWebViewClient(webViewClient);
        mJoypleWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return super.onJsConfirm(view, url, message, result);
            }

            // These openFileChooser overloads carry no @Override. All of them forward to the
            // one-argument form, which returns a single Uri.
            public void openFileChooser(final ValueCallback<Uri> fileUploadMessage, String acceptType, String capture) {
                openFileChooser(fileUploadMessage);
            }

            public void openFileChooser(final ValueCallback<Uri> fileUploadMessage, String acceptType) {
                openFileChooser(fileUploadMessage);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> fileUploadMessageWithLollipop, final FileChooserParams fileChooserParams) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");

                // Only images are offered. The result returns through onActivityResult above, and
                // the helper hands it to this listener.
                ActivityResultHelper.startActivityForResult(
                        JoypleWebViewActivity.this,
                        15003,
                        Intent.createChooser(intent, "Galvano"),
                        new ActivityResultHelper.ActivityResultListener() {
                            @Override
                            public void onActivityResult(int result, Intent data) {
                                startFileUpload(result, data, null, fileUploadMessageWithLollipop);
                            }
                        }
                );
                return true;
            }

            public void openFileChooser(final ValueCallback<Uri> fileUploadMessage) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                ActivityResultHelper.startActivityForResult(
                        JoypleWebViewActivity.this,
                        15003,
                        Intent.createChooser(intent, "Galvano"),
                        new ActivityResultHelper.ActivityResultListener() {
                            @Override
                            public void onActivityResult(int result, Intent data) {
                                startFileUpload(result, data, fileUploadMessage, null);
                            }
                        }
                );
            }
        });

        // A bad URL has still been passed to the web view above; here the page is hidden behind
        // the not-found layout. For example, "host/path" with no protocol fails the check.
        if (!isValidURL(mUrl)) {
            Log.d(TAG, "url empty or not valid!!");
            if (mJoypleWebView != null) {
                mJoypleWebView.setVisibility(View.GONE);
            }

            if (mLayoutNotFound != null) {
                mLayoutNotFound.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Both steps must pass. new URL rejects a missing or unknown protocol, and toURI rejects
     * characters that URI syntax forbids, such as a space in the host.
     */
    public boolean isValidURL(String url) {
        try {
            URL u = new URL(url);
            u.toURI();
            return true;
        } catch (MalformedURLException e) {
            return false;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /** True while the page shown has the scheme, host and port of the page this screen was opened with. */
    private boolean isTrustedPage() {
        Uri page = Uri.parse(mPageUrl);
        Uri opened = Uri.parse(mUrl);
        return page.getScheme() != null && page.getScheme().equalsIgnoreCase(opened.getScheme())
                && page.getHost() != null && page.getHost().equalsIgnoreCase(opened.getHost())
                && page.getPort() == opened.getPort();
    }

    /**
     * Answers whichever callback is non-null. A cancelled chooser or missing data yields null; the
     * Lollipop path wraps the data string in a one-element array.
     */
    private void startFileUpload(int result, Intent data, ValueCallback<Uri> fileUploadMessage, ValueCallback<Uri[]> fileUploadMessageWithLollipop) {
        if (fileUploadMessage != null) {
            fileUploadMessage.onReceiveValue((data != null && result == RESULT_OK) ? data.getData() : null);
        } else if (fileUploadMessageWithLollipop != null) {
            fileUploadMessageWithLollipop.onReceiveValue((data != null && result == RESULT_OK) ? new Uri[]{Uri.parse(data.getDataString())} : null);
        }
    }

    /**
     * Fallback that hides the dialog after 5000 ms if the first page neither finishes nor fails.
     * It runs on the Timer's own thread, which is why hideProgress posts its view change with
     * runOnUiThread.
     */
    private void startTimeTask() {
        if (!mbEnableLoadingBar) {
            return;
        }

        if (mTimer != null) {
            return;
        }

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                hideProgress();
            }
        };

        mTimer = new Timer();
        mTimer.schedule(task, 5000); // time 이후 태스크 실행
    }

    private void stopTimeTask() {
        if (mTimer != null) {
            JoypleLogger.d(TAG + "stopTimeTask");
            mTimer.cancel();
        }
    }

    /**
     * Clears the cache, disk files included, then finishes. Unless setMessage set a result first,
     * the launcher receives the default cancelled result, which the manager reports as CLOSE_VIEW.
     */
    private void doWebviewClose() {
        if (mJoypleWebView != null) {
            mJoypleWebView.clearCache(true);
        }
        finish();
    }

    private void showProgress() {
        if(!mbEnableLoadingBar)
            return;

        // A dialog already showing is kept. No new dialog is created once the activity is
        // finishing.
        if (mJoypleLoadingDialog != null && mJoypleLoadingDialog.isShowing()) {
            return;
        }

        if (!this.isFinishing()) {
            mJoypleLoadingDialog = JoypleLoadingManager.getInstance().createJoypleLoadingDialog(this, false);
            mJoypleLoadingDialog.show();
        }
    }

    private void hideProgress() {
        JoypleLogger.d(TAG + " hideProgress");
        if (mJoypleLoadingDialog == null) {
            return;
        }

        if(!mbEnableLoadingBar)
            return;

        // Without a title, the plain top bar with its close button appears once loading ends. The
        // change is posted because the timer calls this from a background thread.
        if (TextUtils.isEmpty(mTitle)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (! JoypleWebViewActivity.this.isFinishing()) {
                        mLayoutTop.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        // Any exception from dismissing is logged and not rethrown.
        try {
            if (mJoypleLoadingDialog.isShowing()) {
                mJoypleLoadingDialog.dismiss();
            }
        } catch (Exception e) {
            JoypleLogger.d(TAG + "dismiss error : " + e);
        }
    }

    /**
     * Posting to the main thread means the origin check and the action read mPageUrl on the same
     * thread that onPageStarted writes it.
     */
    private void actionRun(final JoypleWebActionData joypleWebActionData) {
        mWebViewHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isTrustedPage() || joypleWebActionData.getActionType() == null) {
                    return;
                }

                switch (joypleWebActionData.getActionType()){
                    // Only change_auth_type acts. For example, a param of {"auth_type":3} calls
                    // setAuthType(AuthType.valueOf(3)), while a missing or negative value is
                    // ignored.
                    case change_auth_type:
                        int authType = joypleWebActionData.getParam().optInt("auth_type", -1);
                        if (authType >= 0) {
                            Joyple.getInstance().setAuthType(AuthType.valueOf(authType));
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Page script calls these methods on a WebView background thread, and each one only hands work
     * to mWebViewHandler. The bridge is registered as JoypleData, or as Signinwithapple in sign-in
     * mode.
     */
    private class JoypleAndroidBridge {
        @JavascriptInterface
        public void joypleResponse(String message) {
            // The message is parsed here before any origin check; the check and the action run
            // later on the main thread.
            JoypleWebActionData joypleWebActionData = new JoypleWebActionData(message);
            actionRun(joypleWebActionData);
        }

        @JavascriptInterface
        public void setMessage(final String appleTokenValue) {
            mWebViewHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isTrustedPage()) {
                        return;
                    }
                    if (appleTokenValue == null) {
                        doWebviewClose();
                        return;
                    }

                    String[] tokenKeyArray = appleTokenValue.split(":");
                    if (tokenKeyArray.length == 2 && !TextUtils.isEmpty(tokenKeyArray[0]) && !TextUtils.isEmpty(tokenKeyArray[1])) {
                        Intent intent = new Intent();
                        intent.putExtra("Token", appleTokenValue);
                        JoypleWebViewActivity.this.setResult(AuthType.APPLE.getLoginType(), intent);
                    }
                    doWebviewClose();
                }
            });
        }
    }
}
