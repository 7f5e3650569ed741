/*
 * Stand-in for the Facebook SDK's GraphRequest (the SDK is not here). The "me" request answers,
 * on the main thread, the token's user id and the email from the system property
 * "facebook.account.email" (or "<id>@example.com"); without a token it answers an error.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    /**
     * Parameters are ignored, so a "fields" list has no effect and the answer is always id and
     * email; the SDK returns only the fields asked for.
     */
    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (accessToken == null) {
                    callback.onCompleted(null, new GraphResponse(new FacebookRequestError("An active access token must be used.")));
                    return;
                }
                try {
                    String id = accessToken.getUserId();
                    JSONObject me = new JSONObject().put("id", id).put("email", System.getProperty("facebook.account.email", id + "@example.com"));
                    callback.onCompleted(me, new GraphResponse(null));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
