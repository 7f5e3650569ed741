package com.galvano.platform.unity.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.galvano.platform.Joyple;
import com.galvano.platform.common.Market;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.internal.JoypleStatusManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.log.LogLevel;
import com.galvano.platform.unity.JoypleUnityActivity;
import com.galvano.test.Host;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CommonPluginTest {

    @Test
    public void startRelaysTheLifecycle() {
        ActivityController<JoypleUnityActivity> controller = Robolectric.buildActivity(JoypleUnityActivity.class).setup();
        assertSame(controller.get(), UnityPlayer.currentActivity);
        CommonPlugin.Init(Host.SECRET, Host.GAME_CODE, 1, 2);
        controller.get().onActivityResult(4321, 0, null);
        controller.get().onRequestPermissionsResult(4321, new String[0], new int[0]);
        controller.pause().resume().pause().stop().destroy();
    }

    @Test
    public void initKeepsTheGameSettings() {
        Host.start();
        CommonPlugin.Init(Host.SECRET, Host.GAME_CODE, 5, 1);
        assertEquals(Host.SECRET, Joyple.Common.GetClientSecret());
        assertEquals(Host.GAME_CODE, Joyple.Common.GetGameCode());
        assertEquals(Market.ONESTORE, Joyple.Common.GetMarket());
        assertEquals(LogLevel.DEBUG, JoypleLogger.getLogLevel());
        assertFalse(LanguageDataAdapter.getInstance().getLocalizeString("permission_confirm").isEmpty());
    }

    @Test
    public void branchRequestResolvesTheHosts() throws Exception {
        Host.startAndInit(1);
        CommonPlugin.RequestJoypleServiceURL("branch2", Host.server().branchUrl());
        JSONObject reply = Host.reply("branch2");
        assertEquals(1, reply.getInt("status"));
        assertEquals(Host.server().base("account"), Host.data(reply).getString("account"));
        assertEquals(Host.server().base("account"), CommonPlugin.GetAccountServiceURL());
        assertEquals(Host.server().base("content"), CommonPlugin.GetConentsServiceURL());
        assertEquals(Host.server().base("bill"), CommonPlugin.GetBillingServiceURL());
        assertEquals(Host.server().base("sys"), CommonPlugin.GetSystemServiceURL());
        assertEquals(Host.server().base("push"), CommonPlugin.GetMessageServiceURL());
    }

    @Test
    public void branchRequestWithNoServerFails() throws Exception {
        Host.start();
        CommonPlugin.Init(Host.SECRET, Host.GAME_CODE, 1, 2);
        CommonPlugin.RequestJoypleServiceURL("dead", "http://127.0.0.1:1/branch");
        JSONObject reply = Host.reply("dead");
        assertEquals(0, reply.getInt("status"));
        assertNotEquals(0, Host.errorCode(reply));
    }

    @Test
    public void languageAndDeviceQueries() {
        JoypleUnityActivity activity = Host.startAndInit(1);
        CommonPlugin.SetJoypleLanguage("ko");
        assertEquals("ko", CommonPlugin.GetJoypleLanguage());
        shadowOf((TelephonyManager) activity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("45005");
        assertEquals("450", CommonPlugin.GetDeviceMCC());
        assertEquals(Locale.getDefault().getLanguage(), CommonPlugin.GetDeviceLanguage());
        assertFalse(CommonPlugin.GetDeviceId().isEmpty());
        assertEquals(CommonPlugin.GetDeviceId(), CommonPlugin.GetDeviceId());
        assertEquals(Build.MODEL, CommonPlugin.GetDeviceModel());
        CommonPlugin.ShowToast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nativeEventsReachOneReceiver() throws Exception {
        Host.startAndInit(1);
        CommonPlugin.SetNativeEventReceiver("events");
        CommonPlugin.SetNativeEventReceiver("events2");
        JoypleStatusManager.getInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_START);
        JSONObject reply = Host.reply("events");
        assertTrue(reply.getBoolean("is_keep_callback"));
        assertEquals("OnPolicyStart", Host.data(reply).getString("eventName"));
        assertTrue(Host.replies.isEmpty());
    }
}
