package com.galvano.platform.common.database;

import static org.junit.Assert.assertEquals;

import com.galvano.platform.unity.plugin.CommonPlugin;
import com.galvano.test.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @Test
    public void textsComeFromTheDatabaseWithEnglishFallback() {
        Host.start();
        CommonPlugin.Init(Host.SECRET, Host.GAME_CODE, 1, 2);
        LanguageDataAdapter texts = LanguageDataAdapter.getInstance();
        assertEquals("Terms and Policies", texts.getLocalizeString("ui_policy_title"));
        assertEquals("Details", texts.GetLocalizeStringWithLanguageCode("permission_detail", "ko"));
        assertEquals("", texts.getLocalizeString("no_such_key"));
    }
}
