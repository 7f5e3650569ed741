package com.galvano.platform.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvano.platform.Joyple;
import com.galvano.platform.common.idp.JoypleGoogleAuthInfo;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.log.LogLevel;
import com.galvano.platform.unity.plugin.CommonPlugin;
import com.galvano.test.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsAreKeptWhereTheirReadersLook() {
        Host.start();
        CommonPlugin.Init(Host.SECRET, Host.GAME_CODE, 1, 2);
        com.galvano.platform.account.core.Joyple core = com.galvano.platform.account.core.Joyple.getInstance();
        GameInfoManager game = GameInfoManager.GetInstance();
        try {
            CommonPlugin.SetIsOneStoreIapReleaseMode(true);
            CommonPlugin.SetChinaBuild(true);
            CommonPlugin.SetUseChineseRealNameDuplicate(true);
            CommonPlugin.SetIgnoreEura(true);
            CommonPlugin.SetNewPolicyUI(true);
            Joyple.Common.SetLogLevel(LogLevel.DEBUG);
            Joyple.Common.SetAuthProviders(new JoypleGoogleAuthInfo("server-client-id"));
            assertTrue(game.IsOneStoreIapRelease() && CommonPlugin.IsOneStoreIapReleaseMode());
            assertTrue(game.IsChinaBuild() && CommonPlugin.IsChinaBuild());
            assertTrue(game.IsEnableChineseRelaNameDuplicate());
            assertTrue(core.isIgnoreEURA());
            assertTrue(game.IsEnableNewPolicyUi() && CommonPlugin.IsEnableNewPolicyUI());
            assertEquals(LogLevel.DEBUG, JoypleLogger.getLogLevel());
            assertEquals("server-client-id", core.getAuthProvider(AuthType.GOOGLE).getAuthProviderId());
        } finally {
            CommonPlugin.SetIsOneStoreIapReleaseMode(false);
            CommonPlugin.SetChinaBuild(false);
            CommonPlugin.SetUseChineseRealNameDuplicate(false);
            CommonPlugin.SetIgnoreEura(false);
            CommonPlugin.SetNewPolicyUI(false);
        }
    }
}
