/*
 * Tests that error and crash logs reach the server's log list, and that logs whose post fails are
 * kept in the local store and sent again. find and crash search a record list under its lock,
 * cached copies the local store into a new list, and until polls a condition through Host.await.
 * When asked, until calls CommonPlugin.Init after every failed poll, and these tests rely on that
 * to send the kept logs again.
 */
package com.galvano.platform.common.log.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.unity.plugin.CommonPlugin;
import com.galvano.stub.server.CommonApi;
import com.galvano.test.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LogCollectionTest {
    /**
     * A single manager instance. setUp starts the host afresh before each test.
     */
    private final JoypleLogManager logs = JoypleLogManager.getInstance();

    @Before
    public void setUp() {
        Host.startFresh();
    }

    @Test
    public void errorLogIsPostedToTheLogHost() throws Exception {
        logs.sendErrorLog(LogInfo.LogSubType.JOYPLE, 13010, -5, "PAY_FAILED", new ExtraLogInfo("sku", "gem_100"));
        // Posting is asynchronous, so the test waits for the record with error code -5 before
        // reading its type, game code and the sku kept under data.error_extra.
        until(() -> find(CommonApi.logs, -5) != null, false);
        JSONObject record = find(CommonApi.logs, -5);
        assertEquals("error", record.getString("log_type"));
        assertEquals(Host.GAME_CODE, record.getInt("joyple_game_code"));
        assertEquals("gem_100", record.getJSONObject("data").getJSONObject("error_extra").getString("sku"));
    }

    @Test
    public void failedPostIsKeptAndResent() throws Exception {
        // While the server refuses logs, the record must appear in the local store and not on the
        // server. Once logs are accepted again, the wait re-inits until the record is on the
        // server and gone from the store.
        CommonApi.logAccepting = false;
        logs.sendErrorLog(LogInfo.LogSubType.SYSTEM, 13020, -6, "KEPT");
        until(() -> find(cached(), -6) != null, false);
        assertNull(find(CommonApi.logs, -6));
        CommonApi.logAccepting = true;
        until(() -> find(CommonApi.logs, -6) != null && find(cached(), -6) == null, true);
    }

    @Test
    public void crashRecordIsKeptAndPostedAfterInit() throws Exception {
        // Calling the default handler directly records a crash without throwing on the test
        // thread. The record must first sit in the local store, and it reaches the server only
        // after repeated Init calls.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        until(() -> crash(cached()) != null, false);
        assertNull(crash(CommonApi.logs));
        until(() -> crash(CommonApi.logs) != null && crash(cached()) == null, true);
    }

    private static JSONObject crash(List<JSONObject> records) {
        // Iterates under the list's own lock, so the walk does not overlap with additions made
        // under the same lock.
        synchronized (records) {
            for (JSONObject record : records) {
                if (record.optString("log_type").equals("crash") && record.optJSONObject("data").optString("reason").contains("boom")) return record;
            }
        }
        return null;
    }

    private static List<JSONObject> cached() {
        final List<JSONObject> out = new ArrayList<>();
        // The list is returned right after this call, so the records are only seen if getLogInfos
        // calls back before returning.
        LogLocalDataSource.getInstance(RuntimeEnvironment.getApplication()).getLogInfos(new JoypleResultCallback<List<LogInfo>>() {
            @Override
            public void onResult(JoypleResult<List<LogInfo>> result) {
                for (LogInfo info : result.getContent()) out.add(info.getInfoJson());
            }
        });
        return out;
    }

    private static JSONObject find(List<JSONObject> records, int errorCode) {
        synchronized (records) {
            for (JSONObject record : records) {
                JSONObject data = record.optJSONObject("data");
                if (data != null && data.optInt("error_code") == errorCode) return record;
            }
        }
        return null;
    }

    /** Waits until the condition holds, restarting the resend through Init when asked. */
    private void until(Callable<Boolean> condition, boolean resend) {
        // Init runs only when the condition failed and resend is true, so a wait that is already
        // satisfied never re-inits.
        Host.await(() -> {
            boolean held = condition.call();
            if (!held && resend) CommonPlugin.Init(Host.SECRET, Host.GAME_CODE, 1, 2);
            return held;
        });
    }
}
