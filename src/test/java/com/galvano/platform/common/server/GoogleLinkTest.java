/*
 * Tests that CheckExistGoogleUser answers is_exist from the stub server's set of Google-linked
 * device ids. CommonApi.reset() runs after the server starts and before init, so the set starts
 * empty; adding this device's id then turns the answer from false to true.
 */
package com.galvano.platform.common.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.unity.plugin.CommonPlugin;
import com.galvano.stub.server.CommonApi;
import com.galvano.test.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleLinkTest {

    @Test
    public void linkedDeviceGivesTrueAndNotLinkedGivesFalse() throws Exception {
        Host.server();
        CommonApi.reset();
        Host.startAndInit(1);
        CommonPlugin.CheckExistGoogleUser("g");
        assertFalse(Host.data(Host.reply("g")).getBoolean("is_exist"));

        // The id added is this device's id from DeviceUtilsManager, so the second check matches
        // it.
        CommonApi.googleLinked.add(DeviceUtilsManager.getInstance().getDeviceId());
        CommonPlugin.CheckExistGoogleUser("g");
        assertTrue(Host.data(Host.reply("g")).getBoolean("is_exist"));
    }
}
