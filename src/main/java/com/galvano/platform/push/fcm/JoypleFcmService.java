/*
 * Receives Firebase Cloud Messaging callbacks and forwards them into the push module. A newly
 * issued registration token goes to the ResultReceiver held by the JoyplePushService singleton. An
 * incoming message is flattened into a Bundle, wrapped in a JoyplePushMessage and handed to the
 * JoypleNotificationHandler singleton.
 */
package com.galvano.platform.push.fcm;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.push.JoypleNotificationHandler;
import com.galvano.platform.push.JoyplePushMessage;
import com.galvano.platform.push.JoyplePushService;

import java.util.Iterator;
import java.util.Map;

public class JoypleFcmService extends FirebaseMessagingService {

    final String TAG = JoypleUtil.GetClassTagName(JoypleFcmService.class);

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "new Issued Token - " + token);

        sendTokenToReceiver(token);
    }

    /**
     * Reports the token to the receiver registered with JoyplePushService; when none is registered
     * yet the token is only logged and dropped. A non-empty token is sent with RESULT_OK together
     * with "service_tag" and "registration_id", while a null or empty token sends
     * RESULT_FIRST_USER with no bundle at all.
     */
    private void sendTokenToReceiver(String token) {
        JoypleLogger.d(TAG + "sendTokenToReceiver");
        ResultReceiver receiver = JoyplePushService.getInstance().getReceiver();

        if(receiver == null) {
            JoypleLogger.d(TAG + "JoyplePushService receiver is null!!!!!");
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("service_tag", TAG);

        if(TextUtils.isEmpty(token)==false) {
            bundle.putString("registration_id", token);
            receiver.send(Activity.RESULT_OK, bundle);
        } else {
            receiver.send(Activity.RESULT_FIRST_USER, null);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Bundle bundle = new Bundle();

        RemoteMessage.Notification notification = message.getNotification();
        // A data payload takes priority, so a message carrying both data and a notification loses
        // the notification's title and body. The sender goes in first under "topic", so a data
        // entry with the key "topic" overwrites it.
        if (message.getData().size() > 0) {
            Iterator<Map.Entry<String, String>> iterator = message.getData().entrySet().iterator();

            bundle.putString("topic", message.getFrom());

            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                bundle.putString(entry.getKey(), entry.getValue());
            }

        } else if (message.getNotification() != null) {
            notification = message.getNotification();
            // Notification-only messages supply just title and body; a message with neither still
            // reaches the handler with an empty bundle.
            bundle.putString("title", notification.getTitle());
            bundle.putString("body", notification.getBody());
        }

        Context context = getApplicationContext();
        JoyplePushMessage joyplePushMessage = new JoyplePushMessage(context, bundle);
        JoypleNotificationHandler.getInstance().onReceive(context, joyplePushMessage);
    }
}
