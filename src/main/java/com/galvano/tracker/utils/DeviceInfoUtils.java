/*
 * Reads device facts for tracker records: the secure ANDROID_ID through the given context's
 * content resolver, plus the OS release string and the model from Build.
 */
package com.galvano.tracker.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class DeviceInfoUtils {

    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }
}
