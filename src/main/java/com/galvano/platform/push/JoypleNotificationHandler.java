/*
 * Turns an incoming push message into system notifications. onReceive stores the context and drops
 * messages that are unavailable, disabled, or not meant to show while the app is in the
 * foreground. If the message has a caption URL, the notification is posted from the image loader's
 * callback; otherwise it is posted at once. sendNotification reads the stored context and posts
 * two notifications that share one group key: one for the message and one group summary.
 */
package com.galvano.platform.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.galvano.platform.common.internal.image.ImageLoader;
import com.galvano.platform.common.internal.image.ImageWorker;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

public class JoypleNotificationHandler {
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleNotificationHandler.class);

    /**
     * Overwritten on every onReceive and read later by sendNotification, which may run from an
     * image-load callback after another onReceive has replaced it.
     */
    Context _context;

    /**
     * Holder idiom: the JVM initializes this nested class on the first getInstance call, which
     * creates the single instance once.
     */
    private static final class JoypleNotificationHandlerHolder {
        public static final JoypleNotificationHandler instance = new JoypleNotificationHandler();
    }

    public static JoypleNotificationHandler getInstance() {
        return JoypleNotificationHandlerHolder.instance;
    }

    public void onReceive(Context context, final JoyplePushMessage joyplePushMessage) {
        _context = context;

        if (!joyplePushMessage.isAvailable()) {
            JoypleLogger.e(TAG + "Push Bundle is null");
            return;
        }

        // The message is dropped only when both hold: it does not ask to be shown in the
        // foreground, and the app is currently in the foreground.
        if (!joyplePushMessage.isShowForground() && JoyplePushService.getInstance().IsForeground()) {
            JoypleLogger.d(TAG + "push Message is not show Forground");
            return;
        }

        if (joyplePushMessage.disableJoyplePush()) {
            return;
        }

        // A null or empty URL skips image loading. Otherwise posting is deferred to the callback,
        // so onReceive returns before anything is shown.
        if (TextUtils.isEmpty(joyplePushMessage.getCaptionUrl())) {
            sendNotification(joyplePushMessage, null);
        } else {
            ImageLoader.getInstance(_context).loadBitmap(joyplePushMessage.getCaptionUrl(), new ImageWorker.ImageLoadingListener() {
                @Override
                public void onLoadingComplete(Bitmap bitmap) {
                    JoypleLogger.d(TAG + "%s", "Completed load image");
                    // The bitmap is forwarded unchecked; a null bitmap makes sendNotification fall
                    // back to the text style.
                    sendNotification(joyplePushMessage, bitmap);
                }
            });
        }

    }

    private void sendNotification(JoyplePushMessage message, Bitmap bitmap) {
        //noinspection deprecation
        NotificationCompat.Builder builder = new NotificationCompat.Builder(_context);
        //noinspection deprecation
        NotificationCompat.Builder groupBuilder = new NotificationCompat.Builder(_context);
        // Big-picture style needs a loaded bitmap and API 16 or later. Otherwise a big-text style
        // is used, with a large icon decoded from the message's resource id.
        if (bitmap != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
            style.setBigContentTitle(message.getTitle());
            style.setSummaryText(message.getContent());
            style.bigPicture(bitmap);
            builder.setStyle(style);
            // The summary reuses the same style object, so the collapsed group shows the same
            // title, text and picture.
            groupBuilder.setStyle(style);
        } else {
            Bitmap notiLargeIcon = BitmapFactory.decodeResource(_context.getResources(), message.getLargeIconResId());

            NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
            textStyle.setBigContentTitle(message.getTitle());
            textStyle.bigText(message.getContent());
            builder.setStyle(textStyle);
            builder.setLargeIcon(notiLargeIcon);
            groupBuilder.setStyle(textStyle);
            groupBuilder.setLargeIcon(notiLargeIcon);
        }

        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(message.getSmallIconResId());
        builder.setAutoCancel(true);
        builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.setContentIntent(message.getAppPendingIntent());
        builder.setTicker(message.getTitle());
        builder.setContentTitle(message.getTitle());
        builder.setContentText(message.getContent());
        // This group key links the per-message notification to the summary built below.
        builder.setGroup("GalvanoGameGroup");

        // Group Settings
        groupBuilder.setWhen(System.currentTimeMillis());
        groupBuilder.setSmallIcon(message.getSmallIconResId());
        groupBuilder.setAutoCancel(true);
        groupBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        groupBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        groupBuilder.setContentIntent(message.getAppPendingIntent());
        groupBuilder.setTicker(message.getTitle());
        groupBuilder.setContentTitle(message.getTitle());
        groupBuilder.setContentText(message.getContent());
        groupBuilder.setGroup("GalvanoGameGroup");
        // Marks this builder as the group's summary rather than an ordinary entry.
        groupBuilder.setGroupSummary(true);


        NotificationManager notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Below API 26, priority controls heads-up display; from API 26 on, channel importance
        // does. Creating a channel whose id already exists does not reset the importance the user
        // chose.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            groupBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
        } else {
            NotificationChannel notificationChannel = new NotificationChannel("GalvanoGameChannel", "GalvanoGameChannel",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId(notificationChannel.getId());

            NotificationChannel groupChannel = new NotificationChannel("GalvanoGameGroupChannel", "GalvanoGameGroupChannel",
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(groupChannel);
            groupBuilder.setChannelId(groupChannel.getId());
        }

        // Each message uses its own id, so a message with a repeated id replaces the earlier
        // notification.
        notificationManager.notify(message.getNotificationId(), builder.build());
        // The summary is posted only on API 24 and later. Its fixed id 0 makes each new message
        // replace the previous summary.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationManager.notify(0, groupBuilder.build());
        }
    }
}
