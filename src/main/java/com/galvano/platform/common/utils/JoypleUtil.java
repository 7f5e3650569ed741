/*
 * Static helpers: a bracketed class tag that heads log format strings, immersive hiding of the
 * navigation bar on a decor view, and format checks for an email address and a password.
 */
package com.galvano.platform.common.utils;

import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;

/**
 * Small static helpers shared by the whole SDK.
 */
public final class JoypleUtil {

    private JoypleUtil() {
    }

    /** Log prefix for a class, e.g. "[JoypleServer] "; used as the head of format patterns. */
    public static String GetClassTagName(Class<?> cls) {
        return "[" + cls.getSimpleName() + "] ";
    }

    /** Reapplies the saved UI flags plus hidden navigation in immersive mode. */
    public static void hideSoftHomeKey(View decorView, int uiOption) {
        if (decorView == null) {
            return;
        }
        // The caller's flags are kept. LAYOUT_STABLE and LAYOUT_HIDE_NAVIGATION lay the content
        // out as if the bar were gone, so it does not jump when the bar shows.
        int flags = uiOption | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // IMMERSIVE_STICKY exists only from API 19. Below that, a touch clears the hidden state
        // for good.
        if (Build.VERSION.SDK_INT >= 19) {
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        decorView.setSystemUiVisibility(flags);
    }

    public static boolean isValidateEmailAddress(String email) {
        // Returns false for null or "", so the pattern never sees null. Otherwise the whole string
        // must match the platform email pattern.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** 6 to 20 characters without spaces. */
    public static boolean isValidatePassword(String password) {
        // \S excludes all whitespace. For example, "abc 123" fails, and so does "abc12" with only
        // 5 characters.
        return password != null && password.matches("\\S{6,20}");
    }
}
