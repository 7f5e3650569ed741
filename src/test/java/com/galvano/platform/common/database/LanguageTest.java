/*
 * Tests that screen text follows the chosen language, and that a database copy that fails leaves
 * no file behind. policyTitle sets the language, clears the allowed flag, calls ShowPolicyUI,
 * builds the policy screen from the intent it started and reads the screen's title.
 */
package com.galvano.platform.common.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.database.sqlite.SQLiteException;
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
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @Test
    public void screensShowTheChosenLanguage() {
        JoypleUnityActivity activity = Host.startAndInit(1);
        try {
            assertEquals("약관 및 정책", policyTitle(activity, "ko"));
            assertEquals("Bedingungen und Richtlinien", policyTitle(activity, "de"));
        } finally {
            // Resetting to the empty language in finally keeps the choice out of later tests.
            CommonPlugin.SetJoypleLanguage("");
        }
    }

    @Test
    public void aFailedCopyLeavesNoFileSoTheNextStartCopiesAgain() {
        Context context = RuntimeEnvironment.getApplication();
        try {
            // initialize throws SQLiteException for a name with no asset. The real check is the
            // assertion below: that no file was left at that name's path.
            new SQLiteHelper(context, "absent.db").initialize();
        } catch (SQLiteException expected) {
            // no asset of that name, so there is nothing to open
        } finally {
            new SQLiteHelper(context, "joyple_sdk.db"); // the helper keeps its name in a static field
        }
        // This checks the path of the failed name, not the name restored in finally.
        assertFalse(context.getDatabasePath("absent.db").exists());
    }

    private static String policyTitle(JoypleUnityActivity activity, String language) {
        CommonPlugin.SetJoypleLanguage(language);
        com.galvano.platform.account.core.Joyple.getInstance().setAllowedEULA(false);
        CommonPlugin.ShowPolicyUI("p");
        JoyplePolicyActivity screen = Robolectric.buildActivity(JoyplePolicyActivity.class, Host.started(activity).intent).setup().get();
        return ((TextView) screen.findViewById(JR.id("joyple_policy_title"))).getText().toString();
    }
}
