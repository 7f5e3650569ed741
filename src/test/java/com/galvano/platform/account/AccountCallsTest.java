/*
 * Tests the account calls other than plain logins through the AuthPlugin and UserPlugin entry
 * points. Each call is tagged with a callback id; Host.reply returns the answer for that id, and
 * Host.data or Host.errorCode unpacks it. Results are checked in the plugin's own state and in the
 * stub server's static maps in AccountApi. Tests that change a static flag of AccountApi or the
 * Common settings restore it in finally, because these statics outlive a single test.
 */
package com.galvano.platform.account;

import static com.galvano.platform.account.AuthJobsTest.guest;
import static com.galvano.platform.account.AuthJobsTest.session;
import static com.galvano.test.Host.await;
import static com.galvano.test.Host.email;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.model.local.JoypleData;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.JoypleSharedPreferenceManager;
import com.galvano.platform.unity.JoypleUnityActivity;
import com.galvano.platform.unity.plugin.AuthPlugin;
import com.galvano.platform.unity.plugin.UserPlugin;
import com.galvano.stub.server.AccountApi;
import com.galvano.test.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** Links, email management, profile, friends, the token retry and the other account calls. */
@RunWith(RobolectricTestRunner.class)
public class AccountCallsTest {
    private JoypleUnityActivity unity;

    @Before
    public void setUp() {
        unity = Host.startAndInit(1);
        AuthPlugin.SetIgnoreEULA(true);
    }

    private static String user() {
        return Profile.getLoginUserKey();
    }

    /** Signs in as a new guest account of this device. */
    private static void freshGuest() {
        // The first guest login gives ResetGuest a session to act on. The second login comes after
        // the reset, which AuthJobsTest shows yields a new user key.
        guest();
        AuthPlugin.ResetGuest("reset");
        Host.reply("reset");
        guest();
    }

    /**
     * Counts the server's recorded calls to the auto-login path, which these tests treat as token
     * reissues. Tests compare the count before and after a call, so logins made earlier in the run
     * don't matter.
     */
    private static int reissues() {
        int n = 0;
        for (Object call : Host.server().received.toArray()) {
            if (((com.galvano.stub.server.PlatformServer.Call) call).path.equals("/account/v2/auto-login")) n++;
        }
        return n;
    }

    @Test
    public void guestLinksAnEmailAndTheProfileShowsIt() {
        // Linking an email makes the guest an email account: auth type 3, the same user key in the
        // profile, and the email kept in shared preferences.
        freshGuest();
        String email = email();
        AuthPlugin.LinkServiceWithEmail("link", email, "secret1");
        assertEquals("OPEN", session("link"));

        UserPlugin.RequestProfile("profile");
        JSONObject data = Host.data(Host.reply("profile"));
        assertEquals("PROFILE", data.optString("event"));
        assertEquals(user(), data.optJSONObject("user_info").optString("user_key"));
        assertNotNull(JoypleData.getInstance().getProfile());
        assertFalse(AuthPlugin.IsGuestUser());
        assertEquals(email, JoypleSharedPreferenceManager.getLoginEmail(unity));
        assertEquals(3, AuthPlugin.GetCurrentAuthType());
    }

    @Test
    public void managementEmailAccountRegistersTheEmail() {
        freshGuest();
        String email = email();
        // The request is a JSON string with email, password and operationType. On success, the
        // stub server stores the email as the account's joyple service.
        AuthPlugin.ManagementEmailAccount("mail", "{\"email\":\"" + email + "\",\"password\":\"secret1\",\"operationType\":\"EMAIL_REGISTER\"}");
        assertEquals(1, Host.reply("mail").optInt("status"));
        assertEquals(email, AccountApi.users.get(user()).services.get("joyple"));
    }

