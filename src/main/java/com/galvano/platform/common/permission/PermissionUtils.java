/*
 * Keeps a persistent set of permission-check strings in the app's common SharedPreferences, and
 * reports which permissions have an explanation. The set is stored under one key as a JSON array
 * of objects, each holding one string under "permission_check". The save, remove and lookup
 * methods each read and parse that array; save and remove then change it and write it back with
 * commit. Each single-string overload returns early on null or empty input and otherwise delegates
 * to the array form.
 */
package com.galvano.platform.common.permission;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galvano.platform.common.JoypleSharedPreferenceManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PermissionUtils {

    private static final String TAG = JoypleUtil.GetClassTagName(PermissionUtils.class);

    private static final String LOCAL_SAVE_PERMISSION_CHECK_KEY = "local_save_permission_check";

    /**
     * Returns true only for external storage read, external storage write and phone state; any
     * other value, including null, gives false.
     */
    public static boolean existDescription(RuntimePermissions.Permission permission) {
        return permission == RuntimePermissions.Permission.WRITE_EXTERNAL_STORAGE ||
                permission == RuntimePermissions.Permission.READ_EXTERNAL_STORAGE ||
                permission == RuntimePermissions.Permission.READ_PHONE_STATE;
    }

    // 권한 체크 저장
    public static void saveLocalPermissionCheck(Context context, String permissionCheck) {
        // A null or empty string returns without touching preferences.
        if(permissionCheck == null || !(permissionCheck.length() > 0)) {
            return;
        }
        saveLocalPermissionCheck(context, new String[]{ permissionCheck });
    }
    public static void saveLocalPermissionCheck(Context context, String[] permissionCheck) {
        if(permissionCheck == null || !(permissionCheck.length > 0)) {
            return;
        }
        SharedPreferences preferences = JoypleSharedPreferenceManager.getCommonPreferences(context);
        // A missing key reads as an empty string, which starts a new array instead of parsing.
        String data = preferences.getString(LOCAL_SAVE_PERMISSION_CHECK_KEY, "");
        try {
            JSONArray saveArray;

            if (TextUtils.isEmpty(data)) {
                saveArray = new JSONArray();
            } else {
                saveArray = new JSONArray(data);
            }

            for(String check : permissionCheck) {
                boolean isSaved = false;
                // Entries are matched by exact string equality, and the scan stops at the first
                // match, so a check already present is not added twice. Example: with [a] stored,
                // saving [a, b] leaves [a, b].
                for (int i = saveArray.length() - 1; i >= 0; i--) {
                    JSONObject info = saveArray.optJSONObject(i);
                    // Elements that are not objects are skipped. An object without the key makes
                    // getString throw JSONException, and the catch below then drops the whole save
                    // without writing.
                    if (info != null && info.getString("permission_check").equals(check)) {
                        isSaved = true;
                        break;
                    }
                }

                if(!isSaved) {
                    JSONObject info = new JSONObject();
                    info.put("permission_check", check);
                    // Each new entry is appended before the next input string is looked up, so an
                    // input array that repeats a string still stores it once.
                    saveArray.put(info);
                }
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(LOCAL_SAVE_PERMISSION_CHECK_KEY, saveArray.toString());
            // commit writes synchronously and blocks the calling thread until the write finishes.
            editor.commit();
        } catch (JSONException e) {
            // On a parse or lookup error the exception is only logged and the stored value is left
            // as it was.
            JoypleLogger.d(TAG + " exception: " + e);
        }
    }

    // 권한 체크 삭제
    public static void removeLocalPermissionCheck(Context context, String permissionCheck) {
        if(permissionCheck == null || !(permissionCheck.length() > 0)) {
            return;
        }
        removeLocalPermissionCheck(context, new String[]{ permissionCheck });
    }
    public static void removeLocalPermissionCheck(Context context, String[] permissionCheck) {
        if(permissionCheck == null || !(permissionCheck.length > 0)) {
            return;
        }
        SharedPreferences preferences = JoypleSharedPreferenceManager.getCommonPreferences(context);
        String data = preferences.getString(LOCAL_SAVE_PERMISSION_CHECK_KEY, "");
        // Nothing stored means nothing to remove, and nothing is written.
        if (TextUtils.isEmpty(data)) {
            return;
        }

        try {
            JSONArray saveArray = new JSONArray(data);
            for(String check : permissionCheck) {
                for (int i = saveArray.length() - 1; i >= 0; i--) {
                    JSONObject info = saveArray.optJSONObject(i);
                    if (info != null && info.getString("permission_check").equals(check)) {
                        // The loop breaks after one removal, so at most one entry is removed per
                        // check: the last matching one in the array.
                        saveArray.remove(i);
                        break;
                    }
                }
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(LOCAL_SAVE_PERMISSION_CHECK_KEY, saveArray.toString());
            editor.commit();
        } catch (JSONException e) {
            JoypleLogger.d(TAG + " exception: " + e);
        }
    }

    // 권한 체크 조회
    public static boolean isPermissionCheck(Context context, String permissionCheck) {
        if(permissionCheck == null || !(permissionCheck.length() > 0)) {
            return false;
        }
        return isPermissionCheck(context, new String[]{ permissionCheck });
    }
    /**
     * Returns true as soon as any one of the given checks is stored, not only when all of them
     * are. An empty store or a parse error gives false.
     */
    public static boolean isPermissionCheck(Context context, String[] permissionCheck) {
        if(permissionCheck == null || !(permissionCheck.length > 0)) {
            return false;
        }

        SharedPreferences preferences = JoypleSharedPreferenceManager.getCommonPreferences(context);
        String data = preferences.getString(LOCAL_SAVE_PERMISSION_CHECK_KEY, "");
        if (TextUtils.isEmpty(data)) {
            return false;
        }

        try {
            JSONArray saveArray = new JSONArray(data);
            for(String check : permissionCheck) {
                for (int i = saveArray.length() - 1; i >= 0; i--) {
                    JSONObject info = saveArray.optJSONObject(i);
                    if (info != null && info.getString("permission_check").equals(check)) {
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            JoypleLogger.d(TAG + " exception: " + e);
        }
        return false;
    }

}
