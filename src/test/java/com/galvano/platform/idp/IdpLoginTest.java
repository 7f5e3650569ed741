/*
 * Tests Google (5), Facebook (4) and Apple (31) login and linking against the stub account server.
 * setUp gives each test new provider account ids through system properties, which the provider
 * screens answer with, so accounts never carry over between tests. Logins go through IdpHost.login
 * and links through LinkServiceWithAuthType followed by IdpHost.signIn. Results are checked on the
 * reply and on the stub server's AccountApi users and tokens.
 */
package com.galvano.platform.idp;

import static com.galvano.platform.idp.IdpHost.login;
import static com.galvano.platform.idp.IdpHost.signIn;
import static com.galvano.platform.idp.IdpHost.userKey;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.webview.JoypleWebViewActivity;
import com.galvano.platform.unity.JoypleUnityActivity;
import com.galvano.platform.unity.plugin.AuthPlugin;
import com.galvano.stub.server.AccountApi;
import com.galvano.stub.server.ThirdPartyApi;
import com.galvano.test.Host;
import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IdpLoginTest {
    private JoypleUnityActivity unity;

    @Before
    public void setUp() {
        unity = IdpHost.start();
        // The nanoTime suffix gives each test new Google, Facebook and Apple account ids.
        String id = String.valueOf(System.nanoTime());
        System.setProperty("google.account.id", "g" + id);
        System.setProperty("facebook.account.id", "f" + id);
        System.setProperty("apple.account.id", "a" + id);
    }

    private static void assertOpen(JSONObject reply) {
        // The reply text is the failure message, so an unexpected state shows the whole answer.
        assertEquals(reply.toString(), "OPEN", Host.data(reply).optString("state"));
    }

    @Test
    public void googleLoginMakesAnAccountAndFindsItAgain() throws Exception {
        assertOpen(login(unity, 5));
        String first = userKey();
        // The same Google id logs in a second time and must find the same user key, not create an
        // account.
        assertOpen(login(unity, 5));
        assertEquals(first, userKey());
    }

    @Test
    public void facebookLoginOpensTheSession() throws Exception {
        assertOpen(login(unity, 4));
        assertEquals(4, AuthPlugin.GetCurrentAuthType());
    }

    @Test
    public void appleLoginOpensTheSession() throws Exception {
        System.setProperty("apple.account.id", "001.a~?>");  // its token payload has a '_'
        assertOpen(login(unity, 31));
        assertEquals(31, AuthPlugin.GetCurrentAuthType());
        // The stub server keeps the id under sign_in_with_apple exactly as given.
        assertEquals("001.a~?>", AccountApi.users.get(userKey()).services.get("sign_in_with_apple"));
    }

    @Test
    public void closingTheApplePageGivesUserCanceled() {
        AuthPlugin.LoginWithType("apple", 31);
        Intent started = Host.started(unity).intent;
        Activity page = Robolectric.buildActivity(JoypleWebViewActivity.class, started).setup().get();
        // Closing the Apple page before signing in gives -501.
        page.findViewById(JR.id("webview_close_iv")).performClick();
        shadowOf(unity).receiveResult(started, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertEquals(-501, Host.errorCode(Host.reply("apple")));
    }

    @Test
    public void eachProviderLinksToTheLoggedInAccount() throws Exception {
        // An email account is joined first, and each provider is then linked to it.
        AuthPlugin.LoginWithJoin("join", Host.email(), "secret1");
        assertOpen(Host.reply("join"));
        for (int type : new int[]{5, 4, 31}) {
            AuthPlugin.LinkServiceWithAuthType("link" + type, type);
            signIn(unity, type);
            assertEquals(1, Host.reply("link" + type).optInt("status"));
        }
        // After three links the user has four services, one more than the three providers.
        assertEquals(4, AccountApi.users.get(userKey()).services.size());
    }

    @Test
    public void linkingAProviderIdOfAnotherAccountGivesTheDuplicateAnswer() throws Exception {
        // The first login ties this Google id to its own account, so linking it later to the
        // joined account gives status 0 and -121.
        assertOpen(login(unity, 5));
        AuthPlugin.LoginWithJoin("join", Host.email(), "secret1");
        assertOpen(Host.reply("join"));
        AuthPlugin.LinkServiceWithAuthType("dup", 5);
        signIn(unity, 5);
        JSONObject reply = Host.reply("dup");
        assertEquals(0, reply.optInt("status"));
        assertEquals(-121, Host.errorCode(reply));
    }

    @Test
    public void logoutSignsTheProviderOut() throws Exception {
        assertOpen(login(unity, 4));
        AuthPlugin.Logout("out");
        assertEquals("CLOSED", Host.data(Host.reply("out")).optString("state"));
        // Logging out of a Facebook login clears the Facebook access token.
        assertNull(AccessToken.getCurrentAccessToken());
        assertOpen(login(unity, 5));
        AuthPlugin.Logout("out");
        // Only drains the logout reply so the queue stays clean.
        Host.reply("out");
        // After a Google logout a silent sign-in does not succeed.
        assertFalse(GoogleSignIn.getClient(unity, GoogleSignInOptions.DEFAULT_SIGN_IN).silentSignIn().isSuccessful());
    }

    @Test
    public void aFacebookTokenGivenAfterLogoutSignsInItsOwnAccount() throws Exception {
        assertOpen(login(unity, 4));
        String first = userKey();
        AuthPlugin.Logout("out");
        Host.reply("out");
        // A new token passed directly, without the provider screen, signs in as a different
        // account from the one before logout.
        AuthPlugin.LoginWithType("token", 4, "fbtoken-" + System.nanoTime());
        assertOpen(Host.reply("token"));
        assertNotEquals(first, userKey());
    }

    @Test
    public void advertisingIdReachesGameInfoAndTheCollectEndpoint() throws Exception {
        String adid = "ad-" + System.nanoTime();
        System.setProperty("google.adid", adid);
        assertOpen(login(unity, 5));
        final String key = userKey();
        // Both places are waited for rather than asserted at once; the stub server stores the id
        // under the user's key.
        Host.await(() -> adid.equals(GameInfoManager.GetInstance().GetGoogleAdid()) && adid.equals(ThirdPartyApi.adIds.get(key)));
    }
}
