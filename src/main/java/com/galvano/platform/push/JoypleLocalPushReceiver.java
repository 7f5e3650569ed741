/*
 * Turns a fired local-push alarm into a shown notification. It rebuilds the message from the
 * intent's extras, drops the event id from the saved list and passes the message to
 * JoypleNotificationHandler.
 */
package com.galvano.platform.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galvano.platform.common.JoypleSharedPreferenceManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

/**
 * Receives the alarm of a local push scheduled by JoyplePushService.sendLocalPush and shows it.
 */
public class JoypleLocalPushReceiver extends BroadcastReceiver {
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleLocalPushReceiver.class);
    /**
     * sendLocalPush appends the eventID to this prefix, which makes each event's intent distinct.
     */
    static final String ACTION = "com.galvano.platform.push.LOCAL_PUSH.";

    @Override
    public void onReceive(Context context, Intent intent) {
        JoypleLogger.d(TAG + "onReceive ( %s )", intent.getAction());
        // The extras carry "notification_id" as the eventID in string form, so getNotificationId
        // returns the same id that was scheduled.
        JoyplePushMessage message = new JoyplePushMessage(context, intent.getExtras());
        // The alarm has fired, so its id is removed before display. This keeps cancelAlllocalPush
        // from chasing a spent event.
        JoypleSharedPreferenceManager.removeLocalPushEventID(context, message.getNotificationId());
        JoypleNotificationHandler.getInstance().onReceive(context, message);
    }
}
