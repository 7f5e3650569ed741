/*
 * Stand-in for the platform server (the real one is not here): one small HTTP server on
 * 127.0.0.1, state in memory, started once per class loader and then reused.
 *
 * The branch request (GET /branch) answers the base URL of each host: account, content, sys,
 * bill, push, log. Each area's endpoints live in a class of this package with a static
 * register(PlatformServer) method, listed in AREAS; the classes that are present are loaded.
 *
 * Reply envelope: success {"status":1, ...payload at the top level...};
 * failure {"status":0,"error":{"errorCode":<int>,"errorType":"<NAME>"}}; always HTTP 200.
 */
package com.galvano.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PlatformServer {
    /** Area classes whose static register(PlatformServer) adds their endpoints. */
    private static final String[] AREAS = {"AccountApi", "CommonApi", "BillingApi", "PushApi", "ThirdPartyApi", "TrackerApi"};
    /** The hosts that the branch reply lists, each under its own path prefix. */
    public static final String[] HOSTS = {"account", "content", "sys", "bill", "push", "log"};

    /** One request as the handlers see it. */
    public static final class Call {
        public String method;
        public String path;
        public Map<String, String> params = new HashMap<>();
        public Map<String, String> headers = new HashMap<>();
        public JSONObject json;
        public byte[] body;

        public String param(String name) {
            return params.get(name);
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }
    }

    /** Answers one path; the returned object is the reply's top level (use ok() / fail()). */
    public interface Handler {
        Object handle(Call call) throws Exception;
    }

    private static PlatformServer instance;

    private final HttpServer server;
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    /** Every request received, in order, for the runner and tests to inspect. */
    public final List<Call> received = Collections.synchronizedList(new ArrayList<Call>());
    /** Shared state between the areas (e.g. the account area's token check), by name. */
    public final Map<String, Object> shared = new ConcurrentHashMap<>();

    public static synchronized PlatformServer get() {
        if (instance == null) {
            try {
                instance = new PlatformServer();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    private PlatformServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        route("/branch", call -> {
            JSONObject reply = ok();
            for (String host : HOSTS) reply.put(host, base(host));
            return reply;
        });
        for (String area : AREAS) {
            try {
                Class.forName(PlatformServer.class.getPackage().getName() + "." + area)
                        .getMethod("register", PlatformServer.class).invoke(null, this);
            } catch (ClassNotFoundException absent) {
                // that area has no endpoints yet
            }
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String branchUrl() {
        return url() + "/branch";
    }

    /** Base URL of one host named in the branch reply, e.g. base("account"). */
    public String base(String host) {
        return url() + "/" + host;
    }

    /** Adds an endpoint: path is the full path, e.g. "/account/v2/login". */
    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    public static JSONObject ok() {
        try {
            return new JSONObject().put("status", 1);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static JSONObject fail(int code, String type) {
        try {
            return new JSONObject().put("status", 0)
                    .put("error", new JSONObject().put("errorCode", code).put("errorType", type));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void serve(HttpExchange exchange) {
        try {
            Call call = new Call();
            call.method = exchange.getRequestMethod();
            call.path = exchange.getRequestURI().getPath();
            for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
                if (!h.getValue().isEmpty()) call.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
            }
            parseForm(exchange.getRequestURI().getRawQuery(), call.params);
            call.body = readAll(exchange.getRequestBody());
            String type = call.header("Content-Type") == null ? "" : call.header("Content-Type");
            String text = new String(call.body, StandardCharsets.UTF_8).trim();
            if (type.contains("json") || text.startsWith("{")) {
                if (!text.isEmpty()) {
                    call.json = new JSONObject(text);
                    for (Iterator<String> keys = call.json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        call.params.put(key, String.valueOf(call.json.get(key)));
                    }
                }
            } else if (!type.contains("multipart")) {
                parseForm(text, call.params);
            }
            received.add(call);
            Handler handler = routes.get(call.path);
            Object reply;
            int status = 200;
            if (handler == null) {
                status = 404;
                reply = fail(-404, "NOT_FOUND");
            } else {
                reply = handler.handle(call);
            }
            byte[] out = String.valueOf(reply).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type",
                    reply instanceof JSONObject ? "application/json; charset=utf-8" : "text/html; charset=utf-8");
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
                // the exchange is closed below
            }
        } finally {
            exchange.close();
        }
    }

    private static void parseForm(String raw, Map<String, String> into) throws Exception {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            into.put(key, value);
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
        return buffer.toByteArray();
    }
}
