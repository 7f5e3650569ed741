/*
 * Tests how maintenance notices flow from the stub server's record to the game and on to the
 * popup. CommonPlugin.RequestMaintenanceInfo fetches the record and answers under a callback key.
 * GetMaintenanceInfo then returns the stored record, and ShowMaintenanceInfoByUI draws it in a
 * JoypleDialog. Each test starts from Host.startFresh(), and the record is set on
 * CommonApi.maintenance before the request is made.
 */
package com.galvano.platform.common.notice.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.galvano.platform.common.JR;
import com.galvano.platform.common.internal.JoypleDialog;
import com.galvano.platform.unity.plugin.CommonPlugin;
import com.galvano.stub.server.CommonApi;
import com.galvano.test.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {

    @Before
    public void setUp() {
        Host.startFresh();
    }

    @Test
    public void noRecordGivesSuccessWithoutData() throws Exception {
        // The string argument is the callback key; Host.reply("m") takes the answer queued under
        // that key.
        CommonPlugin.RequestMaintenanceInfo("m");
        JSONObject reply = Host.reply("m");
        assertEquals(1, reply.getInt("status"));
        // With no record on the server the answer still has status 1, but its data object is empty
        // and nothing is stored for GetMaintenanceInfo.
        assertEquals(0, Host.data(reply).length());
        assertNull(CommonPlugin.GetMaintenanceInfo());
    }

    @Test
    public void recordComesBackAndPopupStaysUpUntilConfirmed() throws Exception {
        // The server answer holds flag 0, an empty bypass list and a url without a scheme; the
        // info fields are what the popup shows.
        CommonApi.maintenance = new JSONObject("{\"joyple_check\":{\"flag\":0,\"bypass_userkey\":\"\"},"
                + "\"info\":{\"idx\":7,\"title\":\"Server check\",\"content\":\"Back soon\",\"url\":\"status.example\","
                + "\"platform\":0,\"gserver\":\"\",\"start_date\":1700000000,\"end_date\":1700003600}}");
        CommonPlugin.RequestMaintenanceInfo("m");
        assertEquals("Server check", Host.data(Host.reply("m")).getJSONObject("info").getString("title"));
        assertTrue(CommonPlugin.GetMaintenanceInfo().contains("Back soon"));

        CommonPlugin.ShowMaintenanceInfoByUI("ui");
        // The dialog is posted to the main thread, so the looper must run before getLatestDialog
        // can see it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof JoypleDialog);
        assertEquals("Server check", text(dialog, "joyple_dialog_title"));
        assertEquals("Back soon", text(dialog, "joyple_dialog_main_content"));
        // The sub content holds the start and end dates joined by " ~ ", so only the separator is
        // checked, not the formatted dates.
        assertTrue(text(dialog, "joyple_dialog_sub_content").contains(" ~ "));
        assertEquals("OK", text(dialog, "joyple_dialog_positive_btn"));
        dialog.findViewById(JR.id("joyple_dialog_negative_btn")).performClick();
        assertEquals("http://status.example", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertTrue(dialog.isShowing());
        // Opening the link neither answers the "ui" key nor closes the popup.
        assertTrue(Host.replies.isEmpty());
        // Only the positive button answers "ui" with status 1 and dismisses the dialog.
        dialog.findViewById(JR.id("joyple_dialog_positive_btn")).performClick();
        assertEquals(1, Host.reply("ui").getInt("status"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void onlyAListedUserKeyBypasses() throws Exception {
        // With "a123, b456", "b456" matches an entry after the space, but "12" does not, even
        // though it is part of "a123", so whole entries are compared.
        MaintenanceInfo info = new MaintenanceInfo(new JSONObject("{\"joyple_check\":{\"flag\":0,\"bypass_userkey\":\"a123, b456\"}}"));
        assertTrue(info.isBypassUser("b456"));
        assertFalse(info.isBypassUser("12"));
    }

    /**
     * Looks a view up by its JR resource name and expects it to be a TextView.
     */
    private static String text(Dialog dialog, String id) {
        return ((TextView) dialog.findViewById(JR.id(id))).getText().toString();
    }
}
