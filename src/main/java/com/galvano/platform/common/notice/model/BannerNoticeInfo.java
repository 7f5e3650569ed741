/*
 * Holds one banner notice parsed from a JSON object. The constructor copies the raw JSON text,
 * reads the index, title, link, banner path and platform with defaulting getters, and splits the
 * comma-separated server field into a list. Fields are set only in the constructor and read
 * through plain getters. toString prints every field for logging.
 */
package com.galvano.platform.common.notice.model;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class BannerNoticeInfo {
    private String mRawData;

    private int mIdx;
    private String mTitle;
    private String mUrl;
    private String mBannerPath;
    private int mPlatform;
    private List<String> mGameServers;

    public BannerNoticeInfo(JSONObject info) {
        // A null object leaves every field at its default: the strings and the server list stay
        // null and the ints stay 0, which is why toString checks the list for null.
        if (info == null) {
            return;
        }
        mRawData = info.toString();

        mIdx = info.optInt("idx");
        mTitle = info.optString("title");
        mUrl = info.optString("url");
        mBannerPath = info.optString("banner_path");
        mPlatform = info.optInt("platform");

        String server = info.optString("gserver");
        // A blank value, a single space or the text "null" gives an empty LinkedList. Any other
        // value is split on commas without trimming, so "s1,s2" gives [s1, s2], while in "s1, s2"
        // the second item keeps its leading space.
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
    public String getBannerPath() {
        return mBannerPath;
    }
    public int getPlatform() {
        return mPlatform;
    }
    public List<String> getGameServers() { return mGameServers; }

    @Override
    public String toString() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("---BannerNoticeInfo---").append("\n");
        strBuilder.append("RawData : ").append(getRawData()).append("\n");
        strBuilder.append("Idx : ").append(getIdx()).append("\n");
        strBuilder.append("Title : ").append(getTitle()).append("\n");
        strBuilder.append("Url : ").append(getUrl()).append("\n");
        strBuilder.append("BannerPath : ").append(getBannerPath()).append("\n");
        strBuilder.append("Platform : ").append(getPlatform()).append("\n");
        strBuilder.append("-GameServers-").append("\n");
        if (getGameServers() != null) {
            for(String server : getGameServers()) {
                // Each server is followed by ", ", including the last, so servers s1 and s2 print
                // as "s1, s2, " followed directly by the closing dashes on the same line.
                strBuilder.append(server).append(", ");
            }
        }
        strBuilder.append("----------------------").append("\n");
        return strBuilder.toString();
    }
}
