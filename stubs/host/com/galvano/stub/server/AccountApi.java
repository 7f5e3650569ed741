/*
 * Account-area endpoints of the platform-server stand-in (account and content hosts): accounts
 * (a guest per device id, email + password, provider ids), the tokens it issues, profiles,
 * friends, verify/merge of a duplicate link, Chinese real names, client error logs, the
 * profile-image upload and the help-desk page. State is in the statics below.
 *
 * Key names (chosen here and in the SDK's account net/model classes):
 * - request headers: "Authorization: Bearer <access token>" (AUTHORIZATION and API requests),
 *   "X-Refresh-Token" (AUTHORIZATION), "X-Device-Id" and "X-Client-Secret" (all);
 * - token reply: "access_token", "refresh_token";
 * - profile reply: {"profile":{"user_info":{"user_key","nickname"},"services":[{"service_type",
 *   "service_id","connected"}],"devices":[{"udid"}],"games":[{"game_code"}]}}.
 * An access token replaced by a reissue (or by expireAccessTokens()) is stale: calls with it get
 * -103 EXPIRED_ACCESS_TOKEN, which the SDK answers by reissuing and re-sending; an unknown one gets
 * -102 INVALID_ACCESS_TOKEN.
 * Token check for the other areas, in the shared map: "userKey", a
 * java.util.function.Function<Call, String> (user key of the call's valid access token, or null),
 * and "userKeyOfToken", a java.util.function.Function<String, String> (user key of an access token).
 */
package com.galvano.stub.server;

import com.galvano.stub.server.PlatformServer.Call;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

public final class AccountApi {
    /** One account. services: service type -> id ("guest" -> device id, "joyple" -> email). */
    public static final class User {
        public final String key;
        public String password;
        public final Map<String, String> services = new LinkedHashMap<>();
        public final Map<String, Integer> friends = new LinkedHashMap<>();
        /** The device ids (X-Device-Id) its logins were sent from. */
        public final Set<String> devices = new LinkedHashSet<>();
        public String realName;
        public String idNumber;
        public byte[] image;
        public String nickname;
        public final Map<String, String> info = new HashMap<>();

        User(String key) {
            this.key = key;
            this.nickname = "player" + key;
        }
    }

    public static final Map<String, User> users = Collections.synchronizedMap(new LinkedHashMap<String, User>());
    /** Valid access and refresh tokens -> user key; stale access tokens. */
    public static final Map<String, String> accessTokens = Collections.synchronizedMap(new HashMap<String, String>());
    public static final Map<String, String> refreshTokens = Collections.synchronizedMap(new HashMap<String, String>());
    public static final Set<String> staleTokens = Collections.synchronizedSet(new HashSet<String>());
    /** A refused link: user key -> {other user key, service type, id}. */
    public static final Map<String, String[]> pendingLinks = Collections.synchronizedMap(new HashMap<String, String[]>());
    /** Client error reports received (/content/logs/client/add). */
    public static final List<JSONObject> clientLogs = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** While true, every issued access token is stale at once (tests of the retry cap). */
    public static volatile boolean issueStale;
    private static int nextKey = 1000;

    private AccountApi() {
    }

    /** Makes every access token issued so far stale. */
    public static void expireAccessTokens() {
        synchronized (accessTokens) {
            staleTokens.addAll(accessTokens.keySet());
            accessTokens.clear();
        }
    }

    private interface UserHandler {
        Object handle(Call call, User user) throws Exception;
    }

