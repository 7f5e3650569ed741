/*
 * Common-area endpoints of the platform-server stand-in: maintenance, notices (a "uid" must
 * decrypt with the game's key from /sys/crypto/info), policy URLs and list, the Google-link check,
 * the community page URL (sys), log collection (log), the per-user policy check and update
 * (content), and the plain HTML pages the web view opens (/sys/page/...). State is held in the
 * statics below; tests set it. It starts with three policies, one notice, no Google-linked device,
 * the log host accepting records (each one received is printed) and the maintenance record in the
 * JSON file that the joyple.maintenance setting names, or none. When the stand-in starts it points
 * the hosts the code names at itself through system properties: joyple.log.base (log records
 * sent before the branch reply) and joyple.policy.host (the click-bar terms page).
 * The user of a content call is found through the account area's token check, a
 * java.util.function.Function<Call, String> (user key or null) in the shared map under "userKey".
 */
package com.galvano.stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CommonApi {
    /** The current maintenance record ({"joyple_check":{...},"info":{...}}), or null for none. */
    public static volatile JSONObject maintenance;
    /** Policies of the game: ordering, type, required ("Y"/"N"), comment, company, page name. */
    public static final List<JSONObject> policies = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** Notices (noticeList entries). */
    public static final List<JSONObject> notices = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** Device ids (jdid) that have a Google-linked account. */
    public static final Set<String> googleLinked = Collections.synchronizedSet(new HashSet<String>());
    /** Log records received, in order. */
    public static final List<JSONObject> logs = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** While false the log host refuses records. */
    public static volatile boolean logAccepting = true;
    /** Crypto keys per game code: {key hex, iv hex} (AES/CBC/PKCS5Padding), made on first request. */
    public static final Map<String, String[]> cryptoKeys = Collections.synchronizedMap(new HashMap<String, String[]>());
    /** Agreed policies per user key: type -> agreed. */
    public static final Map<String, Map<String, Boolean>> userPolicies = Collections.synchronizedMap(new HashMap<String, Map<String, Boolean>>());

    private CommonApi() {
    }

    /** Puts the state back to how the stand-in starts. */
    public static void reset() {
        String record = System.getProperty("joyple.maintenance");
        try {
            maintenance = record == null ? null : new JSONObject(new String(Files.readAllBytes(Paths.get(record)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("joyple.maintenance: " + record, e);
        }
        googleLinked.clear();
        logs.clear();
        logAccepting = true;
        userPolicies.clear();
        policies.clear();
        policies.add(policy(1, "PRIVACY", "Y", "(Required) Privacy Policy", "privacy"));
        policies.add(policy(2, "SERVICE", "Y", "(Required) Terms of Service", "terms"));
        policies.add(policy(3, "NIGHT_PUSH", "N", "Night-time notifications", ""));
        notices.clear();
        notices.add(json("{\"idx\":1,\"title\":\"Welcome\",\"url\":\"\",\"content\":\"Welcome to the game\","
                + "\"platform\":0,\"frequency\":false,\"frequency_time\":0,\"gserver\":\"\"}"));
    }

    public static void register(final PlatformServer s) {
        reset();
        System.setProperty("joyple.log.base", s.base("log"));
        System.setProperty("joyple.policy.host", s.base("sys") + "/page");
        final String pages = s.base("sys") + "/page/";

        s.route("/sys/urgent-notice/info", call -> {
            JSONObject record = maintenance;
            if (record == null) return PlatformServer.fail(-700, "NOT_MAINTENANCE");
            JSONObject reply = PlatformServer.ok();
            reply.put("joyple_check", record.get("joyple_check"));
            reply.put("info", record.get("info"));
            return reply;
        });

        s.route("/sys/crypto/info", call -> {
            String[] keys = keys(call.param("gcode"));
            return PlatformServer.ok().put("enc_type", 2).put("g_key", keys[0]).put("iv_key", keys[1]);
        });

        s.route("/sys/community/url", call -> PlatformServer.ok().put("url", pages + "community"));

        s.route("/sys/intergrate/notice/list", call -> {
            if (call.param("uid") != null) {
                try {
                    decryptUid(call.param("gcode"), call.param("uid"));
                } catch (Exception e) {
                    return PlatformServer.fail(-400, "INVALID_UID");
                }
            }
            JSONArray list = new JSONArray();
            synchronized (notices) {
                for (JSONObject notice : notices) list.put(notice);
            }
            return PlatformServer.ok().put("noticeList", list).put("imageNoticeList", new JSONArray())
                    .put("bannerNoticeList", new JSONArray()).put("webviewNoticeList", new JSONArray());
        });

        s.route("/sys/policy/info", call -> {
            String lan = call.param("lan") == null ? "" : call.param("lan");
            return PlatformServer.ok().put("url", pages + "privacy?lan=" + lan).put("url2", pages + "terms?lan=" + lan);
        });

        s.route("/sys/v2/policy/info", call -> {
            JSONArray info = new JSONArray();
            synchronized (policies) {
                for (JSONObject p : policies) {
                    JSONObject row = new JSONObject(p.toString());
                    String page = (String) row.remove("page");
                    info.put(row.put("agreed", false).put("url", page.isEmpty() ? "" : pages + page));
                }
            }
            return PlatformServer.ok().put("info", info);
        });

        s.route("/sys/user/get-google-link-user", call -> googleLinked.contains(call.param("jdid"))
                ? PlatformServer.ok() : PlatformServer.fail(-100, "NOT_EXIST_GOOGLE_USER"));

        s.route("/log/clients", call -> {
            if (!logAccepting) return PlatformServer.fail(-503, "LOG_SERVER_UNAVAILABLE");
            if (call.json == null || call.json.optString("local_date").isEmpty()) {
                return PlatformServer.fail(-400, "INVALID_LOG");
            }
            logs.add(call.json);
            System.out.println("  log host received: " + call.json.optString("log_type") + " " + call.json.optInt("log_code"));
            return PlatformServer.ok();
        });

        s.route("/content/v2/users/policy", call -> {
            String userKey = userKey(s, call);
            if (userKey == null) return PlatformServer.fail(-102, "INVALID_ACCESS_TOKEN");
            Map<String, Boolean> agreed = userPolicies.get(userKey);
            JSONArray list = new JSONArray();
            synchronized (policies) {
                for (JSONObject p : policies) {
                    boolean yes = agreed != null && Boolean.TRUE.equals(agreed.get(p.getString("type")));
                    list.put(new JSONObject().put("type", p.getString("type"))
                            .put("required", p.getString("required")).put("agreed", yes ? "Y" : "N"));
                }
            }
            return PlatformServer.ok().put("policyList", list);
        });

        s.route("/content/v2/users/policy/update", call -> {
            String userKey = userKey(s, call);
            if (userKey == null) return PlatformServer.fail(-102, "INVALID_ACCESS_TOKEN");
            Object raw = call.json == null ? call.param("agreedPolicyList") : call.json.opt("agreedPolicyList");
            if (raw == null) return PlatformServer.fail(-400, "INVALID_PARAMETER");
            JSONArray list = raw instanceof JSONArray ? (JSONArray) raw : new JSONArray(raw.toString());
            Map<String, Boolean> agreed = new HashMap<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject p = list.getJSONObject(i);
                agreed.put(p.getString("type"), "Y".equalsIgnoreCase(p.optString("agreed")));
            }
            userPolicies.computeIfAbsent(userKey, k -> Collections.synchronizedMap(new HashMap<String, Boolean>())).putAll(agreed);
            return PlatformServer.ok();
        });

        page(s, "/sys/page/privacy", "Privacy Policy", "");
        page(s, "/sys/page/terms", "Terms of Service", "");
        page(s, "/sys/page/provision", "Terms of Service", "");
        page(s, "/sys/page/community", "Community", "");
        for (String lang : "en ja zh zt de fr id th es it pt ru tr vn".split(" ")) {
            page(s, "/sys/page/" + lang + "/provision", "Terms of Service", "");
        }
        page(s, "/sys/page/notice", "Notice", "<a href=\"#\" onclick=\"JoypleData.joypleResponse("
                + "'{&quot;joyple&quot;:{&quot;action&quot;:&quot;change_auth_type&quot;,&quot;param&quot;:"
                + "{&quot;auth_type&quot;:5}}}')\">Switch account</a>");
    }

    /** The user key in a notice request's uid, decrypted with the game's crypto key. */
    public static String decryptUid(String gcode, String uid) throws Exception {
        String[] keys = keys(gcode);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hex(keys[0]), "AES"), new IvParameterSpec(hex(keys[1])));
        return new String(cipher.doFinal(hex(uid)), StandardCharsets.UTF_8);
    }

    private static String[] keys(String gcode) {
        return cryptoKeys.computeIfAbsent(String.valueOf(gcode), k -> new String[]{randomHex(16), randomHex(16)});
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        StringBuilder out = new StringBuilder();
        for (byte x : b) out.append(String.format("%02x", x));
        return out.toString();
    }

    private static byte[] hex(String text) {
        byte[] out = new byte[text.length() / 2];
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return out;
    }

    private static void page(PlatformServer s, String path, final String title, final String body) {
        s.route(path, call -> "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>");
    }

    @SuppressWarnings("unchecked")
    private static String userKey(PlatformServer s, PlatformServer.Call call) {
        Object check = s.shared.get("userKey");
        return check instanceof Function ? ((Function<PlatformServer.Call, String>) check).apply(call) : null;
    }

    private static JSONObject policy(int ordering, String type, String required, String comment, String page) {
        return json("{\"ordering\":" + ordering + ",\"type\":\"" + type + "\",\"required\":\"" + required
                + "\",\"comment\":\"" + comment + "\",\"company\":\"Galvano\",\"page\":\"" + page + "\"}");
    }

    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
