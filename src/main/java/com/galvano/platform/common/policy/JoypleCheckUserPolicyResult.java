/*
 * Parses a user-policy response into per-policy entries plus one flag that turns false when any
 * entry is required but not agreed. The constructor walks the policyList array once, building each
 * entry and folding its required/agreed pair into the flag, so the list and the flag always
 * describe the same input.
 */
package com.galvano.platform.common.policy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  조이플 사용자의 약관 동의 여부를 가져오는 클래스
 */
 public class JoypleCheckUserPolicyResult {

    private List<JoypleUserPolicyInfo> mJoypleUserPolicyInfoList = new ArrayList<>();
    private JSONObject mRawData;
    /**
     * Starts true and can only be flipped to false; an empty policyList leaves it true.
     */
    private boolean mAgreedRequirePolicy;

    public JoypleCheckUserPolicyResult(JSONObject rawData){
        this.mRawData = rawData;
        this.mAgreedRequirePolicy = true;
        // rawData must carry a policyList array, because optJSONArray returns null when the key is
        // absent or not an array.
        JSONArray contentsJSONArray = rawData.optJSONArray("policyList");

        for (int i = 0; i<contentsJSONArray.length();++i){
            JSONObject policyInfo = contentsJSONArray.optJSONObject(i);
            JoypleUserPolicyInfo userPolicyInfo = new JoypleUserPolicyInfo(policyInfo);

            // Example: entries (required Y, agreed N) and (required N, agreed N) give false
            // through the first entry; the second never affects the flag.
            if (userPolicyInfo.isRequired() && !userPolicyInfo.isAgreePolicy()){
                mAgreedRequirePolicy = false;
            }

            mJoypleUserPolicyInfoList.add(userPolicyInfo);
        }
    }

    public boolean isAgreedRequirePolicy() {
        return mAgreedRequirePolicy;
    }

    public List<JoypleUserPolicyInfo> getJoypleUserPolicyInfoList(){
        return mJoypleUserPolicyInfoList;
    }

    public JSONObject getRawData() {
        return mRawData;
    }

    public class JoypleUserPolicyInfo{

        private PolicyType mType;                   // 정책 종류
        private boolean mRequired;                  // 동의 필수 여부
        private String mRawData; //정책 원본 데이터
        private boolean mAgreePolicy;               // 사용자 동의 여부

        JoypleUserPolicyInfo(JSONObject source){
            mRawData = source.toString();
            // valueOf throws IllegalArgumentException for a missing or unknown type string, which
            // aborts the whole enclosing constructor.
            this.mType = PolicyType.valueOf(source.optString("type"));
            // Y/N flags are compared case-insensitively; optString returns an empty string for a
            // missing key, so a missing flag reads as false.
            this.mRequired = source.optString("required").toUpperCase().equals("Y");
            this.mAgreePolicy = source.optString("agreed").toUpperCase().equals("Y");
        }

        public PolicyType getType() {
            return mType;
        }

        public boolean isRequired() {
            return mRequired;
        }

        public boolean isAgreePolicy() {
            return mAgreePolicy;
        }

        public String getRawData() {
            return mRawData;
        }

        /**
         * Rebuilds a new JSONObject from the stored string on each call, so the caller's copy is
         * separate from the stored text; a parse failure yields an empty object.
         */
        public JSONObject getJsonData(){
            try {
                return new JSONObject(mRawData);
            } catch (JSONException e) {
                return new JSONObject();
            }
        }
        @Override
        public String toString() {
            String print = "JoypleUserPolicyInfo\n";
            print += "{\n";
            print += "mType=" + mType + "\n";
            print += "mRequired=" + mRequired + "\n";
            print += "mAgreePolicy=" + mAgreePolicy + "\n";
            print += "mRaw=" + mRawData + "}\n";
            return print;
        }
    }
}
