/*
 * Holds one text notice parsed from a JSON object. Alongside the index, title, link, platform and
 * server fields, it adds body text, a display-frequency flag and the interval for that flag. The
 * constructor is the only writer: it keeps the raw JSON text, reads each key with a defaulting
 * getter, and turns the comma-separated server field into a list. The getters return the stored
 * values and toString dumps them for logging.
 */
package com.galvano.platform.common.notice.model;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class CommonNoticeInfo {
    private String mRawData;

    private int mIdx;
    private String mTitle;
    private String mUrl;
    private String mContent;
    private int mPlatform;
    private boolean mFrequency;
    private int mFrequencyTime;
    private List<String> mGameServers;

    public CommonNoticeInfo(JSONObject info) {
        // With a null object nothing is read: mRawData, the strings and the server list stay null,
        // mFrequency stays false and the ints stay 0.
        if (info == null) {
            return;
        }
        mRawData = info.toString();

        mIdx = info.optInt("idx");
        mTitle = info.optString("title");
        mUrl = info.optString("url");
        mContent = info.optString("content");
        mPlatform = info.optInt("platform");
        // optBoolean and optInt give false and 0 when the key is missing, so a notice without
        // these keys reads as no frequency with a zero interval.
        mFrequency = info.optBoolean("frequency");
        mFrequencyTime = info.optInt("frequency_time");

        String server = info.optString("gserver");
        // An empty value, a single space or the text "null" yields an empty, growable LinkedList.
        // Otherwise the list from Arrays.asList is fixed-size: callers can read it, but add or
        // remove on it throws UnsupportedOperationException.
        if(server == null || server.equals("") || server.equals(" ") || server.equals("null")) {
            mGameServers = new LinkedList<String>();
        } else {
            mGameServers = Arrays.asList(server.split(","));
        }
    }

    public String getRawData() { return mRawData; }

    public int getIdx() {
        return mIdx;
    }
    public String getTitle() {
        return mTitle;
    }
    public String getUrl() {
        return mUrl;
    }
    public String getContent() {
        return mContent;
    }
    public int getPlatform() {
        return mPlatform;
    }
    public boolean isFrequency() {
        return mFrequency;
    }
    public int getFrequencyTime() {
        return mFrequencyTime;
    }
    public List<String> getGameServers() { return mGameServers; }

    @Override
    public String toString() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("---CommonNoticeInfo---").append("\n");
        strBuilder.append("RawData : ").append(getRawData()).append("\n");
        strBuilder.append("Idx : ").append(getIdx()).append("\n");
        strBuilder.append("Title : ").append(getTitle()).append("\n");
        strBuilder.append("Url : ").append(getUrl()).append("\n");
        strBuilder.append("Content : ").append(getContent()).append("\n");
        strBuilder.append("Platform : ").append(getPlatform()).append("\n");
        strBuilder.append("Frequency : ").append(isFrequency()).append("\n");
        strBuilder.append("FrequencyTime : ").append(getFrequencyTime()).append("\n");
        strBuilder.append("-GameServers-").append("\n");
        // This check covers the null-input case from the constructor, where the list is never
        // assigned.
        if (getGameServers() != null) {
            for(String server : getGameServers()) {
                strBuilder.append(server).append(", ");
            }
        }
        strBuilder.append("----------------------").append("\n");
        return strBuilder.toString();
    }
}
