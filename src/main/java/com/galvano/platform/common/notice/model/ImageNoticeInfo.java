/*
 * Holds one image notice parsed from a JSON object. Besides the index, title, link and platform,
 * it carries two image paths, a display frequency and its interval, a current and an end time, a
 * top flag, a rate, an ordering value and the target servers. All fields are filled once in the
 * constructor from defaulting JSON getters and are only read afterwards through getters. The raw
 * JSON text is kept as well, and toString writes every field line by line for logging.
 */
package com.galvano.platform.common.notice.model;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class ImageNoticeInfo {
    private String mRawData;

    private int mIdx;
    private String mTitle;
    private String mUrl;
    private String mImagePath;
    private String mImagePath2;
    private int mPlatform;
    private boolean mFrequency;
    private int mFrequencyTime;
    private long mCurrentTime;
    private long mEndTime;
    private int mIsTop;
    private int mRate;
    private int mOrder;
    private List<String> mGameServers;

    public ImageNoticeInfo(JSONObject info) {
        // Null input returns before anything is assigned, so getRawData, the string getters and
        // getGameServers return null and the numeric getters return 0 or false.
        if (info == null) {
            return;
        }
        mRawData = info.toString();

        mIdx = info.optInt("idx");
        mTitle = info.optString("title");
        mUrl = info.optString("url");
        mImagePath = info.optString("image_path");
        mImagePath2 = info.optString("image_path2");
        mPlatform = info.optInt("platform");
        mFrequency = info.optBoolean("frequency");
        mFrequencyTime = info.optInt("frequency_time");
        // Both times are read as longs with optLong and default to 0 when missing; nothing here
        // compares them or checks their unit.
        mCurrentTime = info.optLong("current_time");
        mEndTime = info.optLong("end_time");
        // is_top is kept as an int rather than a boolean, so any integer the JSON carries is
        // passed through unchanged.
        mIsTop = info.optInt("is_top");
        mRate = info.optInt("rate");
        mOrder = info.optInt("order");

        String server = info.optString("gserver");
        // Only these four spellings count as no servers. Anything else goes through split(","),
        // which drops trailing empty parts but keeps leading ones, so "s1,s2," gives [s1, s2]
        // while ",s1" gives an empty first entry.
        if(server == null || server.equals("") || server.equals(" ") || server.equals("null")) {
            mGameServers = new LinkedList<String>();
        } else {
            // Arrays.asList wraps the split array in a fixed-size list, unlike the growable
            // LinkedList of the empty case, so only the empty list accepts add or remove.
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
    public String getImagePath() {
        return mImagePath;
    }
    public String getImagePath2() {
        return mImagePath2;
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
    public long getCurrentTime() { return mCurrentTime; }
    public long getEndTime() { return mEndTime; }
    public int getIsTop() { return mIsTop; }
    public int getRate() { return mRate; }
    public int getOrder() { return mOrder; }
    public List<String> getGameServers() { return mGameServers; }

    @Override
    public String toString() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("---ImageNoticeInfo---").append("\n");
        strBuilder.append("RawData : ").append(getRawData()).append("\n");
        strBuilder.append("Idx : ").append(getIdx()).append("\n");
        strBuilder.append("Title : ").append(getTitle()).append("\n");
        strBuilder.append("Url : ").append(getUrl()).append("\n");
        strBuilder.append("mImagePath : ").append(getImagePath()).append("\n");
        strBuilder.append("mImagePath2 : ").append(getImagePath2()).append("\n");
        strBuilder.append("Platform : ").append(getPlatform()).append("\n");
        strBuilder.append("Frequency : ").append(isFrequency()).append("\n");
        strBuilder.append("FrequencyTime : ").append(getFrequencyTime()).append("\n");
        strBuilder.append("CurrentTime : ").append(getCurrentTime()).append("\n");
        strBuilder.append("EndTime : ").append(getEndTime()).append("\n");
        strBuilder.append("IsTop : ").append(getIsTop()).append("\n");
        strBuilder.append("Rate : ").append(getRate()).append("\n");
        strBuilder.append("mOrder : ").append(getOrder()).append("\n");
        strBuilder.append("-GameServers-").append("\n");
        // The list stays null when the constructor received a null object, so it is checked before
        // the loop.
        if (getGameServers() != null) {
            for(String server : getGameServers()) {
                strBuilder.append(server).append(", ");
            }
        }
        strBuilder.append("----------------------").append("\n");
        return strBuilder.toString();
    }
}
