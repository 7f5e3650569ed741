/*
 * Holds one Language row's text for each of a fixed set of language codes, read from columns named
 * after those codes, and falls back to the en text when asked for a code it has no value for.
 */
package com.galvano.platform.common.database.model;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

public class JoypleLanguage {
    enum LanguageType {
        EN("en"),
        KO("ko"),
        JA("ja"),
        ZH("zh"),
        ZT("zt"),
        DE("de"),
        FR("fr"),
        ID("id"),
        TH("th"),
        ES("es"),
        IT("it"),
        PT("pt"),
        RU("ru"),
        TR("tr"),
        VN("vn");

        private String mLanguageCode;

        LanguageType(String languageCode) {
            mLanguageCode = languageCode;
        }

        public String getLanguageCode() {
            return mLanguageCode;
        }
    }

    public static final String NAME_COLUMN = "name";

    private Map<String, String> mLanguageValueMap;

    public JoypleLanguage(Cursor cursor) {
        // Created before the null check, so a null cursor gives an empty map and every lookup
        // returns null.
        mLanguageValueMap = new HashMap<>();
        if (cursor == null) {
            return;
        }

        // The cursor must sit on a row and have a column for each code listed in LanguageType.
        for(LanguageType type : LanguageType.values()){
            String key = type.getLanguageCode();
            String value = cursor.getString(cursor.getColumnIndex(key));
            mLanguageValueMap.put(key, value);
        }
    }

    public String getLanaguageValue(String languageCode) {
        String value = mLanguageValueMap.get(languageCode);
        // For example, asking for "xx" finds no key and returns the en text; a code whose cell was
        // NULL falls back the same way.
        if(value == null) {
            value = mLanguageValueMap.get(LanguageType.EN.getLanguageCode());
        }
        return value;
    }
}
