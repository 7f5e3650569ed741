/*
 * Robolectric tests that drive the account overlay screens through AuthPlugin calls and the
 * Screens helpers, then check the reply the host receives under each call id. Before each test,
 * setUp starts and initialises the host with argument 1, turns the EULA skip on and completes a
 * join, so every screen is opened by a signed-in user. Screens.open, click and close carry each
 * screen from the intent that started it to the result handed back to the Unity activity.
 * Host.reply then reads the answer filed under the id that was passed to the plugin call.
 */
package com.galvano.platform.account.ui;

import static com.galvano.platform.account.ui.Screens.click;
import static com.galvano.platform.account.ui.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.internal.JoypleDialog;
import com.galvano.platform.unity.JoypleUnityActivity;
import com.galvano.platform.unity.plugin.AuthPlugin;
import com.galvano.platform.unity.plugin.CommonPlugin;
import com.galvano.test.Host;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OverlayScreensTest {
    /**
     * Host activity from setUp. Screens it starts for a result are found through its shadow, and
     * closed screens hand their results back to it.
     */
    private JoypleUnityActivity unity;

    @Before
    public void setUp() {
        unity = Host.startAndInit(1);
        // The skip must be on before the join. The second test shows that with the skip off, a
        // join waits on the terms toggles. Host.reply blocks until the join answers, so each test
        // starts logged in.
        AuthPlugin.SetIgnoreEULA(true);
        AuthPlugin.LoginWithJoin("join", Host.email(), "secret1");
        Host.reply("join");
    }

    @Test
    public void clickWrapWithBothTogglesOnAnswersTheAgreedList() throws Exception {
        // Clearing the allowed flag lets the click-wrap be shown for this user. The loop then
        // checks that both terms rows lie in the lower half of the decor view: with a
        // 1920-pixel-high view, each row's visible top must be greater than 960.
        Joyple.getInstance().setAllowedEULA(false);
        AuthPlugin.ShowClickWrapByUI("wrap");
        Screens.idle();
        for (String view : new String[] {"private_terms_add_ly", "mobile_terms_add_ly"}) {
            Rect shown = new Rect();
            assertTrue(view, unity.findViewById(JR.id(view)).getGlobalVisibleRect(shown));
            assertTrue(view, shown.top > unity.getWindow().getDecorView().getHeight() / 2);
        }
        click(unity, "private_terms_ani");
        click(unity, "mobile_terms_ani");
        // Idling the main looper for a second lets delayed work after the two toggles run before
        // the reply is read. The info list must then hold two entries.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        JSONArray info = Host.data(Host.reply("wrap")).getJSONArray("info");
        assertEquals(2, info.length());
    }

    @Test
    public void aJoinAfterAnEmailLoginStillShowsTheClickWrap() {
        String email = Host.email();
        AuthPlugin.LoginWithJoin("first", email, "secret1");
        Host.reply("first");
        AuthPlugin.LoginWithEmail("login", email, "secret1");
        Host.reply("login");
        AuthPlugin.Logout("out");
        Host.reply("out");
        // The join, email login and logout leave the user logged out after a prior email login.
        // Only then is the skip turned off, so the second join, with a new address, must pass
        // through the terms screen.
        AuthPlugin.SetIgnoreEULA(false);
        AuthPlugin.LoginWithJoin("join2", Host.email(), "secret1");
        // The join shows the terms asynchronously, so Host.await polls until the toggle view
        // exists. The join2 reply is read only after both toggles are on, and it must have state
        // OPEN.
        Host.await(() -> unity.findViewById(JR.id("mobile_terms_ani")) != null);
        click(unity, "private_terms_ani");
        click(unity, "mobile_terms_ani");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("OPEN", Host.data(Host.reply("join2")).optString("state"));
    }

    @Test
    public void customerServiceOpensTheHelpDeskWithItsExtras() {
        AuthPlugin.ShowCustomerServiceByUI("cs", "nick", "server-1", "{\"level\":3}");
        // The JSON extra passed above is not checked here; only the secret, user key, nickname and
        // server extras of the start intent are.
        JoypleCustomerServiceActivity page = Screens.open(unity, JoypleCustomerServiceActivity.class);
        Intent intent = page.getIntent();
        assertEquals(Host.SECRET, intent.getStringExtra("client_secret"));
        assertEquals(Profile.getLoginUserKey(), intent.getStringExtra("uid"));
        assertEquals("nick", intent.getStringExtra("nickname"));
        assertEquals("server-1", intent.getStringExtra("server"));
        assertFalse(page.isFinishing());
        WebView web = (WebView) Screens.view(page, "joyple_customer_service_wv");
        // This one-element holder lets the chooser lambda store its URIs. It starts non-null, so
        // the later null assertion proves the callback ran: the picker started for a result
        // returns RESULT_OK with an empty intent, which gives null URIs.
        Uri[][] picked = {{Uri.EMPTY}};
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> picked[0] = uris, null);
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertNull(picked[0]);
        // The close button finishes the page. Screens.close waits for that and passes the result
        // back, after which the cs reply must carry status 1.
        click(page, "joyple_customer_service_close_btn");
        Screens.close(unity, page);
        assertEquals(1, Host.reply("cs").optInt("status"));
    }

    @Test
    public void chineseRealNameClosingGives510AndEnteringAnswersSuccess() {
        // With the China build flag set, two rounds run. Closing the screen without input must
        // give error code -510, and entering a name and ID number, then confirming, must give
        // status 1.
        CommonPlugin.SetChinaBuild(true);
        AuthPlugin.ShowChineseRealNameAuthByUI("close");
        JoypleChineseRealNameActivity screen = goToRealNameScreen();
        click(screen, "joyple_chinese_realname_close_btn");
        Screens.close(unity, screen);
        assertEquals(-510, Host.errorCode(Host.reply("close")));

        AuthPlugin.ShowChineseRealNameAuthByUI("add");
        screen = goToRealNameScreen();
        type(screen, "joyple_chinese_realname_name_edit", "张三");
        type(screen, "joyple_chinese_realname_idnumber_edit", "110101199003070011");
        click(screen, "joyple_chinese_realname_confirm_btn");
        Screens.close(unity, screen);
        assertEquals(1, Host.reply("add").optInt("status"));
    }

    /**
     * Waits for the latest dialog to be a JoypleDialog that is showing, presses its positive
     * button, and then opens the real-name activity that the press started for a result. Calling
     * open before the press would find no started activity.
     */
    private JoypleChineseRealNameActivity goToRealNameScreen() {
        Host.await(() -> ShadowDialog.getLatestDialog() instanceof JoypleDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(JR.id("joyple_dialog_positive_btn")).performClick();
        return Screens.open(unity, JoypleChineseRealNameActivity.class);
    }
}
