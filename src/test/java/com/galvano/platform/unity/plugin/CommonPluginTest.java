/*
 * Checks CommonPlugin and its part in the host's lifecycle: Init's game settings, toasts from
 * either thread, the branch request that fills the service URLs, and native events. Most tests
 * start the host through Host and wait on replies by callback id. startRelaysTheLifecycle instead
 * keeps the ActivityController, so that it can destroy the activity and call billing afterwards.
 */
package com.galvano.platform.unity.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.galvano.platform.Joyple;
import com.galvano.platform.common.ActivityResultHelper;
import com.galvano.platform.common.Market;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.internal.JoypleStatusManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.log.LogLevel;
import com.galvano.platform.unity.JoypleUnityActivity;
import com.galvano.test.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommonPluginTest {

    @Test
    public void startRelaysTheLifecycle() {
        ActivityController<JoypleUnityActivity> unity = Host.host().setup();
        MessagePlugin.SetFCMSenderID("5150");
        // The token may still be empty right after SetFCMSenderID, so the test waits for a
        // non-empty one before Init.
        Host.await(() -> !MessagePlugin.GetPushToken().isEmpty());
        CommonPlugin.Init(Host.SECRET, Host.GAME_CODE, 1, 2);
        CommonPlugin.RequestJoypleServiceURL("branch", Host.server().branchUrl());
        Host.reply("branch");
        final int[] got = {0};
        // Request code 15013 is routed to the callback, which adds each code it gets. Calling
        // onActivityResult twice with 31 still sums to 31, so the callback runs once.
        ActivityResultHelper.startActivityForResult(unity.get(), 15013, new Intent(), (code, data) -> got[0] += code);
        unity.get().onActivityResult(15013, 31, null);
        unity.get().onActivityResult(15013, 31, null);
        assertEquals(31, got[0]);
        AuthPlugin.SetIgnoreEULA(true);
        AuthPlugin.LoginWithType("guest", 1);
        Host.reply("guest");
        BillingPlugin.Init("billing");
        assertEquals(1, Host.reply("billing").optInt("status"));
        // After the activity is destroyed, a billing query still answers through the callback,
        // with error 15.
        unity.pause().stop().destroy();
        BillingPlugin.QueryInventoryItemInfo("query", false, "gem100");
        assertEquals(15, Host.errorCode(Host.reply("query")));
    }

    @Test
    public void initKeepsTheGameSettings() {
        Host.start();
        // The last two arguments, 5 and 1, are expected to give Market.ONESTORE and
        // LogLevel.DEBUG; Init also loads the localized strings checked next.
        CommonPlugin.Init(Host.SECRET, Host.GAME_CODE, 5, 1);
        assertEquals(Host.SECRET, Joyple.Common.GetClientSecret());
        assertEquals(Host.GAME_CODE, Joyple.Common.GetGameCode());
        assertEquals(Market.ONESTORE, Joyple.Common.GetMarket());
        assertEquals(LogLevel.DEBUG, JoypleLogger.getLogLevel());
        assertFalse(LanguageDataAdapter.getInstance().getLocalizeString("permission_confirm").isEmpty());
        CommonPlugin.ShowToast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void toastFromThePlayerThreadShows() throws Exception {
        Host.start();
        // ShowToast runs off the main thread here. join waits only for the call itself, and
        // Host.await idles the main looper until the toast text shows.
        Thread player = new Thread(() -> CommonPlugin.ShowToast("from the player"));
        player.start();
        player.join();
        Host.await(() -> "from the player".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void branchRequestResolvesTheHosts() throws Exception {
        JoypleUnityActivity activity = Host.startAndInit(1);
        // A network operator string starts with the three-digit MCC, so "45005" must give "450".
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("45005");
        CommonPlugin.RequestJoypleServiceURL("branch2", Host.server().branchUrl());
        JSONObject reply = Host.reply("branch2");
        assertEquals(1, reply.getInt("status"));
        assertEquals(Host.server().base("account"), Host.data(reply).getString("account"));
        assertEquals(Host.server().base("account"), CommonPlugin.GetAccountServiceURL());
        assertEquals(Host.server().base("content"), CommonPlugin.GetConentsServiceURL());
        assertEquals(Host.server().base("bill"), CommonPlugin.GetBillingServiceURL());
        assertEquals(Host.server().base("sys"), CommonPlugin.GetSystemServiceURL());
        assertEquals(Host.server().base("push"), CommonPlugin.GetMessageServiceURL());
        assertEquals("450", CommonPlugin.GetDeviceMCC());
    }

    @Test
    public void branchRequestWithNoServerFails() throws Exception {
        Host.start();
        CommonPlugin.Init(Host.SECRET, Host.GAME_CODE, 1, 2);
        // This targets port 1 on the loopback address, where no server is expected to answer; the
        // reply carries status 0 and a non-zero error code.
        CommonPlugin.RequestJoypleServiceURL("dead", "http://127.0.0.1:1/branch");
        JSONObject reply = Host.reply("dead");
        assertEquals(0, reply.getInt("status"));
        assertNotEquals(0, Host.errorCode(reply));
    }

    @Test
    public void nativeEventsReachOneReceiver() throws Exception {
        Host.startAndInit(1);
        CommonPlugin.SetNativeEventReceiver("events");
        // The second receiver id does not take over: the event still arrives with callback id
        // "events", kept with is_keep_callback, and no other reply is left over.
        CommonPlugin.SetNativeEventReceiver("events2");
        JoypleStatusManager.getInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_START);
        JSONObject reply = Host.reply("events");
        assertTrue(reply.getBoolean("is_keep_callback"));
        assertEquals("OnPolicyStart", Host.data(reply).getString("eventName"));
        assertTrue(Host.replies.isEmpty());
    }
}