    public static void register(final PlatformServer s) {
        s.shared.put("userKey", (Function<Call, String>) call -> accessTokens.get(bearer(call)));
        s.shared.put("userKeyOfToken", (Function<String, String>) accessTokens::get);

        s.route("/account/v2/login", AccountApi::login);
        s.route("/account/v2/users/join", call -> {
            String email = call.param("email");
            if (byService("joyple", email) != null) return PlatformServer.fail(-113, "DUPLICATED_EMAIL");
            User user = newUser();
            user.services.put("joyple", email);
            user.password = call.param("pw");
            return issue(call, user.key);
        });
        s.route("/account/v2/auto-login", call -> {
            String key = refreshTokens.remove(String.valueOf(call.header("X-Refresh-Token")));
            if (key == null || !users.containsKey(key)) return PlatformServer.fail(-106, "INVALID_REFRESH_TOKEN");
            synchronized (accessTokens) {
                for (Map.Entry<String, String> t : new ArrayList<>(accessTokens.entrySet())) {
                    if (t.getValue().equals(key)) {
                        accessTokens.remove(t.getKey());
                        staleTokens.add(t.getKey());
                    }
                }
            }
            return issue(call, key);
        });
        s.route("/account/v2/thirdparty/check", AccountApi::check);
        s.route("/account/v2/thirdparty/link", authed(AccountApi::link));
        s.route("/account/v2/thirdparty/verify", authed((call, user) -> {
            String[] pending = pendingLinks.get(user.key);
            return PlatformServer.ok().put("dup_type", pending == null ? 0 : 2).put("user_key", pending == null ? "" : pending[0]);
        }));
        s.route("/account/v2/thirdparty/change", authed((call, user) -> {
            String[] pending = pendingLinks.remove(user.key);
            String chosen = call.param("userkey");
            if (pending == null || !(user.key.equals(chosen) || pending[0].equals(chosen))) {
                return PlatformServer.fail(-500, "NO_DUPLICATE_ACCOUNT");
            }
            if (user.key.equals(chosen)) {
                users.get(pending[0]).services.remove(pending[1]);
                user.services.put(pending[1], pending[2]);
            }
            return PlatformServer.ok().put("user_key", chosen);
        }));
        s.route("/account/session/logout", authed((call, user) -> {
            accessTokens.remove(bearer(call));
            return PlatformServer.ok();
        }));
        s.route("/account/v2/users/deactivate", authed((call, user) -> {
            users.remove(user.key);
            accessTokens.values().removeAll(Collections.singleton(user.key));
            refreshTokens.values().removeAll(Collections.singleton(user.key));
            return PlatformServer.ok();
        }));
        s.route("/account/v2/session/reset-guest-userkey", authed((call, user) -> {
            if (!user.services.containsKey("guest")) return PlatformServer.fail(-500, "NOT_GUEST_USER");
            user.services.remove("guest");
            return PlatformServer.ok();
        }));
        s.route("/account/v2/users/pw/check", authed((call, user) ->
                String.valueOf(user.password).equals(call.param("pw")) ? PlatformServer.ok() : PlatformServer.fail(-114, "WRONG_PWD")));
        s.route("/account/v2/users/pw/change", authed((call, user) -> {
            user.password = call.param("pw");
            return PlatformServer.ok();
        }));
        s.route("/account/v2/users/pw/find", call ->
                byService("joyple", call.param("email")) == null ? PlatformServer.fail(-100, "UNREGISTERD_USER") : PlatformServer.ok());
        s.route("/account/email/certkey/send", authed((call, user) -> PlatformServer.ok()));
        s.route("/account/v2/users/email/change", authed((call, user) -> {
            User owner = byService("joyple", call.param("email"));
            if (owner != null && owner != user) return PlatformServer.fail(-137, "DUPLICATED_EMAIL");
            user.services.put("joyple", call.param("email"));
            return PlatformServer.ok();
        }));
        s.route("/content/v2/users/nickname/change", authed((call, user) -> {
            user.nickname = call.param("nickname");
            return PlatformServer.ok().put("nickname", user.nickname);
        }));
        for (final String edit : new String[]{"greeting", "additional"}) {
            s.route("/content/v2/users/" + edit + "/change", authed((call, user) -> {
                user.info.putAll(call.params);
                return PlatformServer.ok();
            }));
        }
        s.route("/account/users/realname/exists", authed((call, user) ->
                PlatformServer.ok().put("exists", user.idNumber == null ? 0 : 1).put("value", hash(user.idNumber))));
        s.route("/account/users/realname/dup-exists", authed((call, user) ->
                PlatformServer.ok().put("exists", idNumberOwner(call.param("idnumber"), user) == null ? 0 : 1).put("value", hash(call.param("idnumber")))));
        s.route("/account/users/realname/add", authed((call, user) -> {
            String idNumber = call.param("idnumber");
            if (!"1".equals(call.param("dup")) && idNumberOwner(idNumber, user) != null) {
                return PlatformServer.fail(-131, "DUPLICATED_ID_NUMBER");
            }
            user.realName = call.param("name");
            user.idNumber = idNumber;
            return PlatformServer.ok().put("value", hash(idNumber));
        }));

        s.route("/content/v2/users/info", authed((call, user) -> PlatformServer.ok().put("profile", profile(user))));
        s.route("/content/users/friends/list", authed((call, user) -> {
            JSONArray friends = new JSONArray();
            for (Map.Entry<String, Integer> f : user.friends.entrySet()) {
                friends.put(new JSONObject().put("user_key", f.getKey()).put("nickname", users.containsKey(f.getKey()) ? users.get(f.getKey()).nickname : "").put("status", f.getValue()));
            }
            return PlatformServer.ok().put("friends", friends);
        }));
        s.route("/content/users/friends/add-relation", authed((call, user) -> {
            String friend = call.param("friend_user_key");
            if (!users.containsKey(friend) || friend.equals(user.key)) return PlatformServer.fail(-100, "UNREGISTERD_USER");
            user.friends.put(friend, 0);
            return PlatformServer.ok().put("friend", new JSONObject().put("user_key", friend).put("status", 0));
        }));
        s.route("/content/users/friends/update-type", authed((call, user) -> {
            String friend = call.param("friend_user_key");
            if (!user.friends.containsKey(friend)) return PlatformServer.fail(-500, "NOT_FRIEND");
            user.friends.put(friend, Integer.parseInt(call.param("status")));
            return PlatformServer.ok().put("friend", new JSONObject().put("user_key", friend).put("status", user.friends.get(friend)));
        }));
        s.route("/content/users/friends/search", authed((call, user) -> {
            JSONArray found = new JSONArray();
            for (User other : new ArrayList<>(users.values())) {
                if (other.nickname.contains(String.valueOf(call.param("nickname"))) && other != user) {
                    found.put(new JSONObject().put("user_key", other.key).put("nickname", other.nickname));
                }
            }
            return PlatformServer.ok().put("users", found);
        }));
        s.route("/content/v2/users/profile/image", authed((call, user) -> {
            user.image = filePart(call.body);
            return PlatformServer.ok().put("image_size", user.image.length);
        }));
        s.route("/content/helpdesk/login", call -> "<!DOCTYPE html><html><body><h1>Help desk</h1><p>user "
                + call.param("uid") + " (" + call.param("nickname") + "), server " + call.param("server") + "</p></body></html>");
        s.route("/content/logs/client/add", call -> {
            clientLogs.add(call.json);
            return PlatformServer.ok();
        });
    }

