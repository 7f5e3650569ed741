/*
 * Wraps a push bundle and reads every field with getString, which fits FCM data and the string
 * extras that sendLocalPush writes. The notification id is fixed at construction and serves as the
 * PendingIntent request code. Icons come from names saved in shared preferences and fall back in
 * steps to a platform icon.
 */
package com.galvano.platform.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.galvano.platform.common.JoypleSharedPreferenceManager;

/**
 * One notification read from a push or local-push bundle. Keys: "title", "body", "caption_url",
 * "show_foreground", "disable_joyple_push", "notification_id" (string values, as FCM data carries).
 */
public class JoyplePushMessage {
    static final String KEY_TITLE = "title";
    static final String KEY_CONTENT = "body";
    static final String KEY_CAPTION_URL = "caption_url";
    static final String KEY_SHOW_FOREGROUND = "show_foreground";
    static final String KEY_DISABLE_JOYPLE_PUSH = "disable_joyple_push";
    static final String KEY_NOTIFICATION_ID = "notification_id";

    private final Context mContext;
    private final Bundle mBundle;
    /**
     * Parsed from "notification_id", or a generated odd positive number when that key is missing
     * or not an integer.
     */
    private final int mNotificationId;

    public JoyplePushMessage(Context context, Bundle bundle) {
        mContext = context;
        // A null bundle becomes empty, so getters return their defaults and isAvailable returns
        // false.
        mBundle = bundle == null ? new Bundle() : bundle;
        int id;
        try {
            // Integer.parseInt throws NumberFormatException for null as well as for text like
            // "abc". Both reach the fallback.
            id = Integer.parseInt(mBundle.getString(KEY_NOTIFICATION_ID));
        } catch (NumberFormatException e) {
            // The remainder lies in 0..MAX_VALUE-1, so the cast fits. The |1 makes it odd and at
            // least 1: a remainder of 1000 gives 1001, and 1001 stays 1001.
            id = (int) (System.currentTimeMillis() % Integer.MAX_VALUE) | 1;
        }
        mNotificationId = id;
    }

    public boolean isAvailable() {
        return !mBundle.isEmpty();
    }

    public boolean isShowForground() {
        // parseBoolean is true only for "true" in any case. A missing key or "yes" gives false.
        return Boolean.parseBoolean(mBundle.getString(KEY_SHOW_FOREGROUND));
    }

    public boolean disableJoyplePush() {
        return Boolean.parseBoolean(mBundle.getString(KEY_DISABLE_JOYPLE_PUSH));
    }

    public String getCaptionUrl() {
        return mBundle.getString(KEY_CAPTION_URL, "");
    }

    public String getTitle() {
        return mBundle.getString(KEY_TITLE, "");
    }

    public String getContent() {
        return mBundle.getString(KEY_CONTENT, "");
    }

    /** The icon named by SetNotificationIconStyle, else the app's icon. */
    public int getSmallIconResId() {
        return iconResId(JoypleSharedPreferenceManager.getNotificationSmallIconName(mContext));
    }

    public int getLargeIconResId() {
        return iconResId(JoypleSharedPreferenceManager.getNotificationLargeIconName(mContext));
    }

    /** Opens the app's launch activity. */
    public PendingIntent getAppPendingIntent() {
        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        // The notification id as the request code gives each notification its own PendingIntent.
        // With no launch intent, an empty Intent is used.
        return PendingIntent.getActivity(mContext, mNotificationId, intent == null ? new Intent() : intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public int getNotificationId() {
        return mNotificationId;
    }

    /**
     * Tries drawable, then mipmap, then the app's icon, then the platform default. For example,
     * "ic_push" with no such resource gives the app icon.
     */
    private int iconResId(String name) {
        int id = 0;
        if (!TextUtils.isEmpty(name)) {
            id = mContext.getResources().getIdentifier(name, "drawable", mContext.getPackageName());
            if (id == 0) id = mContext.getResources().getIdentifier(name, "mipmap", mContext.getPackageName());
        }
        if (id == 0) id = mContext.getApplicationInfo().icon;
        return id != 0 ? id : android.R.drawable.sym_def_app_icon;
    }
}
