/*
 * Drives MessagePlugin's push calls as the Unity host makes them and checks their effects: the FCM
 * token, its registration on the platform server, the push switch, sending to a user, and remote
 * and local notifications. setUp starts the host with market code 1, sets the sender id the token
 * is built from and cancels every local push, so each test begins with no alarms or stored event
 * ids. Replies are read with Host.reply by callback id, and notifications and alarms are read
 * through Robolectric's shadows.
 */
package com.galvano.platform.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.galvano.platform.common.JoypleSharedPreferenceManager;
import com.galvano.platform.push.fcm.JoypleFcmService;
import com.galvano.platform.unity.JoypleUnityActivity;
import com.galvano.platform.unity.plugin.MessagePlugin;
import com.galvano.test.Host;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MessagePluginTest {
    private JoypleUnityActivity activity;

    @Before
    public void setUp() {
        activity = Host.startAndInit(1);
        // The token that GetPushToken returns carries this sender id as its prefix, e.g. "5150:…",
        // which the first test checks.
        MessagePlugin.SetFCMSenderID("5150");
        MessagePlugin.CancelAllLocalPush();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String token() throws Exception {
        return new JSONObject(MessagePlugin.GetPushToken()).getString("push_token");
    }

    private JSONObject register(String cb, String userKey) throws Exception {
        MessagePlugin.RequestRegisterPushToken(cb, userKey, token());
        return Host.reply(cb);
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void senderIdGivesTheTokenHandedToTheFcmService() throws Exception {
        JSONObject token = new JSONObject(MessagePlugin.GetPushToken());
        assertEquals("FCM", token.getString("type"));
        assertTrue(token.getString("push_token").startsWith("5150:"));
    }

    @Test
    public void registerPushToken() throws Exception {
        assertEquals(1, register("reg", "user-1").getInt("status"));
        // Stored tokens sit in the server's shared map under "push.tokens", keyed by game code, a
        // colon and the token; the unchecked cast assumes that map type.
        JSONObject stored = ((Map<String, JSONObject>) Host.server().shared.get("push.tokens")).get(Host.GAME_CODE + ":" + token());
        assertEquals("user-1", stored.getString("userkey"));
    }

    @Test
    public void registerWithoutUserKeyFails() throws Exception {
        MessagePlugin.RequestRegisterPushToken("reg-bad", "", token());
        assertEquals(-400, Host.errorCode(Host.reply("reg-bad")));
    }

    @Test
    public void pushOffThenStatus() throws Exception {
        register("reg2", "user-2");
        // The first argument is the callback id. The reply's own status 1 says the call went
        // through, while status 0 inside result.data is the setting the server then reports.
        MessagePlugin.SetPushEnabled("off", false);
        assertEquals(1, Host.reply("off").getInt("status"));
        MessagePlugin.RequestPushStatus("status");
        assertEquals(0, Host.data(Host.reply("status")).getInt("status"));
    }

    @Test
    public void sendToUser() throws Exception {
        register("reg3", "user-3");
        MessagePlugin.SendToUser("send", "user-3", "Hi", "from a friend");
        assertEquals(1, Host.reply("send").getInt("status"));
        // "nobody" has no registered token, so this send is expected to end with error -100.
        MessagePlugin.SendToUser("send-none", "nobody", "Hi", "lost");
        assertEquals(-100, Host.errorCode(Host.reply("send-none")));
    }

    @Test
    public void remoteMessagePostsNotification() {
        MessagePlugin.SetNotificationIconStyle("sb__bg", "sb__divider_bg");
        Map<String, String> data = new HashMap<>();
        data.put("title", "Event");
        data.put("body", "Double rewards");
        data.put("show_foreground", "true");
        data.put("notification_id", "42");
        // onMessageReceived is called directly on a service Robolectric has created, so no FCM
        // delivery takes part; notification_id 42 is the id the notification is posted under.
        Robolectric.buildService(JoypleFcmService.class).create().get().onMessageReceived(new RemoteMessage("sender", data, null));
        Notification n = shadowOf(notifications()).getNotification(42);
        assertEquals("GalvanoGameChannel", n.getChannelId());
        assertEquals("GalvanoGameGroup", n.getGroup());
        assertEquals(activity.getResources().getIdentifier("sb__bg", "drawable", activity.getPackageName()), n.getSmallIcon().getResId());
        assertEquals("Double rewards", shadowOf(n).getContentText());
        assertNotNull(shadowOf(notifications()).getNotification(0));
    }

    @Test
    public void localPushFiresIntoNotification() throws Exception {
        // Arguments are event id, a flag, delay in seconds, title and body. With the host activity
        // resumed, event 8, sent with false, posts nothing when fired, while event 7 does.
        MessagePlugin.SendLocalPush(7, true, 60, "Energy", "Your energy is full");
        MessagePlugin.SendLocalPush(8, false, 60, "Hidden", "Not while playing");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        assertEquals(Arrays.asList(7, 8), JoypleSharedPreferenceManager.getLocalPushEventIDs(activity));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // A 60 s delay puts the trigger at least 60 000 ms after scheduling, so the 50 000 ms
            // bound leaves 10 s of slack; send() fires each PendingIntent at once.
            assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 50000);
            alarm.operation.send();
        }
        // Idling runs what the sends queued on the main looper before the notifications are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Your energy is full", shadowOf(shadowOf(notifications()).getNotification(7)).getContentText());
        assertNull(shadowOf(notifications()).getNotification(8));
    }

    @Test
    public void cancelLocalPush() {
        MessagePlugin.SendLocalPush(1, true, 60, "a", "a");
        MessagePlugin.SendLocalPush(2, true, 60, "b", "b");
        MessagePlugin.SendLocalPush(3, true, 60, "c", "c");
        // Cancelling id 2 drops it from the stored list and removes its alarm, leaving [1, 3] in
        // scheduling order and two alarms; CancelAllLocalPush then empties both.
        MessagePlugin.CancelLocalPush(2);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        assertEquals(Arrays.asList(1, 3), JoypleSharedPreferenceManager.getLocalPushEventIDs(activity));
        assertEquals(2, alarms.getScheduledAlarms().size());
        MessagePlugin.CancelAllLocalPush();
        assertEquals(Collections.emptyList(), JoypleSharedPreferenceManager.getLocalPushEventIDs(activity));
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
