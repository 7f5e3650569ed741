/*
 * Collects device facts for the platform server in one process-wide instance. It holds the
 * application context from initialize, falling back to GameInfoManager's main context when
 * initialize was not called, and caches the device id once a non-empty one is read. The id is
 * ANDROID_ID when the system returns one, else a random UUID kept in private preferences so it
 * stays the same across launches. Operator codes come from the network operator, then the SIM
 * operator, then the resource configuration.
 */
package com.galvano.platform.common.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.log.JoypleLogger;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

/**
 * Device facts sent to the platform server: ids, network operator and environment.
 */
public class DeviceUtilsManager {
    private static final String TAG = JoypleUtil.GetClassTagName(DeviceUtilsManager.class);
    private static final String PREF_NAME = "com.galvano.platform.pref";
    private static final String DEVICE_UUID_KEY = "device_uuid";

    private Context mContext;
    private String mDeviceId;

    public static DeviceUtilsManager getInstance() {
        return DeviceUtilsManagerHolder.instance;
    }

    private static final class DeviceUtilsManagerHolder {
        public static final DeviceUtilsManager instance = new DeviceUtilsManager();
    }

    private DeviceUtilsManager() {
    }

    public void initialize(Context context) {
        if (context != null) {
            // Keeps the application context rather than the given one when available, so the
            // singleton does not hold an activity.
            mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        JoypleLogger.d(TAG + "initialize deviceId : %s, mcc : %s", getDeviceId(), getMcc());
    }

    private Context context() {
        // Null when neither is set, and the readers then return "".
        return mContext != null ? mContext : GameInfoManager.GetInstance().GetMainContext();
    }

    /** The device id (ANDROID_ID, or an id kept in the app's preferences when there is none). */
    public String getDeviceId() {
        // An empty result is stored but still counts as missing, so the read is tried again on the
        // next call.
        if (TextUtils.isEmpty(mDeviceId)) {
            mDeviceId = readDeviceId(context());
        }
        return mDeviceId == null ? "" : mDeviceId;
    }

    public String getJoypleDeviceId() {
        return getDeviceId();
    }

    /**
     * Reads from the given activity directly and bypasses the cached id.
     */
    public static String getJoypleDeviceId(Activity activity) {
        return readDeviceId(activity);
    }

    @SuppressLint("HardwareIds")
    private static String readDeviceId(Context context) {
        if (context == null) {
            return "";
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        id = preferences.getString(DEVICE_UUID_KEY, null);
        // Generated once and saved with apply, so later reads, even by the static variant, return
        // the same id until the app data is cleared.
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(DEVICE_UUID_KEY, id).apply();
        }
        return id;
    }

    public String getMcc() {
        return getMcc(context());
    }

    /** Mobile country code of the network (or SIM) operator, else of the configuration; "" if unknown. */
    public static String getMcc(Context context) {
        String operator = getOperator(context);
        // The operator string is the three-digit country code followed by the network code;
        // "45005" gives "450".
        if (operator.length() >= 3) {
            return operator.substring(0, 3);
        }
        // A configuration mcc of 0 means unset, so it is not reported.
        if (context != null && context.getResources().getConfiguration().mcc != 0) {
            return String.valueOf(context.getResources().getConfiguration().mcc);
        }
        return "";
    }

    public String getMnc() {
        String operator = getOperator(context());
        // Strictly longer than 3 so a network part exists; "45005" gives "05", keeping the leading
        // zero that the integer configuration fallback would drop, giving "5".
        if (operator.length() > 3) {
            return operator.substring(3);
        }
        Context context = context();
        if (context != null && context.getResources().getConfiguration().mnc != 0) {
            return String.valueOf(context.getResources().getConfiguration().mnc);
        }
        return "";
    }

    /** The carrier name. */
    public String getVendor() {
        TelephonyManager tm = telephony(context());
        // The network operator name comes first, then the SIM operator name when that is empty.
        String name = tm == null ? null : tm.getNetworkOperatorName();
        if (TextUtils.isEmpty(name) && tm != null) {
            name = tm.getSimOperatorName();
        }
        return name == null ? "" : name;
    }

    private static String getOperator(Context context) {
        TelephonyManager tm = telephony(context);
        if (tm == null) {
            return "";
        }
        String operator = tm.getNetworkOperator();
        // An empty network operator falls back to the SIM operator.
        if (TextUtils.isEmpty(operator)) {
            operator = tm.getSimOperator();
        }
        return operator == null ? "" : operator;
    }

    private static TelephonyManager telephony(Context context) {
        // The system service is taken from the application context.
        return context == null ? null : (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
    }

    public boolean isRooted() {
        // True when the build tags contain "test-keys" or any listed file exists; only existence
        // is checked.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /** First non-loopback IPv4 address of the device, or "". */
    public String getLocalIpAddress() {
        try {
            // Interfaces and addresses are scanned in the order the system lists them; loopback
            // and IPv6 addresses are skipped.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            JoypleLogger.d(TAG + "getLocalIpAddress : %s", e.getMessage());
        }
        return "";
    }

    /** Country of the device locale, e.g. "KR". */
    public String getLocale() {
        // Comes from the default locale rather than the SIM or network, and is "" when that locale
        // has no country.
        return Locale.getDefault().getCountry();
    }
}
