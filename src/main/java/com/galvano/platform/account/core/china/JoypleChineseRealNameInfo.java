package com.galvano.platform.account.core.china;

import org.json.JSONObject;

/**
 * Holds the parsed server result; when built from null, every field keeps its default.
 */
public class JoypleChineseRealNameInfo {
  private boolean mExist;
  private String  mHashIDNumber;
  private JSONObject mRawData;

  /**
   * return original JSON object
   *
   * @return original JSON object
   */
  public JSONObject getJsonRawData() {
    return mRawData;
  }

  /**
   * return whether already exists a chinese idnumber or not
   * @return if true, there is an already existing chinese idnumber.
   */
  public boolean isExist() {
    return mExist;
  }

  /**
   * return hashed chinese idnumber
   * @return hashed chinese idnumber
   */
  public String getHashIDNumber() {
    return mHashIDNumber;
  }
  

  /**
   * return original object json as string
   * @return original JSON object as string
   */
  public String getRawData() {
    return mRawData != null ? mRawData.toString() :"";
  }

  public JoypleChineseRealNameInfo(JSONObject responseJson) {
    if(responseJson == null)
      return;

    mRawData = responseJson;
    // Only the integer 1 means a record exists; a missing key reads as 0, so false.
    mExist = responseJson.optInt("exists") == 1;
    mHashIDNumber = responseJson.optString("value");
  }
}
