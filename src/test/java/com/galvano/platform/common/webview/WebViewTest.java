/*
 * Tests the SDK web view screen started by Joyple.Common.ShowWebview. The test builds the screen
 * from the started intent, drives its WebViewClient callbacks directly and calls the JoypleData
 * JavaScript bridge by reflection. A bridge message can change the account's auth type, but only
 * while the loaded page has the same origin. Closing the screen returns its result to the host
 * activity, which hands a JoypleWebViewInfo to the callback.
 */
package com.galvano.platform.common.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvano.platform.Joyple;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.internal.JoypleLoadingManager;
import com.galvano.platform.unity.JoypleUnityActivity;
import com.galvano.stub.server.CommonApi;
import com.galvano.test.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    @Test
    public void pageOpensWithLoadingBarAndClosingAnswersCloseView() throws Exception {
        Host.server();
        CommonApi.reset();
        JoypleUnityActivity activity = Host.startAndInit(1);
        // The page is served from the stub server's "sys" base, the origin the bridge accepts.
        String url = Host.server().base("sys") + "/page/notice";
        final AtomicReference<JoypleWebViewInfo> closed = new AtomicReference<>();
        // The callback keeps the content of the result so the close event can be checked after the
        // screen finishes.
        Joyple.Common.ShowWebview(activity, true, url, new JoypleResultCallback<JoypleWebViewInfo>() {
            @Override
            public void onResult(JoypleResult<JoypleWebViewInfo> result) {
                closed.set(result.getContent());
            }
        });
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        JoypleWebViewActivity screen = Robolectric.buildActivity(JoypleWebViewActivity.class, started).setup().get();
        WebView web = screen.findViewById(JR.id("joyple_webview_content"));
        // The screen loads exactly the URL that was passed in.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // Calling the client by hand shows the loading dialog; onPageFinished hides it again.
        client.onPageStarted(web, url, null);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof JoypleLoadingManager.JoypleLoadingDialog && loading.isShowing());
        client.onPageFinished(web, url);
        assertFalse(loading.isShowing());

        Object bridge = shadowOf(web).getJavascriptInterface("JoypleData");
        // The bridge class is reached by reflection, so setAccessible is needed before invoking
        // joypleResponse.
        Method respond = bridge.getClass().getMethod("joypleResponse", String.class);
        respond.setAccessible(true);
        // A change_auth_type action with auth_type 5 sets the account's auth type to
        // AuthType.valueOf(5).
        respond.invoke(bridge, "{\"joyple\":{\"action\":\"change_auth_type\",\"param\":{\"auth_type\":5}}}");
        // The change takes effect only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AuthType.valueOf(5), com.galvano.platform.account.core.Joyple.getInstance().getAuthType());

        screen.findViewById(JR.id("webview_close_iv")).performClick();
        assertTrue(screen.isFinishing());
        // The callback runs only when the host activity receives the screen's result; closing the
        // screen gives CLOSE_VIEW.
        shadowOf(activity).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(JoypleWebViewInfo.eWebViewEvent.CLOSE_VIEW, closed.get().getEvent());
    }

    @Test
    public void bridgeIgnoresAPageOfAnotherOrigin() throws Exception {
        JoypleUnityActivity activity = Host.startFresh();
        // No callback is passed here, since only the bridge is checked.
        Joyple.Common.ShowWebview(activity, false, Host.server().base("sys") + "/page/notice", null);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        WebView web = Robolectric.buildActivity(JoypleWebViewActivity.class, started).setup().get().findViewById(JR.id("joyple_webview_content"));
        // GUEST is set first so that any change made by the bridge would show.
        com.galvano.platform.account.core.Joyple.getInstance().setAuthType(AuthType.GUEST);
        // Starting a page on another origin makes the bridge ignore the next message, so the auth
        // type stays GUEST.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://other.example/page", null);
        Object bridge = shadowOf(web).getJavascriptInterface("JoypleData");
        Method respond = bridge.getClass().getMethod("joypleResponse", String.class);
        respond.setAccessible(true);
        respond.invoke(bridge, "{\"joyple\":{\"action\":\"change_auth_type\",\"param\":{\"auth_type\":5}}}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AuthType.GUEST, com.galvano.platform.account.core.Joyple.getInstance().getAuthType());
    }
}
