/*
 * Keeps log entries as JSON objects in an in-memory map keyed by each entry's "local_date" string,
 * and mirrors that map into SharedPreferences as a set of JSON strings. Each public method first
 * loads the map from preferences if that has not happened yet, then reads or changes the map.
 * Every successful add or remove rewrites the whole stored set. One instance is shared through
 * getInstance.
 */
package com.galvano.platform.common.log.collection;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class LogLocalDataSource implements LogDataSource {
    /**
     * Created by the first getInstance call; the Context passed on later calls is ignored.
     */
    private static LogLocalDataSource INSTANCE = null;
    private static final String PREF_KEY = "LogLocalDataSource";
    private static final String LOG_INFO_KEY = "LOG_INFO_KEY";
    /**
     * Each entry's JSON field used as its map key, so two entries with the same value share one
     * slot and the later add replaces the earlier one.
     */
    private static final String ID_KEY = "local_date";
    private Map<String, JSONObject> mCachedMap;
    private SharedPreferences mSharedPreferences;

    private LogLocalDataSource(Context context) {
        mSharedPreferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
    }

    public static LogLocalDataSource getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new LogLocalDataSource(context);
        }
        return INSTANCE;
    }

    @Override
    public void sendLogInfo(LogInfo log, JoypleResultCallback<Void> callback) {
        if (mCachedMap == null) {
            setCachedMap();
        }

        try {
            // A missing "local_date" makes getString throw, which the catch below handles: nothing
            // is stored and the caller gets a -500 fail result with the exception message.
            String id = log.getInfoJson().getString(ID_KEY);
            mCachedMap.put(id, log.getInfoJson());
            saveCachedLogInfoInLocal();
            callback.onResult(JoypleResult.getSuccessResult());
        } catch (Exception e) {
            callback.onResult(JoypleResult.getFailResult(-500, e.getMessage()));
        }
    }

    @Override
    public void getLogInfos(JoypleResultCallback<List<LogInfo>> callback) {
        if (mCachedMap == null) {
            setCachedMap();
        }

        // The list follows the map's iteration order, not the order entries were added; an empty
        // store yields a successful empty list.
        List<LogInfo> logInfos = new LinkedList<>();
        for (Map.Entry<String, JSONObject> entry : mCachedMap.entrySet()) {
            logInfos.add(new LogInfo(entry.getValue()));
        }
        callback.onResult(JoypleResult.getSuccessResult(logInfos));
    }

    @Override
    public void deleteLogInfo(String id, LogInfo log, JoypleResultCallback<Void> callback) {
        if (mCachedMap == null) {
            setCachedMap();
        }

        try {
            // An unknown id gets a -500 fail result and preferences are not written.
            if (mCachedMap.containsKey(id)) {
                mCachedMap.remove(id);
                saveCachedLogInfoInLocal();
                callback.onResult(JoypleResult.getSuccessResult());
            } else {
                callback.onResult(JoypleResult.getFailResult(-500, "NOT_FOUND_CACHED_LOGINFO"));
            }
        } catch (Exception e) {
            callback.onResult(JoypleResult.getFailResult(-500, e.getMessage()));
        }
    }

    private void setCachedMap() {
        if (mCachedMap == null) {
            mCachedMap = new ConcurrentHashMap<>();
        }
        Set<String> logInfoSet = mSharedPreferences.getStringSet(LOG_INFO_KEY, new HashSet<String>());
        // Strings that fail to parse or lack "local_date" are skipped here; because saving
        // rebuilds the set from the map alone, they drop out of preferences at the next add or
        // remove.
        for (String logInfo : logInfoSet) {
            try {
                JSONObject logInfoObject = new JSONObject(logInfo);
                String id = logInfoObject.getString(ID_KEY);
                mCachedMap.put(id, logInfoObject);
            } catch (Exception e) {
                //Nothing to Do
            }
        }
    }

    private void saveCachedLogInfoInLocal() {
        // A new set is filled from the map, so the stored value is replaced as a whole rather than
        // edited in place.
        Set<String> logInfoSet = new HashSet<>();
        for (Map.Entry<String, JSONObject> entry : mCachedMap.entrySet()) {
            logInfoSet.add(entry.getValue().toString());
        }

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putStringSet(LOG_INFO_KEY, logInfoSet);
        // apply() writes in the background, so callers get their result before the disk write ends
        // and never see whether it failed.
        editor.apply();
    }
}
