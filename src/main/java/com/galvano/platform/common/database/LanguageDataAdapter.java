/*
 * Loads every row of the Language table from the bundled SQLite database into a static map keyed
 * by the name column, then answers text lookups from that map. initialize must run first: it
 * prepares the database file through SQLiteHelper, reads all rows and closes the database, so
 * later lookups never touch it. Each lookup finds the row for a key and asks it for the text in a
 * language code, either the one GameInfoManager reports or one the caller passes in.
 */
package com.galvano.platform.common.database;

import android.database.Cursor;

import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.database.model.JoypleLanguage;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.HashMap;
import java.util.Map;

public class LanguageDataAdapter {
    private static final String TAG = JoypleUtil.GetClassTagName(LanguageDataAdapter.class);
    private static final String DB_NAME = "joyple_sdk.db";
    private SQLiteHelper mDbHelper;

    /**
     * Static, so every instance shares it; it stays null until initialize runs, and each
     * initialize replaces it with a fresh map.
     */
    private static Map<String, JoypleLanguage> mLanguageMap;

    public static LanguageDataAdapter getInstance() {
        return LanguageDataAdapterHolder.instance;
    }

    public LanguageDataAdapter() {
        mDbHelper = new SQLiteHelper(GameInfoManager.GetInstance().GetMainContext(), DB_NAME);
    }

    public void initialize() {
        mDbHelper.initialize();

        Cursor cursor = mDbHelper.rawQuery("SELECT * FROM Language", null);

        mLanguageMap = new HashMap<>();
        try {
            while (cursor.moveToNext()) {
                JoypleLanguage joypleLanguage = new JoypleLanguage(cursor);
                // If two rows share a name, the one read later overwrites the earlier.
                String key = cursor.getString(cursor.getColumnIndex(JoypleLanguage.NAME_COLUMN));
                mLanguageMap.put(key, joypleLanguage);
            }
        } finally {
            cursor.close();
            mDbHelper.close();
        }
    }

    public String getLocalizeString(String key) {
        // Returns "" when the map is null or empty or the key is absent; a found row can still
        // yield null when neither the requested language nor en holds a value.
        String value = "";
        if(mLanguageMap != null && mLanguageMap.size() > 0) {
            JoypleLanguage joypleLanguage = mLanguageMap.get(key);
            if(joypleLanguage == null) {
                return "";
            }
            String languageCode = GameInfoManager.GetInstance().GetJoypleLanguage();

            value = joypleLanguage.getLanaguageValue(languageCode);
        }

        return value;
    }

    public String GetLocalizeStringWithLanguageCode(String key, String languageCode) {
        String value = "";
        if(mLanguageMap != null && mLanguageMap.size() > 0) {
            JoypleLanguage joypleLanguage = mLanguageMap.get(key);
            if(joypleLanguage == null) {
                return "";
            }
            value = joypleLanguage.getLanaguageValue(languageCode);
        }

        return value;
    }

    private static final class LanguageDataAdapterHolder {
        public static final LanguageDataAdapter instance = new LanguageDataAdapter();
    }
}
