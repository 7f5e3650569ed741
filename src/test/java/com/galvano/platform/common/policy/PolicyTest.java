/*
 * Tests policy links, the policy list and the policy consent screen through CommonPlugin. Policy
 * answers come back by callback key, and native events come back as replies whose data has an
 * eventName. The consent screen is started for a result, filled in by clicking its rows, and
 * answers only once the host activity receives its result. The per-user test logs in a guest with
 * policies ignored, then checks and updates that user's agreements on the stub server.
 */
package com.galvano.platform.common.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvano.platform.common.JR;
import com.galvano.platform.common.policy.ui.JoyplePolicyActivity;
import com.galvano.platform.unity.JoypleUnityActivity;
import com.galvano.platform.unity.plugin.AuthPlugin;
import com.galvano.platform.unity.plugin.CommonPlugin;
import com.galvano.test.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Iterator;

@RunWith(RobolectricTestRunner.class)
public class PolicyTest {
    private JoypleUnityActivity activity;

    @Before
    public void setUp() {
        // A fresh host activity for each test; started screens are read from its shadow.
        activity = Host.startFresh();
    }

    @Test
    public void policyUrlsFollowTheLanguage() throws Exception {
        // The language code is passed as the lan query value of both URLs.
        CommonPlugin.RequestPolicyURL("u", "ja");
        JSONObject data = Host.data(Host.reply("u"));
        assertTrue(data.getString("url").endsWith("/sys/page/privacy?lan=ja"));
        assertTrue(data.getString("url2").endsWith("/sys/page/terms?lan=ja"));
    }

    @Test
    public void policyInfoListsThePolicies() throws Exception {
        CommonPlugin.RequestPolicyInfo("i");
        JSONArray info = Host.data(Host.reply("i")).getJSONArray("info");
        // The stub list holds three entries: PRIVACY first, a required second entry and the
        // optional NIGHT_PUSH last.
        assertEquals(3, info.length());
        assertEquals("PRIVACY", info.getJSONObject(0).getString("type"));
        assertEquals("Y", info.getJSONObject(1).getString("required"));
        assertEquals("NIGHT_PUSH", info.getJSONObject(2).getString("type"));
    }

    @Test
    public void policyScreenAnswersTheAgreedListAndSendsEvents() throws Exception {
        // The screen test starts with EULA not allowed.
        com.galvano.platform.account.core.Joyple.getInstance().setAllowedEULA(false);
        // Naming a native event receiver makes OnPolicyStart, OnPolicyShow and OnPolicyEnd arrive
        // as replies, which events() reads.
        CommonPlugin.SetNativeEventReceiver("NativeEvent");
        CommonPlugin.ShowPolicyUI("p");
        ShadowActivity.IntentForResult started = Host.started(activity);
        // The screen is built from the started intent so it sees the list the plugin sent.
        JoyplePolicyActivity screen = Robolectric.buildActivity(JoyplePolicyActivity.class, started.intent).setup().get();
        assertEquals("Terms and Policies", ((TextView) screen.findViewById(JR.id("joyple_policy_title"))).getText().toString());
        LinearLayout rows = screen.findViewById(JR.id("joyple_policy_content"));
        assertEquals(3, rows.getChildCount());
        View agree = screen.findViewById(JR.id("joyple_policy_agree_btn"));
        // Checking only row 0 leaves the agree button unclickable; it becomes clickable once row
        // 1, the required one, is also checked, while row 2 may stay unchecked.
        rows.getChildAt(0).findViewById(JR.id("joyple_policy_checkBox")).performClick();
        assertFalse(agree.isClickable());
        rows.getChildAt(1).findViewById(JR.id("joyple_policy_checkBox")).performClick();
        assertTrue(agree.isClickable());
        agree.performClick();
        assertTrue(screen.isFinishing());
        // Passing the result back to the host activity is what produces the "p" reply.
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        JSONArray info = Host.data(Host.reply("p")).getJSONArray("info");
        assertTrue(info.getJSONObject(0).getBoolean("agreed"));
        assertTrue(info.getJSONObject(1).getBoolean("agreed"));
        assertFalse(info.getJSONObject(2).getBoolean("agreed"));
        // The event order follows the screen's life: start, show, end.
        assertEquals("OnPolicyStart OnPolicyShow OnPolicyEnd", events());
    }

    @Test
    public void userPolicyIsCheckedAndUpdatedPerUser() throws Exception {
        // With policies ignored, the guest login opens at once; the flag is reset before the
        // policy checks.
        CommonPlugin.SetIgnoreEura(true);
        AuthPlugin.LoginWithType("guest", 1);
        assertEquals("OPEN", Host.data(Host.reply("guest")).optString("state"));
        CommonPlugin.SetIgnoreEura(false);
        CommonPlugin.CheckUserPolicy("c");
        // A new guest has agreed to nothing, so the first policy reads "N".
        assertEquals("N", Host.data(Host.reply("c")).getJSONArray("policyList").getJSONObject(0).getString("agreed"));
        // Agrees to PRIVACY and SERVICE only, so the third policy stays "N" after the next check.
        CommonPlugin.UpdateUserPolicy("up", "{\"agreedPolicyList\":[{\"type\":\"PRIVACY\",\"agreed\":true},"
                + "{\"type\":\"SERVICE\",\"agreed\":true}]}");
        assertEquals(1, Host.reply("up").getInt("status"));
        // The flag is on only around this check and is turned off again before the asserts.
        CommonPlugin.SetNewPolicyUI(true);
        CommonPlugin.CheckUserPolicy("c");
        JSONArray list = Host.data(Host.reply("c")).getJSONArray("policyList");
        CommonPlugin.SetNewPolicyUI(false);
        // The last request the stub server received carries isClickbar "N".
        assertEquals("N", Host.server().received.get(Host.server().received.size() - 1).param("isClickbar"));
        assertEquals("Y", list.getJSONObject(0).getString("agreed"));
        assertEquals("Y", list.getJSONObject(1).getString("agreed"));
        assertEquals("N", list.getJSONObject(2).getString("agreed"));
    }

    /**
     * Joins the eventName of every queued reply that has one, in queue order, separated by single
     * spaces; the walk holds the Host.replies lock.
     */
    private static String events() {
        StringBuilder names = new StringBuilder();
        synchronized (Host.replies) {
            for (Iterator<JSONObject> it = Host.replies.iterator(); it.hasNext(); ) {
                JSONObject data = Host.data(it.next());
                // Replies without a data object, or without an eventName, are skipped.
                if (data != null && data.has("eventName")) {
                    names.append(names.length() == 0 ? "" : " ").append(data.optString("eventName"));
                }
            }
        }
        return names.toString();
    }
}
