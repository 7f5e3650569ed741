/*
 * Parses a JSON string from a web view into a deep link, a parameter object and an action type for
 * callers; parse errors are logged, not thrown, leaving affected fields null.
 */
package com.galvano.platform.common.webview;

import android.content.Intent;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import org.json.JSONException;
import org.json.JSONObject;

class JoypleWebActionData
{
    private static String TAG = JoypleUtil.GetClassTagName(JoypleWebActionData.class);
    private String mType;
    private JSONObject mParam;
    private String mRawData;
    private String mGameDeepLink;
    private eActionType mActionType;

    /**
     * Fields are filled in order, so an unrecognised action still leaves the deep link and param
     * set; the action type stays null when "joyple" is absent, "action" is missing (optString
     * gives "", which valueOf rejects) or unlisted.
     */
    JoypleWebActionData(String jsonString)
    {
        JoypleLogger.d(TAG + jsonString);
        mRawData = jsonString;

        String checkActionType = "";

        try
        {
            JSONObject rootObject = new JSONObject(jsonString);
            mGameDeepLink = rootObject.optString("deeplink");

            JSONObject joypleObject = rootObject.optJSONObject("joyple");
            if (joypleObject != null)
            {
                mType = joypleObject.optString("auth");

                mParam = joypleObject.optJSONObject("param");

                checkActionType = joypleObject.optString("action");
                // valueOf needs an exact, case-sensitive constant name, so only "change_auth_type"
                // succeeds.
                mActionType = eActionType.valueOf(checkActionType);
            }
        }
        catch (JSONException e)
        {
            JoypleLogger.e(TAG + "Json Parsing Error");
        }
        catch (IllegalArgumentException e)
        {
            JoypleLogger.e(TAG + "not find JOYPLE ACTION ENUM! (" + checkActionType + ")");
        }
    }

    public Intent GetIntentData()
    {
        // The extra is "" when parsed JSON lacks "deeplink", and null if parsing failed.
        Intent resultIntent = new Intent();

        resultIntent.putExtra("deeplink", mGameDeepLink);

        return resultIntent;
    }

    public eActionType getActionType()
    {
        return mActionType;
    }

    public JSONObject getParam()
    {
        return mParam;
    }

    enum eActionType
    {
        change_auth_type
    }
}
