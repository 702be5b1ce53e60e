// Stand-in for the maker's backend (small working replacement): activation, upgrade, account binding,
// Google purchase verify/query (unpaid store) and the remote-config template, on 127.0.0.1 only.
package com.bribetec.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * State lives in memory. Each user holds one live token: /app/activate and /app/upgrade issue a new
 * token and forget the user's previous one, so a stale token is answered 1001.
 */
public class BackendServer {
    private static final int OK = 2000, INVALID_PARAM = 1000, INVALID_TOKEN = 1001, NO_TOKEN = 1002, UNPAID = 74003;
    private static final long TOKEN_LIFETIME_SECONDS = 30L * 24 * 3600;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "backend-stub");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, String> userByIdentifier = new HashMap<>();
    private final Map<String, Long> firstActivation = new HashMap<>();   // user id -> epoch seconds
    private final Map<String, String> userByToken = new HashMap<>();
    private final Map<String, String> tokenByUser = new HashMap<>();
    private int nextUser = 1;

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static BackendServer start(int port) throws IOException {
        BackendServer s = new BackendServer(port);
        s.server.start();
        System.out.println("[backend] listening on http://127.0.0.1:" + s.port());
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        System.out.println("[backend] stopped");
    }

    /** Port of base.server_address in ws_config.json (e.g. http://127.0.0.1:18089). */
    public static int configuredPort(Path wsConfig) throws IOException {
        JsonObject config = JsonParser.parseString(Files.readString(wsConfig)).getAsJsonObject();
        return URI.create(config.getAsJsonObject("base").get("server_address").getAsString()).getPort();
    }

    public static void main(String[] args) throws Exception {
        Path config = Paths.get(System.getProperty("wsstub.config", "src/main/assets/ws_config.json"));
        start(configuredPort(config));
        Thread.currentThread().join();  // serves until killed
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        try {
            if ("GET".equals(method) && path.equals("/remote_config")) {
                remoteConfig(ex);
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject req;
            try {
                JsonElement e = JsonParser.parseString(body);
                req = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                req = new JsonObject();
            }
            String token = ex.getRequestHeaders().getFirst("x-auth-token");
            String tokenState = token == null ? "none" : userByToken.containsKey(token) ? "known" : "unknown";
            JsonObject answer;
            if (!"POST".equals(method)) {
                answer = null;
            } else if (path.equals("/app/activate")) {
                answer = activate(req);
            } else if (path.equals("/app/upgrade")) {
                answer = tokenError(token);
                if (answer == null) answer = upgrade(token);
            } else if (path.equals("/app/account/bind")) {
                answer = tokenError(token);
                if (answer == null) answer = bind(token);
            } else if (path.equals("/purchase/google/transaction/verify")) {
                answer = tokenError(token);
                if (answer == null) answer = result(UNPAID, "unpaid: the stand-in store never takes money", null);
            } else if (path.equals("/purchase/google/transaction/query")) {
                answer = tokenError(token);
                if (answer == null) answer = result(OK, "ok", expiredSubscription());
            } else {
                answer = null;
            }
            if (answer == null) {
                log(method + " " + path + " -> 404");
                send(ex, 404, "{\"err_code\":404,\"err_msg\":\"not found\"}");
                return;
            }
            JsonObject data = answer.getAsJsonObject("data");
            log(method + " " + path + " " + summary(req) + " token=" + tokenState
                    + " -> err_code=" + answer.get("err_code") + (data != null && data.has("user_id") ? " user_id=" + data.get("user_id").getAsString() : ""));
            send(ex, 200, answer.toString());
        } catch (RuntimeException e) {
            log(method + " " + path + " -> 500 " + e);
            send(ex, 500, "{\"err_code\":77001,\"err_msg\":\"server exception\"}");
        }
    }

    private JsonObject activate(JsonObject req) {
        String identifier = str(req, "identifier");
        if (identifier.isEmpty()) return result(INVALID_PARAM, "identifier is missing", null);
        String userId = userByIdentifier.get(identifier);
        long now = Instant.now().getEpochSecond();
        if (userId == null) {
            userId = String.valueOf(100000 + nextUser++);
            userByIdentifier.put(identifier, userId);
            firstActivation.put(userId, now);
        }
        JsonObject data = newToken(userId, now);
        JsonObject info = new JsonObject();
        info.addProperty("activate_timestamp", firstActivation.get(userId));
        data.add("activation_info", info);
        return result(OK, "ok", data);
    }

    private JsonObject upgrade(String token) {
        return result(OK, "ok", newToken(userByToken.get(token), Instant.now().getEpochSecond()));
    }

    private JsonObject bind(String token) {
        JsonObject data = new JsonObject();
        data.addProperty("user_id", userByToken.get(token));
        return result(OK, "ok", data);
    }

    private static JsonObject expiredSubscription() {
        JsonObject data = new JsonObject();
        data.addProperty("subscriptionState", "SUBSCRIPTION_STATE_EXPIRED");
        JsonArray items = new JsonArray();
        JsonObject item = new JsonObject();
        item.addProperty("expiryTime", Instant.ofEpochSecond(Instant.now().getEpochSecond()).toString());
        items.add(item);
        data.add("lineItems", items);
        return data;
    }

    private JsonObject newToken(String userId, long now) {
        String old = tokenByUser.get(userId);
        if (old != null) userByToken.remove(old);
        String token = UUID.randomUUID().toString().replace("-", "");
        tokenByUser.put(userId, token);
        userByToken.put(token, userId);
        JsonObject data = new JsonObject();
        data.addProperty("user_id", userId);
        data.addProperty("token", token);
        data.addProperty("exp_date", now + TOKEN_LIFETIME_SECONDS);
        return data;
    }

    private JsonObject tokenError(String token) {
        if (token == null || token.isEmpty()) return result(NO_TOKEN, "token is missing", null);
        if (!userByToken.containsKey(token)) return result(INVALID_TOKEN, "token is invalid", null);
        return null;
    }

    private void remoteConfig(HttpExchange ex) throws IOException {
        Path file = Paths.get(System.getProperty("wsstub.remote_config", "stubs/remote_config.json"));
        if (!Files.isRegularFile(file)) {
            log("GET /remote_config -> 404 (no " + file + ")");
            send(ex, 404, "{}");
            return;
        }
        String text = Files.readString(file);
        log("GET /remote_config -> 200 " + file + " (" + text.length() + " chars)");
        send(ex, 200, text);
    }

    private static JsonObject result(int code, String msg, JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("err_code", code);
        o.addProperty("err_msg", msg);
        if (data != null) o.add("data", data);
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** The request fields worth a log line (ids, never the whole device description). */
    private static String summary(JsonObject req) {
        JsonObject s = new JsonObject();
        for (String k : new String[] {"identifier", "app_version", "ad_id", "vendor_id", "firebase_id", "adjust_id",
                "te_user_id", "orderId", "productId", "purchaseToken", "isSubs"}) {
            if (req.has(k)) s.add(k, req.get(k));
        }
        return s.toString();
    }

    private static void log(String line) {
        System.out.println("[backend] " + line);
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
