/*
 * Sends the friend-list, add-friend, friend-status and nickname-search requests, all through one
 * private send helper. The helper logs the URI and builds a request on the active session. It then
 * appends the parameters as key/value pairs and submits the request. Each outcome reaches the
 * caller's JoypleEventReceiver asynchronously, as the success or failure event of the pair the
 * public method passed in. A null receiver means the outcome is dropped.
 */
package com.galvano.platform.account.api;

import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.core.ObjectCallback;
import com.galvano.platform.account.model.common.JoypleObject;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

/**
 * The signed-in user's friends on the content server.
 */
public class Friends {
    private static final String TAG = JoypleUtil.GetClassTagName(Friends.class);

    public static void requestFriends(JoypleEventReceiver receiver) {
        send(Request.Method.GET, JoypleAccountAPI.FRIENDS_URI, JoypleEvent.FRIENDS, JoypleEvent.FRIENDS_FAILED, receiver);
    }

    public static void requestAddFriends(int userKey, JoypleEventReceiver receiver) {
        send(Request.Method.POST, JoypleAccountAPI.ADD_FRIENDS_URI, JoypleEvent.ADD_FRIEND, JoypleEvent.ADD_FRIEND_FAILED, receiver,
                "friend_user_key", userKey);
    }

    public static void requestUpdateFriendsStatus(int friendUserKey, int status, JoypleEventReceiver receiver) {
        send(Request.Method.POST, JoypleAccountAPI.UPDATE_FRIENDS_STATUS_URI, JoypleEvent.UPDATE_FRIEND_STATUS, JoypleEvent.UPDATE_FRIEND_STATUS_FAILED, receiver,
                "friend_user_key", friendUserKey, "status", status);
    }

    public static void requestSearchedUsers(String nickName, JoypleEventReceiver receiver) {
        send(Request.Method.GET, JoypleAccountAPI.SEARCH_FRIENDS_URI, JoypleEvent.SEARCH_USERS, JoypleEvent.SEARCH_USERS_FAILED, receiver,
                "nickname", nickName);
    }

    /**
     * params alternate key, value, key, value; each key must be a String, because it is cast when
     * appended.
     */
    private static void send(Request.Method method, String uri, final JoypleEvent success, final JoypleEvent failed,
                             final JoypleEventReceiver receiver, Object... params) {
        JoypleLogger.d(TAG + "%s", uri);
        Request request = JoypleAccountAPI.getAbstractRequest(method, JoypleSession.getActiveSession(), uri, new ObjectCallback<JoypleObject>() {
            @Override
            public void onComplete(JoypleObject object, Response response) {
                // The success event carries the reply's inner JSON object as received.
                if (receiver != null) receiver.onSuccessEvent(success, object.getInnerJSONObject());
            }

            @Override
            public void onError(Response response) {
                // The failure event carries the server's error code and error type from the
                // response.
                if (receiver != null) receiver.onFailedEvent(failed, response.getAPIError().getErrorCode(), response.getAPIError().getErrorType());
            }
        });
        // Walks the pairs two at a time. For example, ("friend_user_key", 7, "status", 2) appends
        // friend_user_key=7 at i=0 and status=2 at i=2, then stops at i=4. A trailing key without
        // a value fails i + 1 < length and is skipped.
        for (int i = 0; i + 1 < params.length; i += 2) {
            request.appendParam((String) params[i], params[i + 1]);
        }
        JoypleAccountAPI.requestAPI(request);
    }
}
