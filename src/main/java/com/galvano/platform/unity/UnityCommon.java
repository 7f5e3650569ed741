/*
 * Base for Unity bridge plugins that turns a JoypleEvent, or a raw event name and type, into a
 * callback message for the Unity side. Each SendEventMessage overload fills its missing response
 * data or error fields with null and funnels into the eight-argument version. That version stamps
 * the event into the response JSON and sends it through a UnitySendObject.
 */
package com.galvano.platform.unity;

import android.app.Activity;
import android.text.TextUtils;

import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UnityCommon {
	
	private static final String TAG = JoypleUtil.GetClassTagName(UnityCommon.class);
	
	protected static final String RESULT_KEY = "result";
	protected static final String EVENT_KEY = "event";
	protected static final String EVENT_TYPE_KEY = "eventType";
	
	/**
	 * Reads UnityPlayer's static current activity, giving every subclass the same activity without
	 * holding a reference itself.
	 */
	protected static Activity getActivity() {
		return UnityPlayer.currentActivity;
	}
	
	protected static void SendEventMessage(String logTag, String methodName, String callbackId, JoypleEvent event, JSONObject responseData) {
		SendEventMessage(logTag, methodName, callbackId, event.name(), event.getType().name(), responseData, null, null);
	}
	
	protected static void SendEventMessage(String logTag, String methodName, String callbackId, JoypleEvent event, Integer errorCode, String errorMessage) {
		SendEventMessage(logTag, methodName, callbackId, event.name(), event.getType().name(), null, errorCode, errorMessage);
	}

	protected static void SendEventMessage(String logTag, String methodName, String callbackId, JoypleEvent event, JSONObject responseData, Integer errorCode, String errorMessage) {
		SendEventMessage(logTag, methodName, callbackId, event.name(), event.getType().name(), responseData, errorCode, errorMessage);
	}
	
	protected static void SendEventMessage(String logTag, String methodName, String callbackId, String eventName, String eventType, JSONObject responseData) {
		SendEventMessage(logTag, methodName, callbackId, eventName, eventType, responseData, null, null);
	}
	
	protected static void SendEventMessage(String logTag, String methodName, String callbackId, String eventName, String eventType, Integer errorCode, String errorMessage) {
		SendEventMessage(logTag, methodName, callbackId, eventName, eventType, null, errorCode, errorMessage);
	}
	
	/**
	 * The caller's responseData object is modified in place, and any existing "eventType" or
	 * "event" values are overwritten. A null or empty name or type is simply left out rather than
	 * written as an empty value.
	 */
	protected static void SendEventMessage(String logTag, String methodName, String callbackId, String eventName, String eventType, JSONObject responseData, Integer errorCode, String errorMessage) {
		if(responseData == null)
			responseData = new JSONObject();
		
		try {
			if(!TextUtils.isEmpty(eventType))
				responseData.put(EVENT_TYPE_KEY, eventType);
			
			if(!TextUtils.isEmpty(eventName))
				responseData.put(EVENT_KEY, eventName);
		} catch (JSONException e) {
			JoypleLogger.d(TAG + "JSONException = %s", e.getMessage());
		} finally {
			// Sending sits in finally, so the message still goes out after a JSONException. Status
			// is 1 only when errorCode is null: an errorCode of 0 gives status 0, even though
			// UnitySendObject then clears that code to null.
			new UnitySendObject.Builder(callbackId, (errorCode == null) ? 1 : 0)
				.methodName(methodName)
				.responseData(responseData)
				.errorCode(errorCode)
				.errorMessage(errorMessage)
				.logTag(logTag)
				.build()
				.SendUnityMessage();
		}
	}
}
