/*
 * Holds one policy entry, either parsed from server JSON or built locally from a type and an
 * agreement flag, and serializes it back for display or for an agreement update. Instances are
 * Serializable so lists of them can travel through Intent extras, and Comparable so they sort
 * ascending by the ordering field. The string getters return an empty string in place of null or
 * empty fields.
 */
package com.galvano.platform.common.policy;

import android.text.Html;
import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 조이플 약관 정보 클래스 입니다. 정렬 순서, 필수여부, 약관동의 여부 등의 정보를 포함합니다.
 */

public class JoyplePolicyInfo implements Serializable, Comparable<JoyplePolicyInfo> {

    private static final long serialVersionUID = 1L;

    private int mOrder;             // 약관 정렬 순서
    private PolicyType mType;       // 정책 종류
    private boolean mRequired;      // 동의 필수 여부
    private String mUrl;            // 정책 확인 url
    private String mComment;        // 필수 또는 선택 정책명
    private String mCompany;        // 회사명
    private boolean mAgreePolicy;   // 사용자 동의 여부
    private String mRawData;

    public JoyplePolicyInfo(JSONObject source){
        this.mRawData = source.toString();
        this.mOrder = source.optInt("ordering");
        this.mType = PolicyType.valueOf(source.optString("type"));
        this.mRequired = source.optString("required").toUpperCase().equals("Y");
        this.mUrl = source.optString("url");
        this.mComment = source.optString("comment");
        this.mCompany = source.optString("company");
        // Unlike required, which is a Y/N string, agreed is read here as a JSON boolean;
        // getJsonData writes both back in these same forms.
        this.mAgreePolicy = source.optBoolean("agreed");
    }

    /**
     * Local constructor: order stays 0 and url, comment, company and raw data stay null; PRIVACY,
     * SERVICE and SERVICE_AD are marked required and every other type is optional.
     */
    public JoyplePolicyInfo(PolicyType policyType, boolean isAgreePolicy){
        this.mType = policyType;
        this.mAgreePolicy = isAgreePolicy;
        this.mRequired = false;

        if(mType == PolicyType.PRIVACY || mType == PolicyType.SERVICE || mType==PolicyType.SERVICE_AD){
            this.mRequired = true;
        }
    }

    public int getOrder() {
        return mOrder;
    }

    public PolicyType getType() {
        return mType;
    }

    public boolean isRequired() {
        return mRequired;
    }

    public void setIsAgreePolicy(boolean isAgreePolicy){
        this.mAgreePolicy = isAgreePolicy;
    }

    public boolean isAgreePolicy() {
        return mAgreePolicy;
    }

    public String getUrl() {
        return TextUtils.isEmpty(mUrl) ? "" : mUrl ;
    }

    public String getComment() {
        return TextUtils.isEmpty(mComment) ? "" : mComment ;
    }

    public String getCompany() {
        return TextUtils.isEmpty(mCompany) ? "" : mCompany ;
    }

    public String getRawData() {
        return TextUtils.isEmpty(mRawData) ? "" : mRawData;
    }

    public CharSequence getHtmlComment(){
        // Optional policies and a null comment are returned unchanged, without styling.
        if(!isRequired() || mComment == null) return mComment;

        int frontBracket = mComment.indexOf("(");
        int backBracket = mComment.indexOf(")");

        // Only a comment that starts with a bracketed prefix is styled. Example: "(Required)
        // Terms" gives frontBracket 0 and backBracket 9, so "(Required)" is wrapped in the font
        // tag and " Terms" follows as plain text. "()" gives backBracket 1 and stays plain.
        if(frontBracket == 0 && backBracket>=2){
            return Html.fromHtml("<font color=\"#ff9600\">" + mComment.substring(frontBracket, backBracket+1) + "</font>" + mComment.substring(backBracket+1));

        }else{
            return mComment;
        }
    }

    public JSONObject getJsonData(){
        try {
            JSONObject data = new JSONObject();
            data.put("ordering", mOrder);
            data.put("type", mType.toString());
            data.put("required", mRequired ?  "Y" : "N");
            data.put("url", mUrl);
            data.put("comment", mComment);
            data.put("company", mCompany);
            data.put("agreed", mAgreePolicy);
            return data;
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Minimal payload for UpdateUserPolicy: the type plus agreed as a Y/N string, whereas
     * getJsonData writes agreed as a boolean.
     */
    public JSONObject getUpdatePolicyJsonData(){
        JSONObject data = new JSONObject();
        try {
            data.put("type",mType);
            data.put("agreed", mAgreePolicy ? "Y" : "N" );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Sorts ascending by ordering. Entries with equal ordering compare as 0, so a stable sort
     * keeps their input order.
     */
    @Override
    public int compareTo(JoyplePolicyInfo joyplePolicyInfo) {
        if (mOrder < joyplePolicyInfo.getOrder()) {
            return -1;
        } else if (getOrder() > joyplePolicyInfo.getOrder()) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public String toString() {
        String print = "JoyplePolicyInfo\n";
        print += "{\n";
        print += "mOrder=" + mOrder + "\n";
        print += "mType=" + mType + "\n";
        print += "mRequired=" + mRequired + "\n";
        print += "mUrl=" + mUrl + "\n";
        print += "mComment=" + mComment + "\n";
        print += "mRaw=" + mRawData + "\n";
        print += "mAgreePolicy=" + mAgreePolicy + "}\n";
        return print;
    }
}