    private static Object login(Call call) throws Exception {
        String type = String.valueOf(call.param("login_type"));
        User user;
        if (type.equals("1")) {
            String device = call.header("X-Device-Id");
            if (device == null || device.isEmpty()) return PlatformServer.fail(-511, "NO_DEVICE_ID");
            user = byService("guest", device);
            if (user == null) {
                user = newUser();
                user.services.put("guest", device);
            }
        } else if (type.equals("3")) {
            user = byService("joyple", call.param("uid"));
            if (user == null) return PlatformServer.fail(-100, "UNREGISTERD_USER");
            if (!String.valueOf(user.password).equals(call.param("pw"))) return PlatformServer.fail(-101, "WRONG_PWD");
        } else if (service(type) != null) {
            String id = type.equals("28") ? call.param("uid") : providerId(call.param("sns_access_token"));
            if (id == null || id.isEmpty()) return PlatformServer.fail(-104, "INVALID_SNS_TOKEN");
            user = byService(service(type), id);
            if (user == null) {
                user = newUser();
                user.services.put(service(type), id);
            }
        } else {
            return PlatformServer.fail(-500, "NOT_SUPPORTED_LOGIN_TYPE");
        }
        return issue(call, user.key);
    }

    private static Object check(Call call) throws Exception {
        String type = call.param("login_type");
        if (type == null) {
            String key = accessTokens.containsKey(bearer(call)) ? accessTokens.get(bearer(call))
                    : refreshTokens.get(String.valueOf(call.header("X-Refresh-Token")));
            return key == null ? PlatformServer.fail(-102, "INVALID_ACCESS_TOKEN") : PlatformServer.ok().put("policy", 1);
        }
        User user;
        if (type.equals("1")) {
            user = byService("guest", call.header("X-Device-Id"));
        } else if (type.equals("3")) {
            user = byService("joyple", call.param("email"));
        } else {
            user = byService(service(type), call.param("id"));
        }
        JSONObject reply = PlatformServer.ok().put("game_exists", user == null ? 0 : 1).put("policy", user == null ? 0 : 1);
        if (call.param("password") != null) {
            reply.put("password_match", user != null && String.valueOf(user.password).equals(call.param("password")) ? 1 : 0);
        }
        return reply;
    }

