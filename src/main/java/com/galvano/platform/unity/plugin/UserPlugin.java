/*
 * Static bridge from Unity to the Profile and Friends account APIs. Each method starts one request
 * with an anonymous JoypleEventReceiver. Its success handler forwards the event and the JSON
 * response, and its failure handler forwards the event with the error code and message. Both go
 * through the inherited SendEventMessage overloads, together with TAG, a fixed method label and
 * the caller's callback ID. Only RequestProfile passes an activity, taken from getActivity(); the
 * Friends calls take none. No method returns a value, so callers get results only through those
 * messages.
 */
package com.galvano.platform.unity.plugin;

import com.galvano.platform.account.api.Friends;
import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.unity.UnityCommon;

import org.json.JSONObject;

public class UserPlugin extends UnityCommon {
    /**
     * Log prefix passed both to the logger and to SendEventMessage for every reply.
     */
    private static final String TAG = JoypleUtil.GetClassTagName(UserPlugin.class);

    /**
     * Requests the profile with the current activity; the callback ID is final because the
     * anonymous receiver captures it.
     */
    public static void RequestProfile(final String callbackID) {
        JoypleLogger.v(TAG + "RequestProfile ( callbackID : %s )", callbackID);

        Profile.requestProfile(getActivity(), new JoypleEventReceiver() {
            @Override
            public void onSuccessEvent(JoypleEvent event, JSONObject response) {
                // The success path passes the raw response JSON through unchanged, without reading
                // any field here.
                SendEventMessage(TAG, "RequestProfile(callbackID)", callbackID, event, response);
            }

            @Override
            public void onFailedEvent(JoypleEvent event, int errorCode, String errorMessage) {
                // The failure path has no response body, so only the error code and message reach
                // SendEventMessage.
                SendEventMessage(TAG, "RequestProfile(callbackID)", callbackID, event, errorCode, errorMessage);
            }
        });
    }

    /**
     * Requests the friend list; Friends.requestFriends needs no activity, only the receiver.
     */
    public static void RequestFriends(final String callbackId) {
        JoypleLogger.v(TAG + "RequestFriends ( callbackId : %s )", callbackId);
        Friends.requestFriends(new JoypleEventReceiver() {
            @Override
            public void onSuccessEvent(JoypleEvent event, JSONObject response) {
                SendEventMessage(TAG, "RequestFriends(callbackId)", callbackId, event, response);
            }

            @Override
            public void onFailedEvent(JoypleEvent event, int errorCode, String errorMessage) {
                SendEventMessage(TAG, "RequestFriends(callbackId)", callbackId, event, errorCode, errorMessage);
            }
        });
    }

    public static void RequestRecommendFriends(final String callbackId) {
        JoypleLogger.v(TAG + "RequestRecommendFriends ( callbackId : %s )", callbackId);
        Friends.requestFriends(new JoypleEventReceiver() {
            @Override
            public void onSuccessEvent(JoypleEvent event, JSONObject response) {
                SendEventMessage(TAG, "RequestRecommendFriends(callbackId)", callbackId, event, response);
            }

            @Override
            public void onFailedEvent(JoypleEvent event, int errorCode, String errorMessage) {
                SendEventMessage(TAG, "RequestRecommendFriends(callbackId)", callbackId, event, errorCode, errorMessage);
            }
        });
    }

    /**
     * Sends an add-friend request for the integer userKey; success and failure both reply through
     * SendEventMessage with the captured callbackId.
     */
    public static void ReqeustAddFriend(final String callbackId, int userKey) {
        JoypleLogger.v(TAG + "RequestFriends ( callbackId : %s, userKey : %d )", callbackId, userKey);
        Friends.requestAddFriends(userKey, new JoypleEventReceiver() {
            @Override
            public void onSuccessEvent(JoypleEvent event, JSONObject response) {
                SendEventMessage(TAG, "RequestFriends(callbackId)", callbackId, event, response);
            }

            @Override
            public void onFailedEvent(JoypleEvent event, int errorCode, String errorMessage) {
                SendEventMessage(TAG, "RequestFriends(callbackId)", callbackId, event, errorCode, errorMessage);
            }
        });
    }

    /**
     * Passes fUserKey and the integer status to requestUpdateFriendsStatus unchanged; the meaning
     * of each status value is set by the Friends API, not here.
     */
    public static void RequestUpdateFriendStatus(final String callbackId, int fUserKey, int status) {
        JoypleLogger.v(TAG + "RequestFriends ( callbackId : %s, f_userKey : %d, status : %d )", callbackId, fUserKey, status);
        Friends.requestUpdateFriendsStatus(fUserKey, status, new JoypleEventReceiver() {
            @Override
            public void onSuccessEvent(JoypleEvent event, JSONObject response) {
                SendEventMessage(TAG, "RequestFriends(callbackId)", callbackId, event, response);
            }

            @Override
            public void onFailedEvent(JoypleEvent event, int errorCode, String errorMessage) {
                SendEventMessage(TAG, "RequestFriends(callbackId)", callbackId, event, errorCode, errorMessage);
            }
        });
    }


    /**
     * Searches users by nickName, which is passed on without checks; on success the response JSON
     * is forwarded as is.
     */
    public static void RequestSearchUsers(final String callbackId, String nickName){
        JoypleLogger.v(TAG + "RequestSearchUsers ( callbackId : %s, nickName : %s )", callbackId, nickName);
        Friends.requestSearchedUsers(nickName, new JoypleEventReceiver() {
            @Override
            public void onSuccessEvent(JoypleEvent event, JSONObject response) {
                SendEventMessage(TAG, "RequestFriends(callbackId)", callbackId, event, response);
            }

            @Override
            public void onFailedEvent(JoypleEvent event, int errorCode, String errorMessage) {
                SendEventMessage(TAG, "RequestFriends(callbackId)", callbackId, event, errorCode, errorMessage);
            }
        });
    }
}