    @Test
    public void aProviderOwnedByAnotherAccountIsVerifiedAndMerged() {
        // A new type-4 token per run first creates an owner account. A fresh guest then tries to
        // link the same token and gets -121.
        String token = "fb-" + System.nanoTime();
        AuthPlugin.LoginWithType("fb", 4, token);
        session("fb");
        String owner = user();
        freshGuest();
        AuthPlugin.LinkServiceWithAuthType("link", 4, token);
        assertEquals("-121", session("link"));

        // Verification reports dup_type 2 and the owner's key. Merging with the guest's own key
        // moves the facebook link to the current account, and after that a second type-4 token is
        // refused with -122.
        AuthPlugin.RequestVerifyAccount("verify", 4);
        JSONObject verify = Host.data(Host.reply("verify"));
        assertEquals(2, verify.optInt("dup_type"));
        assertEquals(owner, verify.optString("user_key"));
        AuthPlugin.RequestMergeAccount("merge", user());
        assertEquals("OnDuplicateAccountFinished", Host.data(Host.reply("merge")).optString("event"));
        assertEquals(token, AccountApi.users.get(user()).services.get("facebook"));

        AuthPlugin.LinkServiceWithAuthType("again", 4, "fb-" + System.nanoTime());
        assertEquals("-122", session("again"));
    }

    @Test
    public void linkingATypeWithNoLinkFailsAndKeepsTheSession() {
        AuthPlugin.LoginWithJoin("join", email(), "secret1");
        session("join");
        String user = user();
        // Type 1 is the guest type. Linking it answers -500 and leaves both the auth type and the
        // user key unchanged.
        AuthPlugin.LinkServiceWithAuthType("link", 1);
        assertEquals("-500", session("link"));
        assertEquals(3, AuthPlugin.GetCurrentAuthType());
        assertEquals(user, user());
    }

    @Test
    public void friendsAreAddedUpdatedListedAndSearched() {
        // The first fresh guest's key becomes the friend and the second guest makes the calls.
        // Keys must be numeric, because Integer.parseInt reads them.
        freshGuest();
        String friend = user();
        freshGuest();
        UserPlugin.ReqeustAddFriend("add", Integer.parseInt(friend));
        assertEquals("ADD_FRIEND", Host.data(Host.reply("add")).optString("event"));
        UserPlugin.RequestUpdateFriendStatus("update", Integer.parseInt(friend), 2);
        assertEquals(2, Host.data(Host.reply("update")).optJSONObject("friend").optInt("status"));
        UserPlugin.RequestFriends("list");
        assertEquals(friend, Host.data(Host.reply("list")).optJSONArray("friends").optJSONObject(0).optString("user_key"));
        UserPlugin.RequestRecommendFriends("recommend");
        assertEquals("FRIENDS", Host.data(Host.reply("recommend")).optString("event"));
        // The search term is "player" followed by the friend's key, and the friend must come first
        // in the result. Adding user key 1 answers -100.
        UserPlugin.RequestSearchUsers("search", "player" + friend);
        assertEquals(friend, Host.data(Host.reply("search")).optJSONArray("users").optJSONObject(0).optString("user_key"));
        UserPlugin.ReqeustAddFriend("nobody", 1);
        assertEquals(-100, Host.errorCode(Host.reply("nobody")));
    }

    @Test
    public void anExpiredAccessTokenIsReissuedAndTheCallSentAgain() {
        guest();
        String stale = AuthPlugin.GetAccessToken();
        AccountApi.expireAccessTokens();
        int before = reissues();
        UserPlugin.RequestProfile("profile");
        assertEquals(1, Host.reply("profile").optInt("status"));
        assertEquals(before + 1, reissues());
        assertFalse(stale.equals(AuthPlugin.GetAccessToken()));
    }

    @Test
    public void theRetryStopsAfterFiveReissuesInARow() {
        guest();
        // With issueStale on, each reissued token is rejected again. The client stops after five
        // reissues and reports -103, and finally clears the flag for later tests.
        AccountApi.issueStale = true;
        try {
            AccountApi.expireAccessTokens();
            int before = reissues();
            UserPlugin.RequestProfile("profile");
            assertEquals(-103, Host.errorCode(Host.reply("profile")));
            assertEquals(before + 5, reissues());
        } finally {
            AccountApi.issueStale = false;
        }
    }

    @Test
    public void aFailedReissueGivesTheCallItsError() {
        guest();
        AccountApi.expireAccessTokens();
        // Clearing the server's refresh tokens makes the reissue itself fail, so the profile call
        // answers -103.
        AccountApi.refreshTokens.clear();
        UserPlugin.RequestProfile("profile");
        assertEquals(-103, Host.errorCode(Host.reply("profile")));
    }