    private static Object link(Call call, User user) throws Exception {
        String type = String.valueOf(call.param("login_type"));
        String service = type.equals("3") ? "joyple" : service(type);
        String id = type.equals("3") || type.equals("28") ? call.param("uid") : providerId(call.param("sns_access_token"));
        if (service == null || id == null || id.isEmpty()) return PlatformServer.fail(-500, "INVALID_LINK");
        User owner = byService(service, id);
        if (owner != null && owner != user) {
            if (type.equals("3")) return PlatformServer.fail(-137, "DUPLICATED_EMAIL");
            pendingLinks.put(user.key, new String[]{owner.key, service, id});
            return PlatformServer.fail(-121, "ALREADY_LINKED_ACCOUNT");
        }
        if (user.services.containsKey(service) && owner != user) return PlatformServer.fail(-122, "SERVICE_ALREADY_LINKED");
        user.services.put(service, id);
        if (type.equals("3")) user.password = call.param("sns_key");
        return PlatformServer.ok().put("service_type", service).put("service_id", id);
    }

    /** The provider's account id in a stand-in provider token ("sub"), else the token itself. */
    @SuppressWarnings("unchecked")
    private static String providerId(String token) {
        Object sub = PlatformServer.get().shared.get("providerIdOfToken");
        String id = sub == null || token == null ? null : ((java.util.function.Function<String, String>) sub).apply(token);
        return id == null ? token : id;
    }

    private static PlatformServer.Handler authed(final UserHandler handler) {
        return call -> {
            String token = bearer(call);
            if (staleTokens.contains(token)) return PlatformServer.fail(-103, "EXPIRED_ACCESS_TOKEN");
            String key = accessTokens.get(token);
            User user = key == null ? null : users.get(key);
            return user == null ? PlatformServer.fail(-102, "INVALID_ACCESS_TOKEN") : handler.handle(call, user);
        };
    }

    private static JSONObject profile(User user) throws Exception {
        JSONArray services = new JSONArray();
        JSONArray devices = new JSONArray();
        for (String device : user.devices) devices.put(new JSONObject().put("udid", device));
        for (Map.Entry<String, String> service : user.services.entrySet()) {
            services.put(new JSONObject().put("service_type", service.getKey()).put("service_id", service.getValue()).put("connected", 1));
        }
        return new JSONObject()
                .put("user_info", new JSONObject().put("user_key", user.key).put("nickname", user.nickname).put("greeting", user.info.containsKey("msg") ? user.info.get("msg") : ""))
                .put("services", services)
                .put("devices", devices)
                .put("games", new JSONArray());
    }

    /** Tokens of a login, recording the device it was sent from. */
    private static JSONObject issue(Call call, String key) throws Exception {
        if (call.header("X-Device-Id") != null) users.get(key).devices.add(call.header("X-Device-Id"));
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        if (issueStale) {
            staleTokens.add(access);
        } else {
            accessTokens.put(access, key);
        }
        refreshTokens.put(refresh, key);
        return PlatformServer.ok().put("access_token", access).put("refresh_token", refresh);
    }

    private static synchronized User newUser() {
        User user = new User(String.valueOf(++nextKey));
        users.put(user.key, user);
        return user;
    }

    private static User byService(String service, String id) {
        if (id == null) return null;
        synchronized (users) {
            for (User user : users.values()) {
                if (id.equals(user.services.get(service))) return user;
            }
        }
        return null;
    }

    private static User idNumberOwner(String idNumber, User except) {
        synchronized (users) {
            for (User user : users.values()) {
                if (user != except && idNumber != null && idNumber.equals(user.idNumber)) return user;
            }
        }
        return null;
    }

    private static String service(String loginType) {
        switch (loginType) {
            case "4": return "facebook";
            case "5": return "google";
            case "28": return "kakao";
            case "31": return "sign_in_with_apple";
            default: return null;
        }
    }

    private static String bearer(Call call) {
        String header = call.header("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
    }

    private static String hash(String value) {
        return value == null ? "" : Integer.toHexString(value.hashCode());
    }

    /** The content of the first part of a multipart body. */
    private static byte[] filePart(byte[] body) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n") + 4;
        int end = text.lastIndexOf("\r\n--");
        return start < 4 || end < start ? new byte[0] : text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
    }
}
