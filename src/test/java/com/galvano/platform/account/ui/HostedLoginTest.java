/*
 * Tests the login screens hosted in JoypleMainActivity: LoginByUI with each UI type, the email
 * login and register forms, find password, and linking a guest by UI. Helpers build what a test
 * needs first: account leaves a signed-out email user, freshGuest a guest just reset, and
 * guestLinkEnrollForm a filled enroll form on the guest link screen. Most tests end by closing the
 * activity with Screens.close and reading the answer for their callback id.
 */
package com.galvano.platform.account.ui;

import static com.galvano.platform.account.ui.Screens.click;
import static com.galvano.platform.account.ui.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.unity.JoypleUnityActivity;
import com.galvano.platform.unity.plugin.AuthPlugin;
import com.galvano.stub.server.AccountApi;
import com.galvano.stub.server.PlatformServer;
import com.galvano.test.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HostedLoginTest {
    private JoypleUnityActivity unity;

    @Before
    public void setUp() {
        unity = Host.startAndInit(1);
        AuthPlugin.SetIgnoreEULA(true);
    }

    /** Signs up through LoginWithJoin and signs out again, leaving an account to log in with. */
    static void account(String email, String password) {
        // Fails the test if the join does not open. The logout reply is read, so the next call
        // starts signed out.
        AuthPlugin.LoginWithJoin("join", email, password);
        assertEquals("OPEN", Host.data(Host.reply("join")).optString("state"));
        AuthPlugin.Logout("logout");
        Host.reply("logout");
    }

    /** Logs in as a guest of its own: the device's earlier guest may have been linked by another test. */
    static void freshGuest() {
        // Only the second login's answer is checked; the first login's answer is read so that
        // ResetGuest runs on a session.
        AuthPlugin.LoginWithType("guest", 1);
        Host.reply("guest");
        AuthPlugin.ResetGuest("reset");
        Host.reply("reset");
        AuthPlugin.LoginWithType("guest", 1);
        assertEquals("OPEN", Host.data(Host.reply("guest")).optString("state"));
    }

    /** A fresh guest's link screen with a new e-mail and its password typed into the enroll form. */
    private JoypleMainActivity guestLinkEnrollForm() {
        freshGuest();
        AuthPlugin.LinkServiceWithGuestByUI("link");
        // The form is filled but not submitted, so each test chooses when, and under which server
        // routes, the enroll runs.
        JoypleMainActivity main = Screens.open(unity, JoypleMainActivity.class);
        click(main, "joyple_account_add_email_btn");
        type(main, "joyple_register_email_edit", Host.email());
        type(main, "joyple_register_password_edit", "secret1");
        type(main, "joyple_register_confirm_password_edit", "secret1");
        return main;
    }

    private JoypleMainActivity loginScreen(String callbackId, int uiType) {
        // Tapping the email button leads to the email form fields that the tests type into.
        AuthPlugin.LoginByUI(callbackId, uiType);
        JoypleMainActivity main = Screens.open(unity, JoypleMainActivity.class);
        click(main, "joyple_login_email_btn");
        return main;
    }

    @Test
    public void emailLoginOnTheScreenOpensTheSessionAndAnswersUnity() {
        String email = Host.email();
        account(email, "secret1");
        JoypleMainActivity main = loginScreen("ui", 1);
        type(main, "joyple_email_account_edit", email);
        type(main, "joyple_email_password_edit", "secret1");
        click(main, "joyple_email_login_try_btn");
        Screens.close(unity, main);
        JSONObject reply = Host.reply("ui");
        assertEquals(1, reply.optInt("status"));
        assertEquals("OPEN", Host.data(reply).optString("state"));
        // Besides OPEN in the answer, the active session itself must be opened.
        assertTrue(JoypleSession.getActiveSession().isOpened());
    }

    @Test
    public void wrongPasswordKeepsTheScreenAndShowsTheErrorDialog() {
        String email = Host.email();
        account(email, "secret1");
        JoypleMainActivity main = loginScreen("bad", 1);
        type(main, "joyple_email_account_edit", email);
        type(main, "joyple_email_password_edit", "wrong12");
        click(main, "joyple_email_login_try_btn");
        // The test waits for the error dialog; the screen must then still be running, with its
        // password field emptied.
        Host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(main.isFinishing());
        assertEquals("", Screens.text(main, "joyple_email_password_edit"));
    }

    @Test
    public void eachUiTypeOpensItsScreenAndCloseAnswersCancel() {
        // Indexed by uiType, so slot 0 is unused, and types 1 and 2 share the JOYPLE_LOGIN root.
        // For example, uiType 3 must show JOYPLE_ACCOUNT_SETTING. Closing any of these screens
        // answers ACCESS_FAILED with -501.
        String[] roots = {null, "JOYPLE_LOGIN", "JOYPLE_LOGIN", "JOYPLE_ACCOUNT_SETTING", "JOYPLE_GUEST_ACCOUNT_LINK_UI"};
        for (int uiType = 1; uiType <= 4; uiType++) {
            AuthPlugin.LoginByUI("t" + uiType, uiType);
            JoypleMainActivity main = Screens.open(unity, JoypleMainActivity.class);
            assertNotNull(main.getSupportFragmentManager().findFragmentByTag(roots[uiType]));
            click(main, "joyple_main_close_btn");
            Screens.close(unity, main);
            JSONObject reply = Host.reply("t" + uiType);
            assertEquals("ACCESS_FAILED", Host.data(reply).optString("state"));
            assertEquals(-501, Host.errorCode(reply));
        }
    }

    @Test
    public void registerOnTheScreenJoinsAndOpens() {
        JoypleMainActivity main = loginScreen("reg", 1);
        click(main, "joyple_email_register_btn");
        // The register button opens the JOYPLE_REGISTER fragment. A new email with matching
        // password fields joins and answers OPEN.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(FragmentType.JOYPLE_REGISTER.name()));
        type(main, "joyple_register_email_edit", Host.email());
        type(main, "joyple_register_password_edit", "secret1");
        type(main, "joyple_register_confirm_password_edit", "secret1");
        click(main, "joyple_register_try_btn");
        Screens.close(unity, main);
        assertEquals("OPEN", Host.data(Host.reply("reg")).optString("state"));
    }

    @Test
    public void findPasswordSendsAndShowsTheSentNotice() {
        String email = Host.email();
        account(email, "secret1");
        JoypleMainActivity main = loginScreen("find", 1);
        click(main, "joyple_email_forgot_password_btn");
        type(main, "joyple_find_password_email_edit", email);
        click(main, "joyple_find_password_next_btn");
        // The next button id is reused on the finished notice, and its second tap clears the back
        // stack to zero.
        Host.await(() -> main.getSupportFragmentManager()
                .findFragmentByTag(FragmentType.JOYPLE_FIND_PASSWROD_FINISHED.name()) != null);
        click(main, "joyple_find_password_next_btn");
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void linkGuestByUiEnrollsAnEmailAndOpens() {
        JoypleMainActivity main = guestLinkEnrollForm();
        click(main, "joyple_register_try_btn");
        Screens.close(unity, main);
        // After the enroll, the link answers OPEN and the account is no longer a guest.
        assertEquals("OPEN", Host.data(Host.reply("link")).optString("state"));
        assertFalse(AuthPlugin.IsGuestUser());
    }

    @Test
    public void linkGuestByUiOpensEvenWhenTheProfileRefreshAfterTheEnrollFails() {
        JoypleMainActivity main = guestLinkEnrollForm();
        // The profile info route fails with -500 while the enroll runs, yet the link must still
        // answer OPEN. AccountApi.register in finally puts the routes back, so later tests see the
        // normal server even if a click throws.
        Host.server().route("/content/v2/users/info", call -> PlatformServer.fail(-500, "SERVER_ERROR"));
        try {
            click(main, "joyple_register_try_btn");
            Screens.close(unity, main);
        } finally {
            AccountApi.register(Host.server());
        }
        assertEquals("OPEN", Host.data(Host.reply("link")).optString("state"));
    }

    @Test
    public void enrollFromSettingsShowsTheEmailLinked() {
        freshGuest();
        AuthPlugin.ShowProfileByUI("profile");
        JoypleMainActivity main = Screens.open(unity, JoypleMainActivity.class);
        click(main, "joyple_account_add_email_btn");
        String email = Host.email();
        type(main, "joyple_register_email_edit", email);
        type(main, "joyple_register_password_edit", "secret1");
        type(main, "joyple_register_confirm_password_edit", "secret1");
        click(main, "joyple_register_try_btn");
        // The settings screen shows the new email on its email label once the enroll finishes, and
        // the test waits for that text.
        Host.await(() -> email.equals(Screens.text(main, "joyple_account_connect_email_account")));
    }
}