    @Test
    public void twoCallsWithAnExpiredTokenAreBothAnswered() {
        guest();
        AccountApi.expireAccessTokens();
        // Both calls are sent before either reply is read, so both start with the expired token;
        // each must still get an answer.
        UserPlugin.RequestProfile("profile");
        UserPlugin.RequestFriends("friends");
        assertEquals(1, Host.reply("profile").optInt("status"));
        assertNotNull(Host.reply("friends"));
    }

    @Test
    public void profileImageIsPickedAndUploaded() throws Exception {
        guest();
        // The picked image is a five-byte temp file. The test catches the GET_CONTENT intent that
        // the call starts, feeds back the file's Uri as RESULT_OK, then expects size 5 and the
        // same bytes on the server.
        File image = File.createTempFile("face", ".png");
        byte[] bytes = {1, 2, 3, 4, 5};
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(bytes);
        }
        AuthPlugin.UpdateProfileImage("image");
        Intent picker = shadowOf(unity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(unity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        assertEquals(5, Host.data(Host.reply("image")).optInt("image_size"));
        assertArrayEquals(bytes, AccountApi.users.get(user()).image);
    }

    @Test
    public void chineseRealNameNeedsTheChinaBuild() {
        guest();
        // With the China build off, the real-name check answers -509. With it on, adding a name
        // returns a non-empty value, the check reports 1, and the ID duplicate check reports 0.
        com.galvano.platform.Joyple.Common.SetChinaBuild(false);
        AuthPlugin.CheckExistChineseRealName("off");
        assertEquals(-509, Host.errorCode(Host.reply("off")));

        com.galvano.platform.Joyple.Common.SetChinaBuild(true);
        try {
            AuthPlugin.AddChineseRealName("add", "王小明", "110101199003070000");
            assertFalse(Host.data(Host.reply("add")).optString("value").isEmpty());
            AuthPlugin.CheckExistChineseRealName("exists");
            assertEquals(1, Host.data(Host.reply("exists")).optInt("exists"));
            AuthPlugin.CheckDuplicateExistChineseIDNumber("dup", "110101199003070000");
            assertEquals(0, Host.data(Host.reply("dup")).optInt("exists"));
            // A new guest can register the same ID number only after
            // SetUseChineseRealNameDuplicate(true); finally turns both settings off again.
            freshGuest();
            com.galvano.platform.Joyple.Common.SetUseChineseRealNameDuplicate(true);
            AuthPlugin.AddChineseRealName("again", "王小明", "110101199003070000");
            assertEquals(1, Host.reply("again").optInt("status"));
        } finally {
            com.galvano.platform.Joyple.Common.SetChinaBuild(false);
            com.galvano.platform.Joyple.Common.SetUseChineseRealNameDuplicate(false);
        }
    }

    @Test
    public void settingsAndClientErrorsReachTheirStores() {
        // Only GOOGLE is listed in the provider array, with server id web-client, so FACEBOOK
        // comes out disabled.
        AuthPlugin.SetAuthProviders("[{\"auth_type\":5,\"google_server_id\":\"web-client\"}]");
        assertEquals("web-client", Joyple.getInstance().getAuthProvider(AuthType.GOOGLE).getAuthProviderId());
        assertFalse(Joyple.getInstance().enableAuthProvider(AuthType.FACEBOOK));
        AuthPlugin.SetCustomerServiceInfo("nick", "server-1", "{}");
        assertEquals("server-1", Joyple.getInstance().getServerName());

        // SendClientErrorToServer returns before the log arrives, so the test waits for clientLogs
        // to grow past its old size and reads the entry at that index.
        int before = AccountApi.clientLogs.size();
        AuthPlugin.SendClientErrorToServer("broken state");
        await(() -> AccountApi.clientLogs.size() > before);
        JSONObject log = AccountApi.clientLogs.get(before);
        assertEquals("broken state", log.optJSONArray("errorInfo").optJSONObject(0).optString("errorMessage"));
    }
}
