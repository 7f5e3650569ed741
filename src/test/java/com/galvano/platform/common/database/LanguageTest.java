package com.galvano.platform.common.database;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.galvano.platform.common.JR;
import com.galvano.platform.common.policy.ui.JoyplePolicyActivity;
import com.galvano.platform.unity.JoypleUnityActivity;
import com.galvano.platform.unity.plugin.CommonPlugin;
import com.galvano.test.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @Test
    public void screensShowTheChosenLanguage() throws Exception {
        JoypleUnityActivity activity = Host.startAndInit(1);
        try {
            assertEquals("약관 및 정책", policyTitle(activity, "ko"));
            assertEquals("Bedingungen und Richtlinien", policyTitle(activity, "de"));
        } finally {
            CommonPlugin.SetJoypleLanguage("");
        }
    }

    private static String policyTitle(JoypleUnityActivity activity, String language) throws Exception {
        CommonPlugin.SetJoypleLanguage(language);
        com.galvano.platform.account.core.Joyple.getInstance().setAllowedEULA(false);
        CommonPlugin.ShowPolicyUI("p");
        ShadowActivity.IntentForResult started = null;
        for (int i = 0; i < 1000 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivityForResult();
            Thread.sleep(10);
        }
        JoyplePolicyActivity screen = Robolectric.buildActivity(JoyplePolicyActivity.class, started.intent).setup().get();
        return ((TextView) screen.findViewById(JR.id("joyple_policy_title"))).getText().toString();
    }
}
