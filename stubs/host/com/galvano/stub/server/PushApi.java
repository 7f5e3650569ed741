/*
 * Push host (stand-in; paths chosen here and used by JoyplePushService). Every call carries gcode.
 *   POST /push/token/register  userkey, push_token, push_type -> registers the token, push on
 *   POST /push/status/update   push_token, push_status (1 on / 0 off)
 *   GET  /push/status/info     push_token -> {"push_status": 1|0}
 *   POST /push/message/send    userkey, title, message -> kept for each of the user's tokens with push on
 * Unknown token or user: -100; missing parameter: -400. Tokens by gcode + token under
 * "push.tokens"; sent messages under "push.sent".
 */
package com.galvano.stub.server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PushApi {
    private PushApi() {
    }

    public static void register(PlatformServer s) {
        Map<String, JSONObject> tokens = new ConcurrentHashMap<>();
        List<JSONObject> sent = Collections.synchronizedList(new ArrayList<JSONObject>());
        s.shared.put("push.tokens", tokens);
        s.shared.put("push.sent", sent);
        s.route("/push/token/register", call -> {
            if (missing(call, "gcode", "userkey", "push_token")) return PlatformServer.fail(-400, "INVALID_PARAMETER");
            tokens.put(call.param("gcode") + ":" + call.param("push_token"), new JSONObject()
                    .put("userkey", call.param("userkey")).put("push_type", call.param("push_type")).put("push_status", 1));
            return PlatformServer.ok();
        });
        s.route("/push/status/update", call -> {
            if (missing(call, "gcode", "push_token", "push_status")) return PlatformServer.fail(-400, "INVALID_PARAMETER");
            JSONObject token = tokens.get(call.param("gcode") + ":" + call.param("push_token"));
            if (token == null) return PlatformServer.fail(-100, "NOT_EXIST_PUSH_TOKEN");
            token.put("push_status", "1".equals(call.param("push_status")) ? 1 : 0);
            return PlatformServer.ok();
        });
        s.route("/push/status/info", call -> {
            JSONObject token = tokens.get(call.param("gcode") + ":" + call.param("push_token"));
            if (token == null) return PlatformServer.fail(-100, "NOT_EXIST_PUSH_TOKEN");
            return PlatformServer.ok().put("push_status", token.getInt("push_status"));
        });
        s.route("/push/message/send", call -> {
            if (missing(call, "gcode", "userkey", "message")) return PlatformServer.fail(-400, "INVALID_PARAMETER");
            int count = 0;
            for (Map.Entry<String, JSONObject> e : tokens.entrySet()) {
                JSONObject token = e.getValue();
                if (e.getKey().startsWith(call.param("gcode") + ":") && call.param("userkey").equals(token.optString("userkey"))
                        && token.optInt("push_status") == 1) {
                    sent.add(new JSONObject().put("push_token", e.getKey().substring(e.getKey().indexOf(':') + 1))
                            .put("title", call.param("title")).put("body", call.param("message")));
                    count++;
                }
            }
            return count == 0 ? PlatformServer.fail(-100, "NOT_EXIST_PUSH_USER") : PlatformServer.ok();
        });
    }

    private static boolean missing(PlatformServer.Call call, String... names) {
        for (String name : names) {
            if (call.param(name) == null || call.param(name).isEmpty()) return true;
        }
        return false;
    }
}
