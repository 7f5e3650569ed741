/*
 * Identity-provider endpoints of the platform-server stand-in (account host): the Sign in with
 * Apple page and the advertising-id collection. (/v2/thirdparty/check, link, verify and change are
 * in AccountApi.)
 *
 * - POST /account/v2/thirdparty/auth (form login_type=31, client_secret): an HTML page that signs
 *   in one plain account, whose id is the system property "apple.account.id", and answers through
 *   Signinwithapple.setMessage("<token>:<key>"); the token is "header.payload.sig" whose JSON
 *   payload, in unpadded URL-safe Base64 as in a JWT, carries "sub" (that id). A form without
 *   client_secret gets a page that closes (setMessage(null)).
 * - POST /account/collect/ad-id (user_key, ad_id): keeps the advertising id per user key.
 * Shared map: "providerIdOfToken", a java.util.function.Function<String, String> giving the "sub"
 * of a provider token (Google id token, Facebook token, Apple token) made by the stand-ins, or null.
 */
package com.galvano.stub.server;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class ThirdPartyApi {
    /** Advertising ids collected, by user key. */
    public static final Map<String, String> adIds = new ConcurrentHashMap<>();

    private ThirdPartyApi() {
    }

    public static void register(PlatformServer s) {
        s.shared.put("providerIdOfToken", (Function<String, String>) ThirdPartyApi::sub);
        s.route("/account/v2/thirdparty/auth", call -> {
            String message = "null";
            if ("31".equals(call.param("login_type")) && call.param("client_secret") != null && !call.param("client_secret").isEmpty()) {
                String id = System.getProperty("apple.account.id", "000001.apple.stand-in");
                String payload = new JSONObject().put("sub", id).put("aud", call.param("client_secret")).toString();
                message = "'e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".stand-in:" + UUID.randomUUID() + "'";
            }
            return "<html><body><script>Signinwithapple.setMessage(" + message + ");</script></body></html>";
        });
        s.route("/account/collect/ad-id", call -> {
            String userKey = call.param("user_key");
            String adId = call.param("ad_id");
            if (userKey == null || !AccountApi.users.containsKey(userKey)) return PlatformServer.fail(-100, "UNREGISTERD_USER");
            if (adId == null || adId.isEmpty()) return PlatformServer.fail(-500, "INVALID_AD_ID");
            adIds.put(userKey, adId);
            return PlatformServer.ok();
        });
    }

    /** The "sub" of a token "header.payload.sig" with a Base64 (plain or URL-safe) JSON payload, or null. */
    static String sub(String token) {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length < 2) return null;
        try {
            return new JSONObject(new String(Base64.getMimeDecoder().decode(parts[1].replace('-', '+').replace('_', '/')), StandardCharsets.UTF_8)).optString("sub", null);
        } catch (Exception e) {
            return null;
        }
    }
}
