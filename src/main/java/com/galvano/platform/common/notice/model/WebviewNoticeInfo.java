/*
 * Holds a notice that is only an index and a URL, read from a JSON object with optInt and
 * optString. The raw JSON text is kept for getRawData and toString.
 */
package com.galvano.platform.common.notice.model;

import org.json.JSONObject;

public class WebviewNoticeInfo {
    private String mRawData;

    private int mIdx;
    private String mUrl;

    public WebviewNoticeInfo(JSONObject info) {
        // A null object leaves mRawData and mUrl null and mIdx at 0, since the method returns
        // before any field is set.
        if (info == null) {
            return;
        }

        mRawData = info.toString();

        mIdx = info.optInt("idx");
        mUrl = info.optString("url");
    }

    public String getRawData() { return mRawData; }

    public int getIdx() {
        return mIdx;
    }
    public String getUrl() {
        return mUrl;
    }

    @Override
    public String toString() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("---WebviewNoticeInfo---").append("\n");
        strBuilder.append("RawData : ").append(getRawData()).append("\n");
        strBuilder.append("Idx : ").append(getIdx()).append("\n");
        strBuilder.append("Url : ").append(getUrl()).append("\n");
        return strBuilder.toString();
    }
}
