/*
 * Tests the parameters the host's server receives with the notice list request. Notices are
 * requested with and without level and VIP data. After a guest login, the uid sent is decrypted
 * with the game code as key and compared with the local user's key. lastNoticeCall finds the
 * newest request made to the notice path.
 */
package com.galvano.platform.common.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galvano.platform.account.api.Profile;
import com.galvano.platform.unity.plugin.AuthPlugin;
import com.galvano.platform.unity.plugin.CommonPlugin;
import com.galvano.stub.server.CommonApi;
import com.galvano.stub.server.PlatformServer;
import com.galvano.test.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

    @Before
    public void setUp() {
        Host.startFresh();
    }

    @Test
    public void noticesSendLevelAndVipOnlyWhenGiven() throws Exception {
        CommonPlugin.RequestNoticeInfos("n");
        assertEquals("Welcome", Host.data(Host.reply("n")).getJSONArray("noticeList").getJSONObject(0).getString("title"));
        PlatformServer.Call call = lastNoticeCall();
        // A plain request sends neither lv nor vip. With user data 12 and 3, they are sent as the
        // strings "12" and "3".
        assertNull(call.param("lv"));
        assertNull(call.param("vip"));
        assertEquals(Host.SECRET, call.param("clientSecret"));

        CommonPlugin.RequestNoticeInfosWithUserData("n2", 12, 3);
        assertEquals(1, Host.reply("n2").getInt("status"));
        call = lastNoticeCall();
        assertEquals("12", call.param("lv"));
        assertEquals("3", call.param("vip"));
    }

    @Test
    public void uidIsTheUserKeyEncryptedWithTheGameKey() throws Exception {
        // The EULA skip is on only for the guest login and is turned off again before the notice
        // request.
        CommonPlugin.SetIgnoreEura(true);
        AuthPlugin.LoginWithType("guest", 1);
        assertEquals("OPEN", Host.data(Host.reply("guest")).optString("state"));
        CommonPlugin.SetIgnoreEura(false);
        CommonPlugin.RequestNoticeInfos("n");
        assertEquals(1, Host.reply("n").getInt("status"));
        String uid = lastNoticeCall().param("uid");
        assertEquals(Profile.getLocalUser().getUserKey(), CommonApi.decryptUid(String.valueOf(Host.GAME_CODE), uid));
    }

    private static PlatformServer.Call lastNoticeCall() {
        List<PlatformServer.Call> received = Host.server().received;
        // Scans from the newest request backwards, so the call made by the latest request is
        // found. The test fails when no request used the notice path.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).path.equals("/sys/intergrate/notice/list")) return received.get(i);
        }
        throw new AssertionError("no notice request");
    }
}
