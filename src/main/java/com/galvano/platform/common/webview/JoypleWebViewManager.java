/*
 * Starts JoypleWebViewActivity with extras built from its arguments and turns the activity's
 * result into a JoypleWebViewInfo for the caller. Both public entry points only fill a Bundle
 * under the keys the activity reads, then share one launch path that registers a result listener
 * with ActivityResultHelper. A result code equal to the Apple login type becomes an APPLE_LOGIN
 * event carrying the token; any other code, including a plain close, becomes CLOSE_VIEW with null
 * data. A single instance lives in a holder class.
 */
package com.galvano.platform.common.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvano.platform.common.ActivityResultHelper;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.utils.JoypleUtil;

public class JoypleWebViewManager {

    private static final String JOYPLE_WEBVIEW_ACTIVITY = "com.galvano.platform.common.webview.JoypleWebViewActivity";
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleWebViewManager.class);
    /**
     * Extra keys that JoypleWebViewActivity reads in init, so both classes must use the same
     * strings.
     */
    static final String JOYPLE_WEBVIEW_ENABLE_LOADING_BAR_PARAM_KEY = "joyple_webview_enable_loading_bar";
    static final String JOYPLE_WEBVIEW_URL_PARAM_KEY = "joyple_webview_url";
    static final String JOYPLE_WEBVIEW_TITLE_PARAM_KEY = "joyple_webview_title";
    static final String JOYPLE_WEBVIEW_APPLE_LOGIN = "joyple_webview_apple_login";

    public static JoypleWebViewManager getInstance() {
        return JoypleWebViewHolder.INSTANCE;
    }

    /**
     * WebView를 실행하는 메소드
     *
     * @param activity           실행할 Activity 객체
     * @param enableLoadingBar   로딩 바 표시 여부
     * @param url                실행할 url
     * @param title              화면 상단에 나오는 타이틀
     * @param webViewCallback    실행 결과를 콜백 받을 Listener
     */
    public void showWebView(Activity activity,
                            boolean enableLoadingBar,
                            String url,
                            String title,
                            JoypleResultCallback<JoypleWebViewInfo> webViewCallback) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(JoypleWebViewManager.JOYPLE_WEBVIEW_ENABLE_LOADING_BAR_PARAM_KEY, enableLoadingBar);
        bundle.putString(JoypleWebViewManager.JOYPLE_WEBVIEW_URL_PARAM_KEY, url);
        bundle.putString(JoypleWebViewManager.JOYPLE_WEBVIEW_TITLE_PARAM_KEY, title);

        showWebViewWithBundle(activity, bundle, webViewCallback);
    }

    /**
     * No loading-bar or title extra is set, so the activity reads false and empty: no dialog, no
     * navigation bar, and the plain top bar shows at once.
     */
    public void showWebViewByAppleLogin(Activity activity,
                                        String url,
                                        JoypleResultCallback<JoypleWebViewInfo> webViewCallback) {

        Bundle bundle = new Bundle();
        bundle.putString(JoypleWebViewManager.JOYPLE_WEBVIEW_URL_PARAM_KEY, url);
        bundle.putBoolean(JOYPLE_WEBVIEW_APPLE_LOGIN, true);

        showWebViewWithBundle(activity, bundle, webViewCallback);
    }

    private void showWebViewWithBundle(Activity activity, Bundle bundle, JoypleResultCallback<JoypleWebViewInfo> webViewCallback) {
        try {
            // The activity class is looked up by name. If it is missing, the error is only printed
            // and the callback is never called.
            Intent intent = new Intent(activity, Class.forName(JOYPLE_WEBVIEW_ACTIVITY));
            intent.putExtras(bundle);

            ActivityResultHelper.startActivityForResult(activity, 15013, intent, new ActivityResultHelper.ActivityResultListener() {
                @Override
                public void onActivityResult(int result, Intent data) {
                    JoypleWebViewInfo joypleWebViewInfo = new JoypleWebViewInfo();
                    // Matches the result code that the activity's setMessage sets; a missing Token
                    // becomes an empty string.
                    if(result == AuthType.APPLE.getLoginType()) {
                        joypleWebViewInfo.event = JoypleWebViewInfo.eWebViewEvent.APPLE_LOGIN;
                        String appleToken = data.getStringExtra("Token");
                        if (appleToken != null) {
                            joypleWebViewInfo.data = appleToken;
                        } else {
                            joypleWebViewInfo.data = "";
                        }
                    } else {
                        joypleWebViewInfo.event = JoypleWebViewInfo.eWebViewEvent.CLOSE_VIEW;
                        joypleWebViewInfo.data = null;
                    }

                    // Every outcome, a close included, is reported as a success result.
                    if (webViewCallback != null) {
                        webViewCallback.onResult(JoypleResult.getSuccessResult(joypleWebViewInfo));
                    }
                }
            });

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * INSTANCE is created once, when getInstance first touches this class.
     */
    private final static class JoypleWebViewHolder {
        public final static JoypleWebViewManager INSTANCE = new JoypleWebViewManager();
    }
}
