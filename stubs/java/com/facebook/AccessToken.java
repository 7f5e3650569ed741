/*
 * Stand-in for the Facebook SDK's AccessToken (the SDK is not here). The token text is
 * "header.payload.sig" whose Base64 JSON payload carries "sub" (the user id), so the
 * platform-server stand-in can read the user from it.
 */
package com.facebook;

import android.util.Base64;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

public class AccessToken {
    private static AccessToken current;

    private final String userId;
    private final String token;
    private final Set<String> permissions;

    public AccessToken(String userId, Set<String> permissions) {
        this.userId = userId;
        this.permissions = new HashSet<>(permissions);
        try {
            String payload = new JSONObject().put("sub", userId).toString();
            token = "e30." + Base64.encodeToString(payload.getBytes("UTF-8"), Base64.NO_WRAP) + ".stand-in";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Held only in memory here; the SDK also caches the current token on disk and restores it at
     * start-up.
     */
    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }
}
