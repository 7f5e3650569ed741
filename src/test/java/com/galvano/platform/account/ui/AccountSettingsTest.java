/*
 * Drives the account settings screen of JoypleMainActivity under Robolectric. Each test signs up a
 * new email account, opens the screen with ShowProfileByUI, taps and types through the Screens
 * helpers, then reads the answer that Unity gets. The profile_ui_state field of that answer tells
 * how the screen ended, such as CLOSED, LINK_ERROR or WITHDRAW. Other tests cover the slide menu
 * and a fragment that outlives its activity across a configuration change.
 */
package com.galvano.platform.account.ui;

import static com.galvano.platform.account.ui.Screens.click;
import static com.galvano.platform.account.ui.Screens.text;
import static com.galvano.platform.account.ui.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;

import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.account.ui.custom.SlideMenu;
import com.galvano.platform.common.JR;
import com.galvano.platform.unity.JoypleUnityActivity;
import com.galvano.platform.unity.plugin.AuthPlugin;
import com.galvano.test.Host;
import com.google.android.gms.auth.api.signin.SignInActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {
    private JoypleUnityActivity unity;
    private String email;

    @Before
    public void setUp() {
        unity = Host.startAndInit(1);
        AuthPlugin.SetIgnoreEULA(true);
        // A new email per test keeps accounts from colliding, and the join must open before any
        // settings step runs.
        email = Host.email();
        AuthPlugin.LoginWithJoin("join", email, "secret1");
        assertEquals("OPEN", Host.data(Host.reply("join")).optString("state"));
    }

    /**
     * The user key label is filled only after the profile loads, so the helper waits for it to be
     * non-empty before returning the activity.
     */
    private JoypleMainActivity settings(String callbackId) {
        AuthPlugin.ShowProfileByUI(callbackId);
        JoypleMainActivity main = Screens.open(unity, JoypleMainActivity.class);
        Host.await(() -> !text(main, "joyple_account_setting_userkey").isEmpty());
        return main;
    }

    @Test
    public void profileScreenShowsTheAccountAndAnswersItsState() throws Exception {
        JoypleMainActivity main = settings("profile");
        assertEquals(Profile.getLoginUserKey(), text(main, "joyple_account_setting_userkey"));
        assertEquals(email, text(main, "joyple_account_connect_email_account"));
        // The answer is read after the close button and Screens.close, and must report CLOSED.
        click(main, "joyple_main_close_btn");
        Screens.close(unity, main);
        JSONObject data = Host.data(Host.reply("profile"));
        assertEquals("CLOSED", data.getString("profile_ui_state"));
    }

    @Test
    public void linkingAGoogleIdOfAnotherAccountAnswersTheErrorAsProfileData() throws Exception {
        // Google is enabled as a provider and google.account.id gets a new value from nanoTime.
        // The first account links type 5, then a second account tries the same id from the
        // settings button and gets -121 inside profile_ui_data.
        AuthPlugin.SetAuthProviders("[{\"auth_type\":5,\"google_server_id\":\"web-client\"}]");
        System.setProperty("google.account.id", "g" + System.nanoTime());
        AuthPlugin.LinkServiceWithAuthType("link", 5);
        Screens.close(unity, Screens.open(unity, SignInActivity.class));
        assertEquals(1, Host.reply("link").optInt("status"));
        AuthPlugin.LoginWithJoin("other", Host.email(), "secret1");
        Host.reply("other");
        JoypleMainActivity main = settings("profile");
        click(main, "joyple_account_add_google_btn");
        Screens.close(main, Screens.open(main, SignInActivity.class));
        Screens.close(unity, main);
        JSONObject data = Host.data(Host.reply("profile"));
        assertEquals("LINK_ERROR", data.getString("profile_ui_state"));
        assertEquals(-121, data.getJSONObject("profile_ui_data").getInt("errorCode"));
        System.clearProperty("google.account.id");
    }

    @Test
    public void changePasswordTakesTwoStepsAndLogsInAgain() {
        JoypleMainActivity main = settings("pw");
        // Step one takes the current password and must show the confirm fragment. Step two takes
        // the new password twice, and an empty back stack marks the end. The session stays open,
        // and the next email login needs the new password.
        click(main, "joyple_account_connect_email_change_pwd");
        type(main, "joyple_change_password_edit", "secret1");
        click(main, "joyple_change_password_next_try_btn");
        Host.await(() -> main.getSupportFragmentManager()
                .findFragmentByTag(FragmentType.JOYPLE_CHANGE_PASSWORD_CONFIRM.name()) != null);
        type(main, "joyple_change_email_n_pwd_edit", "secret2");
        type(main, "joyple_change_password_edit", "secret2");
        click(main, "joyple_change_password_next_try_btn");
        Host.await(() -> main.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertTrue(JoypleSession.getActiveSession().isOpened());
        AuthPlugin.Logout("out");
        Host.reply("out");
        AuthPlugin.LoginWithEmail("again", email, "secret2");
        assertEquals("OPEN", Host.data(Host.reply("again")).optString("state"));
    }

    @Test
    public void deleteFromTheMenuWithdrawsTheAccount() throws Exception {
        JoypleMainActivity main = settings("delete");
        // The delete button sits in the slide menu, so the menu is opened first. The delete button
        // on the JOYPLE_DELETE_ACCOUNT fragment then withdraws the account.
        click(main, "joyple_menu_btn");
        click(main, "joyple_menu_delete_btn");
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(FragmentType.JOYPLE_DELETE_ACCOUNT.name()));
        click(main, "joyple_delete_account_delete_btn");
        Screens.close(unity, main);
        assertEquals("WITHDRAW", Host.data(Host.reply("delete")).getString("profile_ui_state"));
        AuthPlugin.LoginWithEmail("gone", email, "secret1");
        assertTrue(Host.errorCode(Host.reply("gone")) < 0);
    }

    @Test
    public void slideMenuOpensHelpGamesAndTerms() {
        JoypleMainActivity main = settings("menu");
        // The menu column's grandparent is off screen until the menu opens; the open column then
        // matches the height of the main base view.
        View column = (View) main.findViewById(JR.id("joyple_menu_game_layout")).getParent();
        assertFalse(((View) column.getParent()).getGlobalVisibleRect(new Rect()));
        click(main, "joyple_menu_btn");
        assertEquals(main.findViewById(JR.id("joyple_main_base")).getHeight(), column.getHeight());
        click(main, "joyple_menu_help_btn");
        assertEquals(JoypleCustomerServiceActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Help starts JoypleCustomerServiceActivity right away. For the game and terms items, the
        // test waits for the start before checking for JoypleWebViewActivity.
        for (String item : new String[] {"joyple_menu_game_btn", "joyple_menu_clauses_btn"}) {
            click(main, item);
            Host.await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
            assertEquals("com.galvano.platform.common.webview.JoypleWebViewActivity",
                    shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        }
        assertEquals(View.VISIBLE, main.findViewById(JR.id("joyple_menu_delete_btn")).getVisibility());
    }

    @Test
    public void slideMenuTakesAMenuViewFromItsOldParent() {
        // A View may have only one parent, so setMenu must detach a menu that already sits in a
        // FrameLayout. Afterwards the menu's container has the SlideMenu as its parent.
        View menu = new View(unity);
        new FrameLayout(unity).addView(menu);
        SlideMenu slide = new SlideMenu(unity);
        slide.setMenu(menu);
        assertEquals(slide, ((View) menu.getParent()).getParent());
    }

    @Test
    public void theKeptScreenNavigatesInTheActivityMadeAfterAConfigurationChange() {
        AuthPlugin.ShowProfileByUI("kept");
        // The fragment is taken from the first activity, which recreate replaces. Clicking a
        // button in its old view must still push the change-password fragment into the new
        // activity's manager, once Screens.idle has run pending work.
        ActivityController<JoypleMainActivity> screen = Robolectric.buildActivity(JoypleMainActivity.class,
                shadowOf(unity).getNextStartedActivityForResult().intent).setup();
        Fragment kept = screen.get().getSupportFragmentManager().getFragments().get(0);
        JoypleMainActivity main = screen.recreate().get();
        kept.getView().findViewById(JR.id("joyple_account_connect_email_change_pwd")).performClick();
        Screens.idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(FragmentType.JOYPLE_CHANGE_PASSWORD.name()));
    }
}
