/*
 * Turns a notice-list JSON response into four typed lists, one per array key, and keeps the raw
 * object. All parsing happens once in the constructor through one shared reflective helper. The
 * getters return the stored lists and raw data, and toString prints the raw data followed by each
 * entry of each list.
 */
package com.galvano.platform.common.notice;

import com.galvano.platform.common.notice.model.BannerNoticeInfo;
import com.galvano.platform.common.notice.model.CommonNoticeInfo;
import com.galvano.platform.common.notice.model.ImageNoticeInfo;
import com.galvano.platform.common.notice.model.WebviewNoticeInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 공지 정보 목록이다.
 */
public class JoypleNoticeInfos {
    private JSONObject mRawData;
    private List<CommonNoticeInfo> mCommonNoticeInfos;
    private List<ImageNoticeInfo> mImageNoticeInfos;
    private List<BannerNoticeInfo> mBannerNoticeInfos;
    private List<WebviewNoticeInfo> mWebviewNoticeInfos;

    /**
     * A null argument throws here. optJSONArray yields null for a missing key or a value that is
     * not an array, which the helper turns into an empty list.
     */
    public JoypleNoticeInfos(JSONObject jsonObject) {
        this.mRawData = jsonObject;
        this.mCommonNoticeInfos = crateNoticeInfo(CommonNoticeInfo.class, jsonObject.optJSONArray("noticeList"));
        this.mImageNoticeInfos = crateNoticeInfo(ImageNoticeInfo.class, jsonObject.optJSONArray("imageNoticeList"));
        this.mBannerNoticeInfos = crateNoticeInfo(BannerNoticeInfo.class, jsonObject.optJSONArray("bannerNoticeList"));
        this.mWebviewNoticeInfos = crateNoticeInfo(WebviewNoticeInfo.class, jsonObject.optJSONArray("webviewNoticeList"));
    }

    /**
     * Builds each element through the class's constructor taking a JSONObject; an element whose
     * construction throws, or a class without such an accessible constructor, is skipped silently.
     * For example, a three-element array whose second element fails gives a list of two.
     */
    private static <T> List<T> crateNoticeInfo(Class<T> clazz, JSONArray jsonArray) {
        if (jsonArray == null) {
            return new ArrayList<>();
        }

        List<T> noticeInfos = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // optJSONObject passes null for an element that is not a JSON object.
                noticeInfos.add(clazz.getDeclaredConstructor(JSONObject.class).newInstance(jsonArray.optJSONObject(i)));
            } catch (Exception e) {
                //nothing to do
            }
        }
        return noticeInfos;
    }

    /**
     * 조이플 공지사항 RawData을 반환한다.
     */
    public String getRawData() {
        return mRawData.toString();
    }

    /**
     * Returns the held object itself, so changes to it show in getRawData and toString but not in
     * the lists already parsed.
     */
    public JSONObject getRawDataWithJson() {
        return mRawData;
    }

    /**
     * 공통 공지 정보 목록을 반환한다.
     */
    public List<CommonNoticeInfo> getCommonNoticeInfos() {
        // Never null, since a missing array gives an empty list; the same list instance is
        // returned on each call.
        return mCommonNoticeInfos;

    }

    /**
     * 이미지 형 공지 정보 목록을 반환한다.
     */
    public List<ImageNoticeInfo> getImageNoticeInfos() {
        return mImageNoticeInfos;
    }

    /**
     * 배너 형 공지 정보 목록을 반환한다.
     */
    public List<BannerNoticeInfo> getBannerNoticeInfos() {
        return mBannerNoticeInfos;

    }

    /**
     * WEBVIEW 형 공지 정보 목록을 반환한다.
     */
    public List<WebviewNoticeInfo> getWebviewNoticeInfos() {
        return mWebviewNoticeInfos;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("--------JoypleNoticeInfos------\n\n");
        // The raw object is printed through its own toString, as compact JSON.
        stringBuilder.append("RawData : " + mRawData + "\n");
        stringBuilder.append("--------CommonNoticeInfos------\n");
        for (CommonNoticeInfo commonNoticeInfo : getCommonNoticeInfos()) {
            stringBuilder.append(commonNoticeInfo);
            stringBuilder.append("\n");
        }
        stringBuilder.append("-------------------------------\n");
        stringBuilder.append("--------ImageNoticeInfos------\n");
        for (ImageNoticeInfo imageNoticeInfo : getImageNoticeInfos()) {
            stringBuilder.append(imageNoticeInfo);
            stringBuilder.append("\n");
        }
        stringBuilder.append("-------------------------------\n");
        stringBuilder.append("--------BannerNoticeInfos------\n");
        for (BannerNoticeInfo bannerNoticeInfo : getBannerNoticeInfos()) {
            stringBuilder.append(bannerNoticeInfo);
            stringBuilder.append("\n");
        }
        stringBuilder.append("-------------------------------\n");
        stringBuilder.append("--------WebviewNoticeInfos------\n");
        for (WebviewNoticeInfo webviewNoticeInfo : getWebviewNoticeInfos()) {
            stringBuilder.append(webviewNoticeInfo);
            stringBuilder.append("\n");
        }
        stringBuilder.append("-------------------------------\n");

        return stringBuilder.toString();
    }

}
