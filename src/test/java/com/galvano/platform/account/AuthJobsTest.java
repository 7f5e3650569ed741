/*
 * Covers logins and what follows them: guest, email, provider and Kakao sign-ins, automatic login,
 * logout, withdraw and guest reset, all through AuthPlugin with callback ids. The session helper
 * folds a reply into one string, so a test can assert either an open state or an error code with
 * the same assertEquals. Checks read both the plugin's queries and the stub server's token and
 * user maps in AccountApi.
 */
package com.galvano.platform.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvano.platform.Joyple;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.unity.plugin.AuthPlugin;
import com.galvano.stub.server.AccountApi;
import com.galvano.test.Host;
import com.galvano.platform.unity.JoypleUnityActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/** Logins, the session queries after them, logout, withdraw and the guest calls (AuthPlugin). */
@RunWith(RobolectricTestRunner.class)
public class AuthJobsTest {
    private JoypleUnityActivity unity;

    @Before
    public void setUp() {
        unity = Host.startAndInit(1);
        AuthPlugin.SetIgnoreEULA(true);
    }

    /** The session reply of a login-style call: its state, or the error code when it failed. */
    static String session(String callbackId) {
        JSONObject reply = Host.reply(callbackId);
        return reply.optInt("status") == 1 ? Host.data(reply).optString("state") : String.valueOf(Host.errorCode(reply));
    }

    /**
     * Shared with AccountCallsTest; it fails the test at once if the guest login does not open.
     */
    static void guest() {
        AuthPlugin.LoginWithType("guest", 1);
        assertEquals("OPEN", session("guest"));
    }

    @Test
    public void guestLoginOpensTheSessionAndLogoutClosesIt() {
        guest();
        assertTrue(AuthPlugin.HasAccessToken());
        assertTrue(AuthPlugin.IsLoggedIn());
        assertTrue(AuthPlugin.IsAlreadyLogin());
        assertTrue(AuthPlugin.IsGuestUser());
        assertEquals(1, AuthPlugin.GetCurrentAuthType());
        String token = AuthPlugin.GetAccessToken();
        // The server maps the issued token to the logged-in user key. After logout the token is
        // gone there, the plugin's token is an empty string, and the auth type is -1.
        assertEquals(Profile.getLoginUserKey(), AccountApi.accessTokens.get(token));
        assertFalse(AuthPlugin.GetRefreshToken().isEmpty());

        AuthPlugin.Logout("out");
        assertEquals("CLOSED", session("out"));
        assertFalse(AuthPlugin.HasAccessToken());
        assertFalse(AuthPlugin.IsLoggedIn());
        assertEquals("", AuthPlugin.GetAccessToken());
        assertNull(JoypleSession.getActiveSession().getAccessToken());
        assertEquals(-1, AuthPlugin.GetCurrentAuthType());
        assertFalse(AccountApi.accessTokens.containsKey(token));
    }

    @Test
    public void autoLoginUsesTheStoredTokensAndFailsWithoutThem() {
        guest();
        String user = Profile.getLoginUserKey();
        // Login with no arguments signs in again after the guest login, and the token belongs to
        // the same user. After logout, the same call fails with -514.
        AuthPlugin.Login("auto");
        assertEquals("OPEN", session("auto"));
        assertEquals(user, AccountApi.accessTokens.get(AuthPlugin.GetAccessToken()));

        AuthPlugin.Logout("out");
        session("out");
        AuthPlugin.Login("none");
        assertEquals("-514", session("none"));
    }

    @Test
    public void facadeLoginAnswersSuccessOnOpenAndTheErrorOtherwise() {
        // The facade answers through a callback, so the result is kept in an AtomicReference and
        // polled with Host.await. It is reset to null before the second call so that the wait sees
        // the new answer.
        final AtomicReference<JoypleResult<Void>> result = new AtomicReference<>();
        guest();
        Joyple.Auth.Login(unity, result::set);
        Host.await(() -> result.get() != null);
        assertTrue(result.get().isSuccess());

        AuthPlugin.Logout("out");
        session("out");
        result.set(null);
        Joyple.Auth.Login(unity, result::set);
        Host.await(() -> result.get() != null);
        assertEquals(-514, result.get().getErrorCode());
    }

    @Test
    public void emailLoginChecksTheAccountAndPassword() {
        String email = Host.email();
        AuthPlugin.LoginWithJoin("join", email, "secret1");
        assertEquals("OPEN", session("join"));
        assertFalse(AuthPlugin.IsGuestUser());
        // Email accounts report auth type 3. Joining an existing email again gives -113, a wrong
        // password gives -101, and an unknown email gives -100.
        assertEquals(3, AuthPlugin.GetCurrentAuthType());
        AuthPlugin.LoginWithJoin("again", email, "secret1");
        assertEquals("-113", session("again"));

        AuthPlugin.LoginWithEmail("wrong", email, "secret2");
        assertEquals("-101", session("wrong"));
        AuthPlugin.LoginWithEmail("unknown", Host.email(), "secret1");
        assertEquals("-100", session("unknown"));
        AuthPlugin.LoginWithEmail("right", email, "secret1");
        assertEquals("OPEN", session("right"));
    }

    @Test
    public void providerTokenAndKakaoLoginsSignInTheProviderAccount() {
        String token = "fb-" + System.nanoTime();
        AuthPlugin.LoginWithType("fb", 4, token);
        assertEquals("OPEN", session("fb"));
        assertEquals(4, AuthPlugin.GetCurrentAuthType());
        assertEquals(token, AccountApi.users.get(Profile.getLoginUserKey()).services.get("facebook"));
        // An empty provider token fails with -522. Kakao login reports type 28 and keeps the given
        // player id in GameInfoManager.
        AuthPlugin.LoginWithType("none", 4, "");
        assertEquals("-522", session("none"));

        AuthPlugin.LoginWithKakao("kakao", "kakao-token", "player-7");
        assertEquals("OPEN", session("kakao"));
        assertEquals(28, AuthPlugin.GetCurrentAuthType());
        assertEquals("player-7", GameInfoManager.GetInstance().GetKakaoPlayerId());
    }

    @Test
    public void withdrawRemovesTheAccount() {
        String email = Host.email();
        AuthPlugin.LoginWithJoin("join", email, "secret1");
        session("join");
        String user = Profile.getLoginUserKey();
        AuthPlugin.Withdraw("bye");
        assertEquals("CLOSED", session("bye"));
        // Withdraw answers CLOSED and removes the user from the server, so logging in with the old
        // credentials then fails with -100.
        assertFalse(AccountApi.users.containsKey(user));
        AuthPlugin.LoginWithEmail("gone", email, "secret1");
        assertEquals("-100", session("gone"));
    }

    @Test
    public void resetGuestGivesTheDeviceANewGuestAccount() {
        guest();
        String first = Profile.getLoginUserKey();
        AuthPlugin.CheckExistGuest("exists");
        // game_exists flips from 1 to 0 after the reset, and the next guest login gets a different
        // user key.
        assertEquals(1, Host.data(Host.reply("exists")).optInt("game_exists"));

        AuthPlugin.ResetGuest("reset");
        assertEquals(1, Host.reply("reset").optInt("status"));
        AuthPlugin.CheckExistGuest("gone");
        assertEquals(0, Host.data(Host.reply("gone")).optInt("game_exists"));
        guest();
        assertNotEquals(first, Profile.getLoginUserKey());
    }
}
