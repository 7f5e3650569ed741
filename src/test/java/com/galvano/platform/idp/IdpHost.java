/*
 * Test helper for the identity provider tests: it sets up the host with a fixed provider list and
 * finishes the provider screens the SDK starts. start() prepares the host activity, and login()
 * starts a login by callback key and then hands control to signIn(). signIn() builds the started
 * screen, runs the extra Apple web step when needed, waits for the screen to finish and passes its
 * result back. userKey() maps the current access token to the stub server's user key.
 */
package com.galvano.platform.idp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.common.JR;
import com.galvano.platform.unity.JoypleUnityActivity;
import com.galvano.platform.unity.plugin.AuthPlugin;
import com.galvano.stub.server.AccountApi;
import com.galvano.test.Host;
import com.facebook.AccessToken;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Plays the user's part on the identity providers' screens. */
final class IdpHost {
    /**
     * Google is auth_type 5 with a server id, Facebook is 4 with an app id, and 31 has no extra
     * fields.
     */
    static final String PROVIDERS = "[{\"auth_type\":5,\"google_server_id\":\"web-client-1\"},"
            + "{\"auth_type\":4,\"facebook_app_id\":\"fb-app-1\"},{\"auth_type\":31}]";

    private IdpHost() {
    }

    /**
     * EULA is ignored so logins are not held by the policy screen, and the Facebook token is
     * cleared so every test starts signed out of Facebook.
     */
    static JoypleUnityActivity start() {
        JoypleUnityActivity unity = Host.startAndInit(1);
        AuthPlugin.SetIgnoreEULA(true);
        AuthPlugin.SetAuthProviders(PROVIDERS);
        AccessToken.setCurrentAccessToken(null);
        return unity;
    }

    /** Signs in through the provider of authType (its screen answers with the set account id). */
    static void signIn(Activity from, int authType) throws Exception {
        ShadowActivity.IntentForResult started = Host.started(from);
        // Builds whichever Activity class the started intent names, so one helper serves every
        // provider.
        Activity screen = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class), started.intent).setup().get();
        // For 31 the test takes the message out of the setMessage('...') call in the page the stub
        // server returns and passes it to the Signinwithapple bridge as the page would; other
        // screens finish on their own.
        if (authType == 31) {
            String page = post(JoypleAccountAPI.APPLE_LOGIN_URI, "login_type=31&client_secret=" + Host.SECRET);
            Matcher m = Pattern.compile("setMessage\\('([^']*)'\\)").matcher(page);
            // The page text is the failure message, so a page without setMessage is shown in full.
            assertTrue(page, m.find());
            Object bridge = shadowOf((WebView) screen.findViewById(JR.id("joyple_webview_content"))).getJavascriptInterface("Signinwithapple");
            Method setMessage = bridge.getClass().getMethod("setMessage", String.class);
            setMessage.setAccessible(true);
            setMessage.invoke(bridge, m.group(1));
        }
        // The result is read only after the screen is finishing, so it is final.
        Host.await(screen::isFinishing);
        shadowOf(from).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Closes the screen the SDK started, answering resultCode without data. */
    static void answer(Activity from, int resultCode) {
        shadowOf(from).receiveResult(Host.started(from).intent, resultCode, null);
    }

    /**
     * The callback key is "login" plus the type, for example "login5", and the same key is read
     * back.
     */
    static JSONObject login(Activity from, int authType) throws Exception {
        AuthPlugin.LoginWithType("login" + authType, authType);
        signIn(from, authType);
        return Host.reply("login" + authType);
    }

    static String userKey() {
        return AccountApi.accessTokens.get(AuthPlugin.GetAccessToken());
    }

    /**
     * Sends form as a UTF-8 request body and returns the whole response; the "\A" delimiter makes
     * next() read everything, and an empty body makes it throw.
     */
    private static String post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }
}
