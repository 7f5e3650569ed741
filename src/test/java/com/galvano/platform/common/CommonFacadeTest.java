package com.galvano.platform.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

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

    private static <T> JoypleResult<T> await(AtomicReference<JoypleResult<T>> result) throws InterruptedException {
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(result.get());
        return result.get();
    }

    @Test
    public void facadeInitAndBranchRequest() throws Exception {
        JoypleUnityActivity activity = Host.start();
        Joyple.Common.Init(activity, "facade-secret", 77, Market.AMAZON, LogLevel.RELEASE);
        assertEquals("facade-secret", Joyple.Common.GetClientSecret());
        assertEquals(77, Joyple.Common.GetGameCode());
        assertEquals(Market.AMAZON, Joyple.Common.GetMarket());
        Joyple.Common.SetJoypleLanguage("ja");
        assertEquals("ja", Joyple.Common.GetJoypleLanguage());
        final AtomicReference<JoypleResult<JSONObject>> result = new AtomicReference<>();
        Joyple.Common.RequestJoypleServiceURL(Host.server().branchUrl(), new JoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> r) {
                result.set(r);
            }
        });
        assertTrue(await(result).isSuccess());
        assertEquals(Host.server().base("sys"), Joyple.Common.GetSystemServiceURL());
        assertEquals("77", Host.server().received.get(Host.server().received.size() - 1).param("gcode"));
        assertFalse(Joyple.Common.GetDeviceId(activity).isEmpty());
    }

    @Test
    public void failureEnvelopeGivesServerCode() throws Exception {
        Host.start();
        final AtomicReference<JoypleResult<JSONObject>> result = new AtomicReference<>();
        new JSONRequestRunner(new AbstractRequest.Builder(Host.server().url() + "/sys/absent").method(HttpMethod.POST)
                .addParameters("a", 1)).call(new JoypleServerResponseHandler("test", new JoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> r) {
                result.set(r);
            }
        }));
        assertEquals(-404, await(result).getErrorCode());
        assertEquals("NOT_FOUND", result.get().getErrorMessage());
    }

    @Test
    public void activityResultGoesToItsListenerOnce() {
        JoypleUnityActivity activity = Host.start();
        final int[] got = {0};
        ActivityResultHelper.startActivityForResult(activity, 15013, new Intent(), new ActivityResultHelper.ActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                got[0] = resultCode;
            }
        });
        assertTrue(ActivityResultHelper.handleOnActivityResult(15013, 31, null));
        assertEquals(31, got[0]);
        assertFalse(ActivityResultHelper.handleOnActivityResult(15013, 31, null));
    }
}
