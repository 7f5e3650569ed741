/*
 * Tests the Joyple.Common facade and the JSON request path against the host's server. The first
 * test inits through the facade with game code 77, requests the service URLs from the branch
 * address, and checks the system URL, the gcode of the last request and that the device id is
 * non-empty. The second posts to a path that does not exist and checks how
 * JoypleServerResponseHandler reports the failure.
 */
package com.galvano.platform.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvano.platform.Joyple;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.log.LogLevel;
import com.galvano.platform.unity.JoypleUnityActivity;
import com.galvano.test.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CommonFacadeTest {

    @Test
    public void facadeInitAndBranchRequest() throws Exception {
        JoypleUnityActivity activity = Host.start();
        Joyple.Common.Init(activity, "facade-secret", 77, Market.AMAZON, LogLevel.RELEASE);
        // The callback may run after the request call returns, so the result is held in an
        // AtomicReference and Host.await polls until it is set.
        final AtomicReference<JoypleResult<JSONObject>> result = new AtomicReference<>();
        Joyple.Common.RequestJoypleServiceURL(Host.server().branchUrl(), new JoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> r) {
                result.set(r);
            }
        });
        Host.await(() -> result.get() != null);
        assertTrue(result.get().isSuccess());
        // The system URL is read only after the branch reply arrives. gcode is taken from the last
        // request the server received and must be 77 as text.
        assertEquals(Host.server().base("sys"), Joyple.Common.GetSystemServiceURL());
        assertEquals("77", Host.server().received.get(Host.server().received.size() - 1).param("gcode"));
        assertFalse(Joyple.Common.GetDeviceId(activity).isEmpty());
    }

    @Test
    public void failureEnvelopeGivesServerCode() throws Exception {
        Host.start();
        final AtomicReference<JoypleResult<JSONObject>> result = new AtomicReference<>();
        // Posts one parameter to a path the server does not serve. The handler must report error
        // code -404 with message NOT_FOUND.
        new JSONRequestRunner(new AbstractRequest.Builder(Host.server().url() + "/sys/absent").method(HttpMethod.POST)
                .addParameters("a", 1)).call(new JoypleServerResponseHandler("test", new JoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> r) {
                result.set(r);
            }
        }));
        Host.await(() -> result.get() != null);
        assertEquals(-404, result.get().getErrorCode());
        assertEquals("NOT_FOUND", result.get().getErrorMessage());
    }
}
